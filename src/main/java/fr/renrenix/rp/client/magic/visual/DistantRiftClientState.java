/*
 * Keeps per-world maps keyed by rift id: the proxies, the lifetime left at the last refresh, and
 * the ids of real entities that are loaded. loaded, refresh and expire all call enter first, which
 * wipes everything when the world instance changes. refresh replaces the whole rift set with the
 * latest packet and stamps the tick used by expire and celestialProjectionActive.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.network.DistantRiftPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * État client des éclairs distants : proxies, durées restantes au dernier rafraîchissement et
 * entités réellement chargées.
 */
final class DistantRiftClientState<T> {
    private final Map<UUID, T> proxies = new HashMap<>();
    private final Map<UUID, Integer> remainingLifetime = new HashMap<>();
    private final HashSet<UUID> tracked = new HashSet<>();
    private Object world;
    private long refreshed;

    /**
     * Handler and world must both be non-null and the very same instances.
     */
    static boolean sameSession(Object expectedHandler, Object currentHandler,
            Object receivedWorld, Object currentWorld) {
        return expectedHandler != null && expectedHandler == currentHandler
                && receivedWorld != null && receivedWorld == currentWorld;
    }

    void enter(Object currentWorld) {
        if (world != currentWorld) {
            clear();
            world = currentWorld;
        }
    }

    boolean belongsTo(Object currentWorld) {
        return world != null && world == currentWorld;
    }

    void loaded(Object currentWorld, UUID id) {
        enter(currentWorld);
        tracked.add(id);
    }

    void unloaded(Object previousWorld, UUID id) {
        if (world == previousWorld)
            tracked.remove(id);
    }

    void refresh(Object currentWorld, long now, DistantRiftPayload payload,
            BiFunction<DistantRiftPayload.Rift, T, T> update) {
        enter(currentWorld);
        // Ids missing from the latest packet are removed from proxies and remainingLifetime, but
        // tracked is left untouched.
        HashSet<UUID> active = new HashSet<>();
        for (DistantRiftPayload.Rift rift : payload.rifts()) {
            active.add(rift.id());
            proxies.put(rift.id(), update.apply(rift, proxies.get(rift.id())));
            // Stores the lifetime left at refresh time, e.g. lifetime 100 at age 40 stores 60.
            remainingLifetime.put(rift.id(), rift.lifetime() - rift.age());
        }
        proxies.keySet().retainAll(active);
        remainingLifetime.keySet().retainAll(active);
        refreshed = now;
    }

    /** Oublie les éclairs lorsqu'aucun rafraîchissement n'est arrivé depuis plus de 30 ticks. */
    void expire(Object currentWorld, long now) {
        enter(currentWorld);
        // Also clears when the clock went backwards, for instance after the tick counter resets.
        if (now < refreshed || now - refreshed > 30L) {
            proxies.clear();
            remainingLifetime.clear();
        }
    }

    boolean celestialProjectionActive(Object currentWorld, long now) {
        if (!belongsTo(currentWorld) || now < refreshed
                || now - refreshed > 30L)
            return false;
        // With 60 remaining and a refresh at tick 1000, the rift counts until tick 1059, though
        // the 30-tick staleness check turns this false from tick 1031.
        long elapsed = now - refreshed;
        return remainingLifetime.values().stream()
                .anyMatch(remaining -> elapsed < remaining.longValue());
    }

    /**
     * Leaves out proxies whose real entity is currently loaded.
     */
    List<T> renderable() {
        return proxies.entrySet().stream()
                .filter(entry -> !tracked.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .toList();
    }

    void clear() {
        proxies.clear();
        remainingLifetime.clear();
        tracked.clear();
        world = null;
        refreshed = 0;
    }
}
