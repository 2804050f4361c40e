/*
 * Holds one emote frame: pitch, yaw and roll for eight body parts, a vertical model offset and
 * whether the upper body hinges at the waist. When hinged, the pivot methods rotate the torso by
 * the body pitch about a point one torso height (12) below its top, moving the torso top and
 * anything attached along that arc. Otherwise they return neutral values.
 */
package fr.renrenix.rp.emote;

import java.util.List;

public record EmotePose(Part head, Part body, Part rightArm, Part leftArm, Part rightLeg, Part leftLeg,
		Part rightLowerLeg, Part leftLowerLeg, float modelYOffset, boolean hingeUpperBodyAtWaist) {
	private static final float TORSO_HEIGHT = 12.0F;

	/**
	 * Rejecting any null part guarantees that parts() and the pivot methods never meet a null.
	 */
	public EmotePose {
		if (head == null || body == null || rightArm == null || leftArm == null
				|| rightLeg == null || leftLeg == null || rightLowerLeg == null
				|| leftLowerLeg == null) {
			throw new IllegalArgumentException(
					"Une pose d'émote doit définir toutes les parties du corps.");
		}
	}

	public List<Part> parts() {
		return List.of(head, body, rightArm, leftArm, rightLeg, leftLeg, rightLowerLeg, leftLowerLeg);
	}

	public float hingedUpperBodyPivotY() {
		if (!hingeUpperBodyAtWaist)
			return 0.0F;
		// At pitch 0 this is 0; at pitch π/2 it is 12 − 0·12 = 12, with Z = −12.
		return TORSO_HEIGHT - (float) Math.cos(body.pitch()) * TORSO_HEIGHT;
	}

	public float hingedUpperBodyPivotZ() {
		if (!hingeUpperBodyAtWaist)
			return 0.0F;
		return -(float) Math.sin(body.pitch()) * TORSO_HEIGHT;
	}

	public float attachedUpperBodyPivotY(float neutralChildPivotY) {
		if (!hingeUpperBodyAtWaist)
			return neutralChildPivotY;
		// The child's neutral offset is rotated by the body pitch and added to the hinge shift; at
		// pitch 0 it returns neutralChildPivotY unchanged.
		return hingedUpperBodyPivotY() + (float) Math.cos(body.pitch()) * neutralChildPivotY;
	}

	public float attachedUpperBodyPivotZ(float neutralChildPivotY) {
		if (!hingeUpperBodyAtWaist)
			return 0.0F;
		return hingedUpperBodyPivotZ() + (float) Math.sin(body.pitch()) * neutralChildPivotY;
	}

	public record Part(float pitch, float yaw, float roll) {
		public static final Part NEUTRAL = new Part(0.0F, 0.0F, 0.0F);
	}
}
