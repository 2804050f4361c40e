/*
 * Keeps one identity set for each of four entity kinds (class_1308, class_1532, class_1531,
 * class_1542), grouped by world key, so callers can list those entities without scanning the
 * world. register hooks the Fabric entity load and unload events to track and untrack, and the
 * server-stop event to clear. Each query method reads the shared static map, drops entries that
 * are now removed or belong to another world, and hands back a fresh list. Nothing is indexed
 * until register has run, and entities loaded before that are never added.
 */
package fr.renrenix.rp.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1531;
import net.minecraft.class_1532;
import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

public final class LoadedEntityIndex {
    /**
     * Keyed by method_27983 of the world. untrack removes a world's entry once all four of its
     * sets are empty.
     */
    private static final Map<class_5321<class_1937>, WorldEntries> BY_WORLD = new HashMap<>();
    private static boolean registered;

    private LoadedEntityIndex() {
    }

    /**
     * The synchronized flag check makes repeated calls register each listener only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerEntityEvents.ENTITY_LOAD.register(LoadedEntityIndex::track);
        ServerEntityEvents.ENTITY_UNLOAD.register(LoadedEntityIndex::untrack);
        // Clearing on stop leaves no entities from a stopped server in the static map.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    public static List<class_1308> loadedMobs(class_3218 world) {
        WorldEntries entries = BY_WORLD.get(world.method_27983());
        if (entries == null) {
            return List.of();
        }
        // Pruning drops any entity whose method_31481 is now true or whose world differs, so the
        // result reflects current state even when untrack was not called for it.
        prune(entries.mobs, world);
        // A new list is returned so callers can iterate or modify it while loads and unloads keep
        // changing the set.
        return new ArrayList<>(entries.mobs);
    }

    public static List<class_1532> loadedLeashKnots(class_3218 world) {
        WorldEntries entries = BY_WORLD.get(world.method_27983());
        if (entries == null) {
            return List.of();
        }
        prune(entries.knots, world);
        return new ArrayList<>(entries.knots);
    }

    public static List<class_1531> loadedArmorStands(class_3218 world) {
        WorldEntries entries = BY_WORLD.get(world.method_27983());
        if (entries == null) {
            return List.of();
        }
        prune(entries.armorStands, world);
        return new ArrayList<>(entries.armorStands);
    }

    /**
     * Same shape as loadedMobs; the four queries differ only in which set they prune and copy.
     */
    public static List<class_1542> loadedItems(class_3218 world) {
        WorldEntries entries = BY_WORLD.get(world.method_27983());
        if (entries == null) {
            return List.of();
        }
        prune(entries.items, world);
        return new ArrayList<>(entries.items);
    }

    private static void track(class_1297 entity, class_3218 world) {
        // Uses the same test as prune, so an entity that prune would drop is never added.
        if (entity.method_31481() || entity.method_37908() != world) {
            return;
        }
        if (!(entity instanceof class_1308)
                && !(entity instanceof class_1532)
                && !(entity instanceof class_1531)
                && !(entity instanceof class_1542)) {
            return;
        }
        // The world entry is created lazily and only for an entity of a tracked kind.
        WorldEntries entries = BY_WORLD.computeIfAbsent(world.method_27983(), ignored -> new WorldEntries());
        // The else-if chain places an entity in the first matching set only, checked in the order
        // mobs, knots, armorStands, items.
        if (entity instanceof class_1308 mob) {
            entries.mobs.add(mob);
        } else if (entity instanceof class_1532 knot) {
            entries.knots.add(knot);
        } else if (entity instanceof class_1531 armorStand) {
            entries.armorStands.add(armorStand);
        } else if (entity instanceof class_1542 item) {
            entries.items.add(item);
        }
    }

    private static void untrack(class_1297 entity, class_3218 world) {
        WorldEntries entries = BY_WORLD.get(world.method_27983());
        if (entries == null) {
            return;
        }
        // Removal follows the same branch order as track, so an entity is looked up in the set it
        // was added to.
        if (entity instanceof class_1308 mob) {
            entries.mobs.remove(mob);
        } else if (entity instanceof class_1532 knot) {
            entries.knots.remove(knot);
        } else if (entity instanceof class_1531 armorStand) {
            entries.armorStands.remove(armorStand);
        } else if (entity instanceof class_1542 item) {
            entries.items.remove(item);
        }
        // Dropping an emptied entry makes later queries for that world return List.of() and stops
        // the map from growing with unused worlds.
        if (entries.mobs.isEmpty() && entries.knots.isEmpty() && entries.armorStands.isEmpty() && entries.items.isEmpty()) {
            BY_WORLD.remove(world.method_27983());
        }
    }

    private static <T extends class_1297> void prune(Set<T> entities, class_3218 world) {
        entities.removeIf(entity -> entity.method_31481() || entity.method_37908() != world);
    }

    private static void clear() {
        BY_WORLD.clear();
    }

    private static final class WorldEntries {
        /**
         * Identity-backed sets compare entities by reference, so equals overrides on entity
         * classes cannot merge distinct entities.
         */
        private final Set<class_1308> mobs = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<class_1532> knots = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<class_1531> armorStands = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<class_1542> items = Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
