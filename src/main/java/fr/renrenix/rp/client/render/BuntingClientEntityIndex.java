/*
 * Keeps a client-side set of loaded class_1308 entities, compared by identity, that ENTITY_LOAD
 * adds to, ENTITY_UNLOAD removes from and DISCONNECT empties. register must run before the set
 * fills, and loadedMobs prunes the set and returns a copy.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_638;

final class BuntingClientEntityIndex {
    private static final Set<class_1308> MOBS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean registered;

    private BuntingClientEntityIndex() {
    }

    static void register() {
        // The flag stops repeat calls from attaching a second set of listeners.
        if (registered) {
            return;
        }
        registered = true;
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob) {
                MOBS.add(mob);
            }
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob) {
                MOBS.remove(mob);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> MOBS.clear());
    }

    static List<class_1308> loadedMobs(class_638 world) {
        // Drops mobs for which method_31481 is true or whose method_37908 is not the given world,
        // then returns a copy the caller can keep or change.
        MOBS.removeIf(mob -> mob.method_31481() || mob.method_37908() != world);
        return new ArrayList<>(MOBS);
    }
}
