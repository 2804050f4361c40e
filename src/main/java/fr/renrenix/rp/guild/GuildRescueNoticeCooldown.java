/*
 * Per-player throttle: a notice passes at most once per two-second window of caller-supplied
 * nanosecond time, and forget and clear drop the remembered times.
 */
package fr.renrenix.rp.guild;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class GuildRescueNoticeCooldown {
    static final long DELAY_NANOS = 2_000_000_000L;

    private final Map<UUID, Long> lastNotices = new HashMap<>();

    boolean shouldSend(UUID playerId, long nowNanos) {
        Objects.requireNonNull(playerId, "playerId");
        Long previous = lastNotices.get(playerId);
        // A time earlier than the stored one counts as expired. For example, with previous 5e9, a
        // call at 6.5e9 is refused and a call at 7e9 is sent and becomes the new stamp.
        if (previous != null && nowNanos >= previous && nowNanos - previous < DELAY_NANOS) {
            return false;
        }
        lastNotices.put(playerId, nowNanos);
        return true;
    }

    void forget(UUID playerId) {
        lastNotices.remove(playerId);
    }

    void clear() {
        lastNotices.clear();
    }
}
