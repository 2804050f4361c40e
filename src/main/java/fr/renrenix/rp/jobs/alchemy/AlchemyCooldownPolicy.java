/*
 * Returns how many milliseconds remain before another alchemy action is allowed, measured against
 * an 800 ms window. A missing last attempt means no wait, and a clock that runs backwards gives
 * the full window.
 */
package fr.renrenix.rp.jobs.alchemy;

public final class AlchemyCooldownPolicy {
	public static final long ACTION_COOLDOWN_MILLIS = 800L;

	private AlchemyCooldownPolicy() {
	}

	public static long remainingMillis(long lastAttemptMillis, long nowMillis) {
		return remainingMillis(lastAttemptMillis, nowMillis, ACTION_COOLDOWN_MILLIS);
	}

	static long remainingMillis(long lastAttemptMillis, long nowMillis, long cooldownMillis) {
		if (lastAttemptMillis <= 0L || cooldownMillis <= 0L) {
			return 0L;
		}

		long elapsed = nowMillis - lastAttemptMillis;
		if (elapsed < 0L) {
			return cooldownMillis;
		}

		// For example, last attempt 1000 and now 1300 give 800 - 300 = 500; at now 2000 the result
		// clamps to 0.
		return Math.max(0L, cooldownMillis - elapsed);
	}
}
