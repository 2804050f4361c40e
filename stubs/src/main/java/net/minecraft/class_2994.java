// Stand-in for the game (Yarn: server.dedicated.DedicatedServer), written from the mod's callers.
package net.minecraft;

/** A dedicated server: a plain server with its files under the run folder. */
public class class_2994 extends net.minecraft.server.MinecraftServer {
    public class_2994(java.nio.file.Path runDirectory) { super(runDirectory, true, class_5455.field_40585); }

    @Override public int method_3788() { return super.method_3788(); } // getCurrentPlayerCount
}
