// Stand-in for the game (Yarn: network.packet.s2c.play.PlayerListS2CPacket), written from the mod's callers.
package net.minecraft;

/** Adds players to the tab list. */
public class class_2703 implements class_2596<class_2602> {
    private final java.util.List<class_3222> players;

    private class_2703(java.util.Collection<class_3222> players) { this.players = java.util.List.copyOf(players); }

    public static class_2703 method_43886(java.util.Collection<class_3222> players) { return new class_2703(players); } // entryFromPlayer
}
