package fr.renrenix.rp.client.sound;

public final class NpcVoiceDistancePolicy {
	/** Distance up to which the voice plays at full volume. */
	public static final double FULL_VOLUME_DISTANCE = 1.5;
	/** Distance from which the voice is silent. */
	public static final double SILENT_DISTANCE = 7.5;

	private NpcVoiceDistancePolicy() {
	}

	/**
	 * Takes a squared distance. NaN, infinite, negative or 7.5+ give 0. The gain is linear between
	 * 1.5 and 7.5, so a distance of 4.5 gives 0.5.
	 */
	public static float gain(double squaredDistance) {
		if (!Double.isFinite(squaredDistance)
				|| squaredDistance < 0.0 || squaredDistance >= SILENT_DISTANCE * SILENT_DISTANCE) {
			return 0.0F;
		}
		double distance = Math.sqrt(squaredDistance);
		if (distance <= FULL_VOLUME_DISTANCE) {
			return 1.0F;
		}
		double t = (SILENT_DISTANCE - distance) / (SILENT_DISTANCE - FULL_VOLUME_DISTANCE);
		return (float) t;
	}
}
