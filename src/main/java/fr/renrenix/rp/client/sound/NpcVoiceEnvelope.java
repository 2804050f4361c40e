/*
 * Volume factor for NPC voice playback, easing in over up to 180 and out over up to 240, each ramp
 * limited to half the duration.
 */
package fr.renrenix.rp.client.sound;

/** Smoothed fade-in/fade-out envelope for NPC voice playback. */
public final class NpcVoiceEnvelope {
	public static final long FADE_IN_MS = 180L;
	public static final long FADE_OUT_MS = 240L;

	private NpcVoiceEnvelope() {
	}

	public static float gain(long elapsed, long duration) {
		if (duration <= 0L || elapsed < 0L || elapsed >= duration) {
			return 0.0F;
		}

		// Example: duration 200 limits both ramps to 100, so elapsed 50 gives in 0.5, smoothed to
		// 0.5.
		double in = Math.min(1.0, (double) elapsed
				/ Math.min(FADE_IN_MS, Math.max(1L, duration / 2L)));
		double out = Math.min(1.0, (double) (duration - elapsed)
				/ Math.min(FADE_OUT_MS, Math.max(1L, duration / 2L)));
		return (float) (smooth(in) * smooth(out));
	}

	private static double smooth(double value) {
		return value * value * (3.0 - 2.0 * value);
	}
}
