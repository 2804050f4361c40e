/*
 * Maps paladin mastery to a spell rank, then scales sacred damage by mastery and training before
 * capping it at that rank's damage limit.
 */
package fr.renrenix.rp.magic;

public final class PaladinSacredScalingPolicy {
    private PaladinSacredScalingPolicy() {
    }

    public static MagicTier rank(int mastery) {
        return mastery >= 20 ? MagicTier.ARCHIMAGE : mastery >= 15 ? MagicTier.MAITRE
                : mastery >= 10 ? MagicTier.ADEPTE : mastery >= 5 ? MagicTier.APPRENTI : MagicTier.NOVICE;
    }

    /**
     * Mastery is clamped to 1..20, which gives a multiplier from 0.85 to 1.25, plus 0.1 when
     * trained at mastery 5 or higher. Example: base 10 at mastery 10, trained, gives 10 × 1.1395 ≈
     * 11.39 before the ADEPTE cap.
     */
    public static float damage(float base, int mastery, boolean trainedJudgment, fr.renrenix.rp.magic.MagicCombatPolicy.Settings rules) {
        int bounded = Math.max(1, Math.min(20, mastery));
        double multiplier = 0.85 + 0.4 * (bounded - 1) / 19.0 + (trainedJudgment && bounded >= 5 ? 0.1 : 0.0);
        return fr.renrenix.rp.magic.MagicCombatPolicy.boundedAmount((float) (base * multiplier), fr.renrenix.rp.magic.MagicCombatPolicy.damageLimit(rank(bounded), rules));
    }
}
