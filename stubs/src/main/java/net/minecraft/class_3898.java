// Stand-in for the game (Yarn: server.world.ThreadedAnvilChunkStorage), written from the mod's callers.
package net.minecraft;

import java.util.List;

public class class_3898 extends class_3977 {
    final class_3218 field_17214; // world

    class_3898(class_3218 world) { this.field_17214 = world; }

    /** The players whose view (10 chunks here) holds the chunk; onlyOnWatchDistanceEdge asks for the edge only. */
    public java.util.List<class_3222> method_17210(class_1923 chunkPos, boolean onlyOnWatchDistanceEdge) { // getPlayersWatchingChunk
        java.util.List<class_3222> players = new java.util.ArrayList<>();
        for (class_3222 player : field_17214.method_18456()) {
            int dx = Math.abs((player.method_31477() >> 4) - chunkPos.field_9181);
            int dz = Math.abs((player.method_31479() >> 4) - chunkPos.field_9180);
            int d = Math.max(dx, dz);
            if (onlyOnWatchDistanceEdge ? d == 10 : d <= 10) players.add(player);
        }
        return players;
    }

    /** Resends biomes to the players watching the chunks (no clients watch here). */
    public void method_49421(List<class_2791> chunks) {} // sendChunkBiomePackets
}
