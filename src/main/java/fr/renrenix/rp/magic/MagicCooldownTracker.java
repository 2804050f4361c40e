/*
 * Holds cooldown expiry times keyed by player UUID and then by spell id, in whatever time unit
 * callers pass as now. start records or overwrites an expiry, remaining derives the time left from
 * it, and prune drops expired spells and then any player left with none. clear and clearAll
 * discard state outright, and trackedPlayers reports how many players still hold a map.
 */
package fr.renrenix.rp.magic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-player cooldown state independent of Minecraft classes. */
final class MagicCooldownTracker {
    private final Map<UUID, Map<String, Long>> expirations = new HashMap<>();

    void start(UUID player, String spellId, long expiresAt) {
        expirations.computeIfAbsent(player, ignored -> new HashMap<>()).put(spellId, expiresAt);
    }

    long remaining(UUID player, String spellId, long now) {
        Map<String, Long> playerCooldowns = expirations.get(player);
        if (playerCooldowns == null) return 0L;
        // A spell never started counts as expiring at 0, and a past expiry is floored, so both
        // report 0 time left.
        return Math.max(0L, playerCooldowns.getOrDefault(spellId, 0L) - now);
    }

    int clear(UUID player) {
        Map<String, Long> removed = expirations.remove(player);
        // Returns how many spell cooldowns were discarded, 0 for a player with no entry.
        return removed == null ? 0 : removed.size();
    }

    void prune(long now) {
        expirations.entrySet().removeIf(player -> {
            // An expiry equal to now is dropped, matching remaining, which already reports 0 at
            // that moment.
            player.getValue().entrySet().removeIf(cooldown -> cooldown.getValue() <= now);
            return player.getValue().isEmpty();
        });
    }

    void clearAll() {
        expirations.clear();
    }

    int trackedPlayers() {
        return expirations.size();
    }
}
