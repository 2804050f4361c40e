// Stand-in for the game (Yarn: network.packet.s2c.play.PlayerRemoveS2CPacket), written from the mod's callers.
package net.minecraft;

/** Removes players from the tab list. */
public class class_7828 implements class_2596<class_2602> {
    private final java.util.List<java.util.UUID> profileIds;

    public class_7828(java.util.List<java.util.UUID> profileIds) { this.profileIds = java.util.List.copyOf(profileIds); }
}
