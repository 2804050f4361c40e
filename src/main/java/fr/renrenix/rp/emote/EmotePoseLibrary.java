/*
 * Maps an emote and elapsed time to an EmotePose. Time is clamped to a finite non-negative value,
 * and three oscillators derived from it (wave, slow, clap) add small motion to fixed base angles.
 * Each case picks one of three builders: a plain pose with neutral lower legs, an articulated pose
 * with explicit lower legs, or a waist-hinged pose. Every triple is passed straight to
 * EmotePose.Part as pitch, yaw and roll.
 */
package fr.renrenix.rp.emote;

public final class EmotePoseLibrary {
	private EmotePoseLibrary() {}

	public static EmotePose sample(RenrenixEmote emote, float seconds) {
		if (emote == null)
			throw new IllegalArgumentException("Émote absente");
		// NaN, infinite and negative times all become 0, so every oscillator starts at sin(0) = 0.
		float time = Float.isFinite(seconds) ? Math.max(0.0F, seconds) : 0.0F;
		// wave repeats every 2π/6 ≈ 1.05 s and slow every 2π/2.5 ≈ 2.51 s; clap folds wave into
		// 0..1, so it peaks twice per wave cycle.
		float wave = (float) Math.sin(time * 6.0F);
		float slow = (float) Math.sin(time * 2.5F);
		float clap = Math.abs(wave);
		// The switch has no default, so adding a constant to RenrenixEmote fails to compile until
		// it gets a case here.
		return switch (emote) {
		// The right arm roll swings between 2.14 and 2.46 as wave runs from −1 to 1.
		case WAVE -> pose(part(0.02F, -0.08F, 0.0F), neutral(),
				part(-0.24F, -0.1F, 2.3F + wave * 0.16F), part(0.04F, 0.0F, -0.04F),
				neutral(), neutral(), 0.0F);
		// Waist hinging makes the body pitch of about 0.6 tilt the torso around the waist instead
		// of its top; slow adds only ±0.008.
		case BOW -> waistHingedPose(part(0.45F + slow * 0.008F, 0.0F, 0.0F),
				part(0.6F + slow * 0.008F, 0.0F, 0.0F),
				part(-1.08F, -0.52F, 0.08F), part(0.12F, 0.02F, -0.03F), neutral(), neutral(), 0.0F);
		// Also waist-hinged, with a model offset of 0.6 that the other hinged cases leave at 0.
		case CURTSY -> waistHingedPose(part(0.43F + slow * 0.012F, 0.0F, 0.0F),
				part(0.41F + slow * 0.012F, 0.0F, 0.0F),
				part(0.2F, -0.06F, 0.38F), part(0.2F, 0.06F, -0.38F),
				part(0.22F, 0.06F, 0.02F), part(-0.18F, -0.1F, -0.04F), 0.6F);
		case CLAP -> {
			// arms runs from 0.4 at clap 0 to 0.22 at clap 1; the two arms use opposite signs, so
			// they close and open together.
			float arms = 0.4F - clap * 0.18F;
			yield pose(part(0.04F, 0.0F, 0.0F), neutral(),
					part(-1.18F, -arms, -0.08F), part(-1.18F, arms, 0.08F), neutral(), neutral(), 0.0F);
		}
		case POINT -> pose(part(0.03F, -0.1F, 0.0F), part(0.0F, -0.03F, 0.0F),
				part(-1.5F, -0.06F, 0.02F), part(0.05F, 0.0F, -0.03F), neutral(), neutral(), 0.0F);
		case VICTORY -> {
			// raise stays between 2.14 and 2.30, and the left arm uses −raise to mirror the right.
			float raise = 2.22F + slow * 0.08F;
			yield pose(part(-0.04F, 0.0F, 0.0F), neutral(),
					part(-0.16F, -0.05F, raise), part(-0.16F, 0.05F, -raise), neutral(), neutral(), 0.0F);
		}
		// The head yaw shakes between −0.4 and 0.4 on the wave oscillator.
		case REFUSE -> pose(part(0.03F, wave * 0.4F, 0.0F), neutral(),
				part(-1.18F, -0.55F, 0.16F), part(-1.18F, 0.55F, -0.16F), neutral(), neutral(), 0.0F);
		case LAUGH -> {
			// laugh is |sin(7.5t)| in 0..1, and convulsion runs at half that rate with values in
			// −1..1.
			float laugh = Math.abs((float) Math.sin(time * 7.5F));
			float convulsion = (float) Math.sin(time * 3.75F);
			yield waistHingedPose(part(0.07F + laugh * 0.045F, convulsion * 0.035F, convulsion * 0.018F),
					part(0.17F + laugh * 0.075F, 0.0F, convulsion * 0.03F),
					part(-0.82F - laugh * 0.09F, -0.5F, 0.14F), part(-1.3F + laugh * 0.07F, 0.24F, -0.1F),
					part(convulsion * 0.025F, 0.0F, 0.0F), part(-convulsion * 0.025F, 0.0F, 0.0F), 0.0F);
		}
		case PRAY -> pose(part(0.3F, 0.0F, 0.0F), part(0.04F, 0.0F, 0.0F),
				part(-1.04F, -0.36F, -0.07F), part(-1.04F, 0.36F, 0.07F), neutral(), neutral(), 0.0F);
		// Only the articulated builder sets lower-leg angles; here both lower legs pitch about
		// 2.02–2.09 with a model offset of 6.
		case KNEEL -> articulatedPose(part(0.1F + slow * 0.008F, 0.0F, 0.0F),
				part(0.14F + slow * 0.008F, 0.0F, 0.0F), part(-1.08F, -0.52F, 0.08F),
				part(0.12F, 0.02F, -0.03F), part(-0.45F, 0.0F, 0.0F), part(-1.15F, 0.0F, 0.0F),
				part(2.0208F, 0.0F, 0.0F), part(2.09F, 0.0F, 0.0F), 6.0F);
		// The lower legs roll ±2.4 in opposite directions, with the largest model offset among the
		// articulated cases (9.15).
		case MEDITATE -> articulatedPose(part(0.035F + slow * 0.006F, 0.0F, 0.0F),
				part(0.018F + slow * 0.004F, 0.0F, 0.0F), part(-0.7F, -0.4F, 0.24F), part(-0.7F, 0.4F, -0.24F),
				part(-1.1F, 0.0F, 0.75F), part(-1.1F, 0.0F, -0.75F), part(-0.1F, -0.1F, -2.4F),
				part(-0.1F, 0.1F, 2.4F), 9.15F);
		// The legs swing in opposite directions (±0.25·wave), as do the arm pitches.
		case DANCE -> pose(part(0.03F, slow * 0.05F, -slow * 0.04F), neutral(),
				part(-0.42F + wave * 0.24F, -0.04F, 1.02F + slow * 0.16F),
				part(-0.42F - wave * 0.24F, 0.04F, -1.02F - slow * 0.16F),
				part(wave * 0.25F, 0.0F, 0.0F), part(-wave * 0.25F, 0.0F, 0.0F), 0.0F);
		case TOAST -> pose(part(0.01F, -0.12F, 0.0F), neutral(),
				part(-1.08F + slow * 0.035F, -0.18F, 0.08F), part(0.04F, 0.0F, -0.03F), neutral(), neutral(), 0.0F);
		// SIT uses the plain builder, so its lower legs stay neutral despite the 10.6 model
		// offset.
		case SIT -> pose(part(0.05F, 0.0F, 0.0F), part(0.08F, 0.0F, 0.0F),
				part(-0.62F, -0.18F, 0.08F), part(-0.62F, 0.18F, -0.08F),
				part(-1.38F, 0.13F, 0.02F), part(-1.38F, -0.13F, -0.02F), 10.6F);
		case CRY -> pose(part(0.32F, 0.0F, slow * 0.025F), part(0.1F, 0.0F, 0.0F),
				part(-1.5F + slow * 0.025F, -0.5F, 0.14F), part(-1.5F - slow * 0.025F, 0.5F, -0.14F),
				neutral(), neutral(), 0.0F);
		case THREATEN -> pose(part(0.05F, -0.12F, 0.0F), part(0.06F, -0.08F, 0.0F),
				part(-1.43F + clap * 0.08F, -0.1F, 0.06F), part(-0.7F, 0.28F, -0.1F),
				part(-0.1F, 0.0F, 0.0F), part(0.1F, 0.0F, 0.0F), 0.0F);
		};
	}

