/*
 * Pure static formulas that turn an arrow type and hit context into effect numbers: tactical
 * damage and how many targets it reaches, tether and hook pull strength, bonus base damage, and
 * absorption left after a hit. In each formula, passing target as true picks the smaller value.
 * Knockback resistance is clamped to 0–1 and scales pull strength down linearly.
 */
package fr.renrenix.rp.jobs.archer;

public final class ArcherArrowEffectPolicy {
	public static final int TACTICAL_RECOVERY_TICKS = 16;
	public static final int TACTICAL_LIFETIME_TICKS = 44;

	private ArcherArrowEffectPolicy() {}

	public static float tacticalDamage(ArcherArrowType type, boolean target) {
		if (type == null) {
			return 0f;
		}
		float baseDamage = switch (type) {
			case SNARE, RUPTURE, DISRUPT, HOOK -> 4f;
			case FIRE, HEAVY -> 6f;
			case SHOCK, QUENCH, ABSORB -> 5f;
			case SILVER -> 7f;
			default -> 0f;
		};
		// A target hit takes 30% of the base, capped at 2: FIRE gives 6 × 0.30 = 1.8, SILVER gives
		// 7 × 0.30 = 2.1, which becomes 2.
		return target ? Math.min(2f, baseDamage * 0.30f) : baseDamage;
	}

	public static int tacticalTargetLimit(ArcherArrowType type) {
		return type == null ? 0 : switch (type) {
			case SNARE, RUPTURE, HOOK -> 1;
			case DISRUPT, FIRE, SHOCK -> 3;
			case HEAVY, QUENCH, ABSORB, SILVER -> 2;
			default -> 0;
		};
	}

	/**
	 * Pull is zero at 0.55 blocks or closer, beyond 4, or for non-finite input. At distance 2.05
	 * it is (1.5 × 0.20) = 0.30, under the 0.32 cap; a resistance of 0.5 halves it to 0.15.
	 */
	public static double tetherStrength(double distance, boolean target, double knockbackResistance) {
		if (!Double.isFinite(distance) || !Double.isFinite(knockbackResistance)
				|| distance <= 0.55d || distance > 4d) {
			return 0d;
		}
		double raw = Math.min(target ? 0.12d : 0.32d, (distance - 0.55d) * 0.20d);
		return raw * (1d - Math.max(0d, Math.min(1d, knockbackResistance)));
	}

	public static float baseDamage(
			ArcherArrowType type, float baseDamage, double armor, boolean undead, boolean breachAvailable) {
		// Non-finite or non-positive damage is returned unchanged, so NaN passes straight through.
		if (type == null || !Float.isFinite(baseDamage) || baseDamage <= 0f) {
			return baseDamage;
		}
		double bonus = switch (type) {
			// HEAVY gets +20% against armor of 8 or more, capped at 2, or at 1 when
			// breachAvailable: base 10 gives 12, or 11 with breach.
			case HEAVY -> Double.isFinite(armor) && armor >= 8d
					? Math.min(breachAvailable ? 1d : 2d, baseDamage * 0.20d)
					: 0d;
			// SILVER gets +25% against undead, capped at 2, and only when no breach is available.
			case SILVER -> undead && !breachAvailable ? Math.min(2d, baseDamage * 0.25d) : 0d;
			default -> 0d;
		};
		return (float) Math.min(Float.MAX_VALUE, baseDamage + bonus);
	}

	public static float absorptionAfter(float absorption, boolean target) {
		if (!Float.isFinite(absorption) || absorption <= 0f) {
			return 0f;
		}
		// Strips 2 absorption for a target and 4 otherwise, never below zero: 3 becomes 1 or 0.
		return Math.max(0f, absorption - (target ? 2 : 4));
	}

	public static double hookSpeed(boolean target, double knockbackResistance) {
		if (!Double.isFinite(knockbackResistance)) {
			return 0d;
		}
		return (target ? 0.24d : 0.48d)
				* (1d - Math.max(0d, Math.min(1d, knockbackResistance)));
	}
}
