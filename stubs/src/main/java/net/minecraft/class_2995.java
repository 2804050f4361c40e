// Stand-in for the game (Yarn: scoreboard.ServerScoreboard), written from the mod's callers.
package net.minecraft;

/** The server's scoreboard. */
public class class_2995 extends class_269 {
    private final net.minecraft.server.MinecraftServer server;

    public class_2995(net.minecraft.server.MinecraftServer server) { this.server = server; }
}
