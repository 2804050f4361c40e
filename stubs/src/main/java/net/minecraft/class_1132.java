// Stand-in for the game (Yarn: server.integrated.IntegratedServer), written from the mod's callers.
package net.minecraft;

/** The server of single player: a plain server with its files under the run folder. */
public class class_1132 extends net.minecraft.server.MinecraftServer {
    public class_1132(java.nio.file.Path runDirectory) { super(runDirectory, false, class_5455.field_40585); }
}
