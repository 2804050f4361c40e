/*
 * Tracks one-shot armed charged shots in a shared static map from player UUID to an expiry time in
 * wall-clock milliseconds. arm records an expiry, and consumeForRealArrow removes the entry and
 * reports whether it was still live. forget and clearRuntime drop entries without using them.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

public final class ArcherChargedShotManager {
	private static final Map<UUID, Long> ARMED_UNTIL = new HashMap<>();
	private static final int MAX_ARMED_PLAYERS = 2048;

	private ArcherChargedShotManager() {
	}

	public static boolean arm(class_3222 player, int durationSeconds) {
		// Arming is refused when player.method_37908().field_9236 is true.
		if (player == null || player.method_37908().field_9236) {
			return false;
		}
		long now = System.currentTimeMillis();
		// At 2048 entries, expired ones are purged first; arming is refused only if the map is
		// still full after that.
		if (ARMED_UNTIL.size() >= MAX_ARMED_PLAYERS) {
			ARMED_UNTIL.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() < now);
			if (ARMED_UNTIL.size() >= MAX_ARMED_PLAYERS) {
				return false;
			}
		}
		Long previous = ARMED_UNTIL.get(player.method_5667());
		// A player whose previous arming has not expired cannot re-arm, so the expiry is not
		// extended.
		if (previous != null && previous >= now) {
			return false;
		}
		// Duration is clamped to 5–120 seconds: 0 becomes 5000 ms and 300 becomes 120000 ms.
		long duration = Math.max(5L, Math.min(120L, durationSeconds)) * 1000L;
		ARMED_UNTIL.put(player.method_5667(), now + duration);
		return true;
	}

	public static boolean consumeForRealArrow(class_3222 player) {
		if (player == null) {
			return false;
		}
		// The entry is removed even if it has expired, so each arming is consumed by at most one
		// arrow.
		Long expires = ARMED_UNTIL.remove(player.method_5667());
		return expires != null && expires >= System.currentTimeMillis();
	}

	public static void forget(class_3222 player) {
		if (player != null) {
			ARMED_UNTIL.remove(player.method_5667());
		}
	}

	public static void clearRuntime() {
		ARMED_UNTIL.clear();
	}
}
