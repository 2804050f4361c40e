/*
 * Pure numeric rules for elemental arrows: recovery time, per-phase damage, hit caps, lane
 * hit-testing and knockback scaling. ArcherElementalAmmunition calls these with the sequence
 * state, and no method keeps state of its own.
 */
package fr.renrenix.rp.jobs.archer;

import net.minecraft.class_243;

public final class ArcherElementalPolicy {
	public static final int RECOVERY_TICKS = 36;
	public static final int MAX_SEQUENCES = 256;
	public static final int MAX_LIFETIME = 32;

	private ArcherElementalPolicy() {}

	/**
	 * A different element than last time, with a positive cadence rank, saves 4 ticks per rank,
	 * counting at most 3 ranks: ranks 1, 2 and 3 or more give 32, 28 and 24.
	 */
	public static int recoveryTicks(boolean alternate, int cadenceRank) {
		return alternate && cadenceRank > 0 ? RECOVERY_TICKS - 4 * Math.min(3, cadenceRank)
				: RECOVERY_TICKS;
	}

	/**
	 * Lightning deals 12 at phase 0, then 7, 6 and 5. Player targets get 35% of the base, capped
	 * at 3: LIGHT's 14 gives 3, and WATER's 5.5 gives 1.925.
	 */
	public static float damage(ArcherArrowType type, int phase, boolean duel) {
		float base = switch (type) {
			case EARTH -> 6.0F;
			case WATER -> 5.5F;
			case LIGHTNING -> phase == 0 ? 12.0F : Math.max(4, 8 - phase);
			case INFERNO -> 12.0F;
			case DARKNESS -> phase == 0 ? 4.0F : phase == 1 ? 0.0F : 14.0F;
			case LIGHT -> 14.0F;
			default -> 0.0F;
		};
		return duel ? Math.min(3.0F, base * 0.35F) : base;
	}

	/**
	 * Player targets are capped at 2 for every element; an element not listed gets 0, so it can
	 * never land a hit.
	 */
	public static int targetLimit(ArcherArrowType type, boolean duel) {
		if (duel)
			return 2;
		return switch (type) {
			case EARTH -> 4;
			case WATER -> 5;
			case LIGHTNING -> 4;
			case INFERNO, DARKNESS, LIGHT -> 6;
			default -> 0;
		};
	}

	/**
	 * Projects the point on the unit direction; it is inside when the projection is between 0.3
	 * behind start and length, and its distance from the axis is within halfWidth. For a point
	 * offset (2, 0, 1) with direction +x and halfWidth 1.6, along = 2 and the side distance is 1,
	 * so it is inside.
	 */
	public static boolean insideLane(class_243 start, class_243 direction, class_243 point, double length,
			double halfWidth) {
		if (!finite(start) || !finite(direction) || !finite(point) || !Double.isFinite(length)
				|| !Double.isFinite(halfWidth) || length <= 0D || halfWidth <= 0D
				|| direction.method_1027() < 0.001)
			return false;
		class_243 offset = point.method_1020(start);
		class_243 unit = direction.method_1029();
		double along = offset.method_1026(unit);
		return along >= -0.3 && along <= length
				&& offset.method_1020(unit.method_1021(along)).method_1027()
						<= halfWidth * halfWidth;
	}

	/**
	 * Both inputs are clamped to 0..1: strength 0.46, a non-player and resistance 0.5 give 0.23; a
	 * player gets a further factor of 0.4.
	 */
	public static double force(double strength, boolean duel, double resistance) {
		if (!Double.isFinite(strength) || !Double.isFinite(resistance))
			return 0D;
		return Math.max(0D, Math.min(1D, strength)) * (duel ? 0.4D : 1D)
				* (1D - Math.max(0D, Math.min(1D, resistance)));
	}

	/**
	 * Grows by one eighth per unit beyond 0.2 and caps at 0.58: distance 3 gives 0.35, and
	 * anything past 4.84 gives 0.58.
	 */
	public static double pullStrength(double horizontalDistance) {
		if (!Double.isFinite(horizontalDistance))
			return 0D;
		return Math.max(0D, Math.min(0.58D, (horizontalDistance - 0.2D) / 8.0D));
	}

	private static boolean finite(class_243 v) {
		return v != null && Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351)
				&& Double.isFinite(v.field_1350);
	}
}
