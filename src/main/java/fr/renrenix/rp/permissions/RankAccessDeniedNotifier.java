/*
 * Sends a rank-denied chat message to a player at most once per 40 server ticks. notify reads the
 * server tick and asks claim, which records it in a shared map under the class lock; prune keeps
 * that map near 1024 players.
 */
package fr.renrenix.rp.permissions;

import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_3222;

public final class RankAccessDeniedNotifier {
    public static final String MESSAGE = "Votre rang ne permet pas d'y accéder.";
    public static final long COOLDOWN_TICKS = 40L;

    private static final int MAX_TRACKED_PLAYERS = 1024;
    private static final long STALE_AFTER_TICKS = 12_000L;
    private static final Map<UUID, Long> LAST_NOTICE_TICK = new HashMap<>();

    private RankAccessDeniedNotifier() {}

    public static boolean notify(class_3222 player) {
        if (player == null) return false;
        long serverTick = player.method_5682().method_3780();
        if (!claim(player.method_5667(), serverTick)) return false;
        player.method_7353(RpText.readable(MESSAGE, class_124.field_1061), false);
        return true;
    }

    static synchronized boolean claim(UUID playerId, long serverTick) {
        if (playerId == null) return false;
        Long previous = LAST_NOTICE_TICK.get(playerId);
        // Allowed with no record, when the tick is earlier than the stored one, or after the
        // cooldown: stored 100 blocks tick 130 and allows 140.
        boolean allowed = previous == null || serverTick < previous || serverTick - previous >= COOLDOWN_TICKS;
        if (!allowed) return false;
        LAST_NOTICE_TICK.put(playerId, serverTick);
        prune(serverTick);
        return true;
    }

    /**
     * Runs only above 1024 entries: first drops entries 12000 or more ticks old or ahead of now,
     * then removes the smallest stored tick until the cap holds; the just-claimed entry has the
     * newest tick, so it goes last.
     */
    private static void prune(long serverTick) {
        if (LAST_NOTICE_TICK.size() <= MAX_TRACKED_PLAYERS) return;
        LAST_NOTICE_TICK.entrySet().removeIf(entry -> {
            long last = entry.getValue();
            return serverTick < last || serverTick - last >= STALE_AFTER_TICKS;
        });
        while (LAST_NOTICE_TICK.size() > MAX_TRACKED_PLAYERS) {
            UUID oldest = LAST_NOTICE_TICK.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) break;
            LAST_NOTICE_TICK.remove(oldest);
        }
    }

    public static synchronized void clearRuntime() {
        LAST_NOTICE_TICK.clear();
    }

    static synchronized void resetForTests() {
        LAST_NOTICE_TICK.clear();
    }
}
