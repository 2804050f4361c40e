/*
 * Samples a looping tear drop. Progress repeats every 1.15 s, shifted by phase, and the drop falls
 * progress² × 24. It fades out over the last 28% of each cycle and stretches from 0.7 to 1.25.
 */
package fr.renrenix.rp.emote;

public final class EmoteTearAnimation {
	static final float CYCLE_SECONDS = 1.15F;
	static final float FALL_DISTANCE = 24.0F;

	private EmoteTearAnimation() {}

	public static Sample sample(float seconds, float phase) {
		float time = Float.isFinite(seconds) ? Math.max(0.0F, seconds) : 0.0F;
		float offset = Float.isFinite(phase) ? phase : 0.0F;
		float progress = fractional(time / CYCLE_SECONDS + offset);
		float acceleration = progress * progress;
		float opacity = 1.0F - smoothStep(0.72F, 1.0F, progress);
		float stretch = 0.7F + progress * 0.55F;
		return new Sample(progress, acceleration * FALL_DISTANCE, opacity, stretch);
	}

	private static float fractional(float value) {
		// Subtracting the floor keeps negative inputs in 0..1, e.g. −0.25 becomes 0.75.
		return value - (float) Math.floor(value);
	}

	private static float smoothStep(float edge0, float edge1, float x) {
		float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
		// Hermite ease: for x between 0.72 and 1.0, t rises from 0 to 1 with zero slope at both
		// ends, so the fade starts and ends gently.
		return t * t * (3.0F - 2.0F * t);
	}

	public record Sample(float phase, float fallDistance, float alpha, float stretch) {}
}
