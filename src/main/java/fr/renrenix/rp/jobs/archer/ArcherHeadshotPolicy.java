/*
 * Decides whether an arrow hit the head zone of a bounding box and combines headshot and
 * charged-shot multipliers, reading every threshold from a Rules value.
 */
package fr.renrenix.rp.jobs.archer;

public final class ArcherHeadshotPolicy {

	private ArcherHeadshotPolicy() {
	}

	/**
	 * Rejects the case when rules are off, the morphology is unreliable, any input is not finite,
	 * the box is too short or wider than the ratio allows. Height is measured from the box bottom:
	 * minimum 64, height 1.8 and impact 65.6 give 0.889, and the 1.05 upper bound tolerates
	 * impacts slightly above the box.
	 */
	public static boolean isHeadshot(double impactY, double boundingBoxMinimumY,
			double boundingBoxHeight, double boundingBoxWidth, boolean reliableMorphology,
			Rules rules) {
		if (rules == null || !rules.enabled() || !reliableMorphology || !Double.isFinite(impactY)
				|| !Double.isFinite(boundingBoxMinimumY) || !Double.isFinite(boundingBoxHeight)
				|| !Double.isFinite(boundingBoxWidth) || boundingBoxHeight < rules.minimumReliableHeight()
				|| boundingBoxHeight <= 0D
				|| boundingBoxWidth / boundingBoxHeight > rules.maximumWidthToHeightRatio())
			return false;
		double relativeHeight = (impactY - boundingBoxMinimumY) / boundingBoxHeight;
		return relativeHeight >= rules.headZoneStartRatio() && relativeHeight <= 1.05D;
	}

	/**
	 * Each part is clamped before multiplying and the cap is clamped to 1..3: headshot 2.0 times
	 * charged 1.5 gives 3.0, and a cap of 2.5 cuts it to 2.5.
	 */
	public static double damageMultiplier(boolean headshot, boolean charged, Rules rules) {
		if (rules == null)
			return 1D;
		double headshotPart = headshot ? bounded(rules.headshotMultiplier(), 1D, 2.5D) : 1D;
		double chargedPart = charged ? bounded(rules.chargedShotMultiplier(), 1D, 2D) : 1D;
		double cap = bounded(rules.maximumCombinedMultiplier(), 1D, 3D);
		return Math.min(cap, headshotPart * chargedPart);
	}

	/**
	 * Non-finite values fall back to the minimum, so a bad setting means no bonus.
	 */
	private static double bounded(double value, double minimum, double maximum) {
		return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum;
	}

	public record Rules(boolean enabled, double headZoneStartRatio, double minimumReliableHeight,
			double maximumWidthToHeightRatio, double headshotMultiplier,
			double chargedShotMultiplier, double maximumCombinedMultiplier) {
	}
}