	/**
	 * The plain builder fixes both lower legs to neutral and turns the waist hinge off.
	 */
	private static EmotePose pose(EmotePose.Part head, EmotePose.Part body,
			EmotePose.Part rightArm, EmotePose.Part leftArm, EmotePose.Part rightLeg,
			EmotePose.Part leftLeg, float modelYOffset) {
		return new EmotePose(head, body, rightArm, leftArm, rightLeg, leftLeg,
				neutral(), neutral(), modelYOffset, false);
	}

	private static EmotePose articulatedPose(EmotePose.Part head, EmotePose.Part body,
			EmotePose.Part rightArm, EmotePose.Part leftArm, EmotePose.Part rightLeg,
			EmotePose.Part leftLeg, EmotePose.Part rightLowerLeg, EmotePose.Part leftLowerLeg,
			float modelYOffset) {
		return new EmotePose(head, body, rightArm, leftArm, rightLeg, leftLeg,
				rightLowerLeg, leftLowerLeg, modelYOffset, false);
	}

	/**
	 * Same as the plain builder but with the waist hinge on, so EmotePose pivots the upper body by
	 * the body pitch.
	 */
	private static EmotePose waistHingedPose(EmotePose.Part head, EmotePose.Part body,
			EmotePose.Part rightArm, EmotePose.Part leftArm, EmotePose.Part rightLeg,
			EmotePose.Part leftLeg, float modelYOffset) {
		return new EmotePose(head, body, rightArm, leftArm, rightLeg, leftLeg,
				neutral(), neutral(), modelYOffset, true);
	}

	private static EmotePose.Part part(float pitch, float yaw, float roll) {
		return new EmotePose.Part(pitch, yaw, roll);
	}

	/**
	 * Part is a record of three floats, so one shared NEUTRAL instance can be reused in every
	 * pose.
	 */
	private static EmotePose.Part neutral() {
		return EmotePose.Part.NEUTRAL;
	}
}
