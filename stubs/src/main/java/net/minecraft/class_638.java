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

    /** A block changed: its chunk section is drawn again. */
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { // updateListeners
        method_18113(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
    }

    /** A block update from the server: the state is set as the server has it. */
    public void method_41928(class_2338 pos, class_2680 state, int flags) { method_8652(pos, state, flags); } // handleBlockUpdate

    /** The server's answer to a predicted change: its state replaces the predicted one when they differ. */
    public void method_41926(class_2338 pos, class_2680 state, class_243 playerPos) { // processPendingUpdate
        if (!method_8320(pos).equals(state)) method_8652(pos, state, 19);
    }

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
