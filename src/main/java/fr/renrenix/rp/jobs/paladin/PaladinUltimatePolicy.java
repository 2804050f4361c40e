/*
 * Holds the fixed rules of the two paladin ultimates: identifiers, mastery thresholds, costs,
 * cooldowns, ranges and the damage formulas with their caps. Every method is a pure static
 * function of its arguments, so the manager supplies live state such as mastery, health and
 * budgets already spent. Unknown spell ids get values that make every check fail: an impossible
 * mastery and mana cost, no range and no unlock.
 */
package fr.renrenix.rp.jobs.paladin;

public final class PaladinUltimatePolicy {
    public static final String JUDGEMENT = "jugement_divin";
    public static final String CATHEDRAL = "cathedrale_sacree";
    public static final double JUDGEMENT_RADIUS = 50D;
    public static final double CATHEDRAL_RADIUS = 16D;
    public static final int JUDGEMENT_BATCH_SIZE = 64;
    public static final double BOSS_HEALTH_THRESHOLD = 100D;
    public static final float CATHEDRAL_TARGET_BUDGET = 40F;
    public static final float CATHEDRAL_TOTAL_BUDGET = 120F;

    private PaladinUltimatePolicy() { }

    public static boolean handles(String spell) {
        return JUDGEMENT.equals(spell) || CATHEDRAL.equals(spell);
    }

    /**
     * Spell ids use underscores and skill ids use hyphens; "jugement_divin" maps to
     * "jugement-divin" and back, and null maps to "".
     */
    public static String spellId(String skill) {
        return skill == null ? "" : skill.replace('-', '_');
    }

    public static String skillId(String spell) {
        return spell == null ? "" : spell.replace('_', '-');
    }

    /**
     * Integer.MAX_VALUE for an unknown spell means no mastery level can reach it.
     */
    public static int mastery(String spell) {
        if (JUDGEMENT.equals(spell)) return 18;
        if (CATHEDRAL.equals(spell)) return 20;
        return Integer.MAX_VALUE;
    }

    /**
     * Unknown spells cost Integer.MAX_VALUE, which no reserve can cover.
     */
    public static int mana(String spell) {
        if (JUDGEMENT.equals(spell)) return 150;
        if (CATHEDRAL.equals(spell)) return 180;
        return Integer.MAX_VALUE;
    }

    public static int cooldownSeconds(String spell) {
        if (JUDGEMENT.equals(spell)) return 600;
        if (CATHEDRAL.equals(spell)) return 900;
        return 0;
    }

    public static String name(String spell) {
        if (JUDGEMENT.equals(spell)) return "Jugement divin";
        if (CATHEDRAL.equals(spell)) return "Cathédrale sacrée";
        return "";
    }

    public static boolean unlocked(String spell, boolean purchasedSkill, int mastery) {
        return handles(spell) && purchasedSkill && mastery >= mastery(spell);
    }

    /** Runtime contents always follow the mastery curve. */
    public static boolean contentUnlocked(String spell, int mastery) {
        return handles(spell) && mastery >= mastery(spell);
    }

    public static float judgementDamage(int mastery) {
        // Mastery is clamped to 1..20, so the base damage runs from 24.8 to 40.
        int bounded = Math.max(1, Math.min(20, mastery));
        return 24F + bounded * .8F;
    }

    public static double radius(String spell) {
        return JUDGEMENT.equals(spell) ? JUDGEMENT_RADIUS : CATHEDRAL_RADIUS;
    }

    /**
     * Non-finite or negative inputs are rejected; the tested radius is the smaller of the spell
     * radius and the given one, so a visual front of 70 for the judgement still tests 50 (squared
     * distance 2500).
     */
    public static boolean inRange(String spell, double effectiveRadius, double squaredDistance) {
        if (!handles(spell) || !Double.isFinite(effectiveRadius) || effectiveRadius < 0D
            || !Double.isFinite(squaredDistance) || squaredDistance < 0D) return false;
        double bounded = Math.min(radius(spell), effectiveRadius);
        return squaredDistance <= bounded * bounded;
    }

    /** Ordinary targets are neither explicit bosses nor training dummies and stay below the boss health threshold. */
    public static boolean ordinaryJudgementTarget(boolean explicitBoss, boolean trainingDummy,
                                                  double maximumHealth) {
        return !explicitBoss && !trainingDummy
            && Double.isFinite(maximumHealth) && maximumHealth > 0D
            && maximumHealth < BOSS_HEALTH_THRESHOLD;
    }

    /** Ordinary targets take an execution-sized hit; others take capped damage. */
    public static float judgementDamage(int mastery, boolean ordinaryTarget,
                                        float maximumHealth, float absorption) {
        // Invalid health or absorption yields no damage rather than propagating NaN or infinity.
        if (!Float.isFinite(maximumHealth) || maximumHealth <= 0F || !Float.isFinite(absorption))
            return 0F;
        if (!ordinaryTarget) {
            // Non-ordinary targets lose at most 20% of max health per cast: at mastery 5 a
            // 100-health target takes min(28, 20) = 20.
            return Math.min(judgementDamage(mastery), maximumHealth * .20F);
        }
        float effectivePool = maximumHealth + Math.max(0F, absorption);
        // Ordinary targets take six times health plus absorption plus 20, capped at 4096: 20
        // health and 4 absorption give 24 × 6 + 20 = 164.
        return Math.min(4_096F, effectivePool * 6F + 20F);
    }

    public static float cathedralDamage(int mastery) {
        // Mastery 1..20 gives 4.2 to 8 damage per beam.
        int bounded = Math.max(1, Math.min(20, mastery));
        return 4F + bounded * .2F;
    }

    /**
     * Damage of one beam, bounded by what remains of the per-target and per-cast budgets.
     */
    public static float cathedralPulse(int mastery, float alreadySpentOnTarget,
                                       float alreadySpentOnCast) {
        // Example at mastery 20: 36 already spent on the target and 100 on the cast give min(8, 4,
        // 20) = 4; the result is never negative.
        if (!Float.isFinite(alreadySpentOnTarget) || !Float.isFinite(alreadySpentOnCast)) return 0F;
        return Math.max(0F, Math.min(cathedralDamage(mastery), Math.min(
            CATHEDRAL_TARGET_BUDGET - Math.max(0F, alreadySpentOnTarget),
            CATHEDRAL_TOTAL_BUDGET - Math.max(0F, alreadySpentOnCast))));
    }
}
