/*
 * Keeps expiry times in milliseconds in one static in-memory map, keyed by player UUID and then by
 * key. mark sets an expiry, and remainingSeconds reads it and removes it once it has passed.
 * forget, clearRuntime and pruneRuntime drop entries in bulk.
 */
package fr.renrenix.rp.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

public final class CooldownManager {
    private static final Map<UUID, Map<String, Long>> COOLDOWNS = new HashMap<>();

    private CooldownManager() {
    }

    /**
     * seconds only needs to be positive here; the stored expiry alone decides the result.
     */
    public static int remainingSeconds(class_3222 player, String key, int seconds) {
        if (seconds <= 0) return 0;
        long now = System.currentTimeMillis();
        Map<String, Long> playerCooldowns = COOLDOWNS.get(player.method_5667());
        if (playerCooldowns == null) return 0;
        long until = playerCooldowns.getOrDefault(key, 0L);
        if (until <= now) {
            // Drop the expired entry, and the player's map once it is empty.
            playerCooldowns.remove(key);
            if (playerCooldowns.isEmpty()) {
                COOLDOWNS.remove(player.method_5667());
            }
            return 0;
        }
        // Rounds up, so 1500 ms left reports 2 seconds and 1 ms reports 1.
        return (int) Math.ceil((until - now) / 1000.0);
    }

    public static void mark(class_3222 player, String key, int seconds) {
        if (seconds <= 0) return;
        // A later mark replaces the earlier expiry, and the 1000L factor keeps the multiplication
        // in long.
        COOLDOWNS.computeIfAbsent(player.method_5667(), uuid -> new HashMap<>())
                .put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public static void forget(class_3222 player) {
        COOLDOWNS.remove(player.method_5667());
    }

    public static void clearRuntime() {
        COOLDOWNS.clear();
    }

    /**
     * First removes keys expired at now, then drops players left with no keys.
     */
    public static void pruneRuntime(long now) {
        COOLDOWNS.values().forEach(cooldowns ->
                cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now));
        COOLDOWNS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }
}
