/*
 * Pure formulas that turn a mastery rank, clamped to 0–3, into scaled costs, durations, health and
 * gains, each bounded by a floor or a cap.
 */
package fr.renrenix.rp.jobs.shaman;

public final class ShamanMasteryPolicy {
	private ShamanMasteryPolicy() {
	}

	private static int rank(int rank) {
		return Math.max(0, Math.min(3, rank));
	}

	public static int summonCost(int base, int rank) {
		// Base 10 at rank 3 gives ceil(10 × 0.76) = 8. The result never drops below 1.
		return Math.max(1, (int) Math.ceil(Math.max(1, base) * (1.0 - 0.08 * rank(rank))));
	}

	public static int returnTicks(int base, int rank) {
		return Math.max(8, (int) Math.ceil(Math.max(0, base) * (1.0 - 0.10 * rank(rank))));
	}

	public static float spiritHealth(float base, int rank) {
		return Float.isFinite(base) ? Math.max(1F, base) * (1F + 0.05F * rank(rank)) : 1F;
	}

	public static long deathCooldown(long base, int rank) {
		return Math.max(1000L, (long) Math.ceil(Math.max(0L, base) * (1.0 - 0.08 * rank(rank))));
	}

	public static int channelTicks(int rank) {
		return 60 - 6 * rank(rank);
	}

	/**
	 * Rank 2 with two spirits gives 10 + 10 + 6 = 26. Counts above three add nothing more.
	 */
	public static int communionGain(int rank, int count) {
		return 10 + 5 * rank(rank) + 3 * Math.max(0, Math.min(3, count));
	}

	public static float healingAttack(float power) {
		return Float.isFinite(power) ? Math.max(0F, Math.min(2F, power * 0.25F)) : 0F;
	}
}
