// Stand-in for the game (Yarn: client.world.ClientWorld), written from the mod's callers.
// The client's copy of a world: the plain world of the stand-ins, marked as client side.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_634 field_3727; // networkHandler
    private final class_2802 chunkManager = new class_2802() {
        @Override
        public class_1922 method_16399() { return class_638.this; } // getWorld
    };

    /** Stand-in: a client world for the given dimension, fed by the given network handler. */
    public class_638(class_634 networkHandler, class_5321<class_1937> registryKey) {
        super(registryKey, true);
        this.field_3727 = networkHandler;
    }

    public void method_18113(int x, int y, int z) {} // scheduleBlockRenders

    /** The client chunk manager: every chunk counts as loaded. */
    public class_2802 method_2935() { return chunkManager; } // getChunkManager

    @Override
    public java.util.List<class_742> method_18456() { // getPlayers
        java.util.List<class_742> players = new java.util.ArrayList<>();
        for (class_1297 entity : entitiesById.values()) if (entity instanceof class_742 player) players.add(player);
        return players;
    }

    public Iterable<class_1297> method_18112() { return java.util.List.copyOf(entitiesById.values()); } // getEntities

    @Override
    public net.minecraft.server.MinecraftServer method_8503() { return null; } // getServer
}
