// Stand-in for Fabric API (fabric-networking-api-v1: PlayerLookup), written from the mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** The players that see the entity: here every other player of its world. */
    public static Collection<class_3222> tracking(class_1297 entity) {
        List<class_3222> players = new ArrayList<>();
        class_1937 world = entity.method_37908();
        if (world instanceof class_3218 serverWorld) {
            for (Object player : serverWorld.method_18456()) {
                if (player instanceof class_3222 serverPlayer && serverPlayer != entity) players.add(serverPlayer);
            }
        }
        return players;
    }
}
