// Stand-in for the game (Yarn: network.packet.s2c.play.EntitiesDestroyS2CPacket), written from the mod's callers.
package net.minecraft;

public class class_2716 implements class_2596<class_2602> {
    private final it.unimi.dsi.fastutil.ints.IntList entityIds;

    public class_2716(int... entityIds) { this.entityIds = new it.unimi.dsi.fastutil.ints.IntArrayList(entityIds); }

    public class_2716(it.unimi.dsi.fastutil.ints.IntList entityIds) { this.entityIds = new it.unimi.dsi.fastutil.ints.IntArrayList(entityIds); }

    public it.unimi.dsi.fastutil.ints.IntList method_36548() { return entityIds; } // getEntityIds
}
