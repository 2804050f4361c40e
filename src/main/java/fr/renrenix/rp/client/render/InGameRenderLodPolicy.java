/*
 * Holds the thresholds in-game renderers use to drop detail: whether orbiting shards are drawn,
 * whether a cached label-occlusion result may be reused, and a normalized dot product for
 * direction tests.
 */
package fr.renrenix.rp.client.render;

final class InGameRenderLodPolicy {
	static final double ORBIT_DETAIL_DISTANCE_SQUARED = 24.0D * 24.0D;
	static final int LABEL_OCCLUSION_CACHE_TICKS = 4;
	static final int MAX_LABEL_OCCLUSION_SAMPLES = 256;

	private InGameRenderLodPolicy() {
	}

	/**
	 * Three shards within 24 blocks (576 squared), none beyond.
	 */
	static int orbitShardCount(double distanceSquared) {
		return distanceSquared <= ORBIT_DETAIL_DISTANCE_SQUARED ? 3 : 0;
	}

	/**
	 * Reuse is allowed for at most 4 ticks after sampling, while neither camera nor target has
	 * moved more than 0.05 blocks (0.0025 squared); a current tick earlier than the sample is
	 * rejected.
	 */
	static boolean canReuseOcclusion(long sampledTick, long currentTick, double cameraMovementSquared,
			double targetMovementSquared) {
		return currentTick >= sampledTick
				&& currentTick - sampledTick <= LABEL_OCCLUSION_CACHE_TICKS
				&& cameraMovementSquared <= 0.0025D
				&& targetMovementSquared <= 0.0025D;
	}

	/**
	 * Returns the cosine of the angle between the vectors, or 0 when either is shorter than
	 * 0.0001, so near-zero vectors are never divided by.
	 */
	static double normalizedDot(double firstX, double firstY, double firstZ, double secondX, double secondY,
			double secondZ) {
		double firstLength = Math.sqrt(firstX * firstX + firstY * firstY + firstZ * firstZ);
		double secondLength = Math.sqrt(secondX * secondX + secondY * secondY + secondZ * secondZ);
		if (firstLength < 0.0001D || secondLength < 0.0001D) {
			return 0.0D;
		}
		return firstX / firstLength * (secondX / secondLength)
				+ firstY / firstLength * (secondY / secondLength)
				+ firstZ / firstLength * (secondZ / secondLength);
	}
}
