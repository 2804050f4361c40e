/*
 * Stateless rules for alchemy combat: recipe mastery lookup, reactions between two preparations,
 * and damage budgeting. `budget` fixes a zone's total damage, `pulse` spends it in slices,
 * `ultimateShare` takes what an ultimate may draw from it, and `canAdmit` gates new zones against
 * the limits in `AlchemyCombatSettings`.
 */
package fr.renrenix.rp.jobs.alchemist;

public final class AlchemyReactionPolicy {
    public enum Reaction { NONE, STEAM, CATALYSIS }

    private AlchemyReactionPolicy() {}

    /**
     * Expects a fully namespaced id; null or unknown ids fall through to mastery 1.
     */
    public static int recipeMastery(String itemId) {
        if ("renrenix_rp:fiole_mana_consacree".equals(itemId)) return 10;
        for (AlchemyPreparationType type : AlchemyPreparationType.values()) {
            if (("renrenix_rp:" + type.itemId()).equals(itemId)) return type.mastery();
        }
        return 1;
    }

    /**
     * Symmetric in its two arguments. Steam needs incendiary plus cryogenic and the `hot` flag.
     * Catalysis needs unstable plus any reactive type, so stimulant never reacts.
     */
    public static Reaction between(AlchemyPreparationType first, AlchemyPreparationType second, boolean hot) {
        if (first == null || second == null || first == second) return Reaction.NONE;
        if (((first == AlchemyPreparationType.INCENDIARY && second == AlchemyPreparationType.CRYOGENIC)
                || (second == AlchemyPreparationType.INCENDIARY && first == AlchemyPreparationType.CRYOGENIC)) && hot) {
            return Reaction.STEAM;
        }
        if ((first == AlchemyPreparationType.UNSTABLE && reactive(second))
                || (second == AlchemyPreparationType.UNSTABLE && reactive(first))) {
            return Reaction.CATALYSIS;
        }
        return Reaction.NONE;
    }

    public static boolean reactive(AlchemyPreparationType type) {
        return type != null && type != AlchemyPreparationType.STIMULANT && type != AlchemyPreparationType.UNSTABLE;
    }

    /**
     * Mastery is clamped to 1..20 and adds 2.5% per level above 1. For example, incendiary 12 at
     * mastery 25 uses level 20, giving 12 × 1.475 = 17.7; catalysis adds 4 for 21.7, under the cap
     * of 24. Non-damaging types give 0 unless catalysed.
     */
    public static float budget(AlchemyPreparationType type, int mastery, boolean catalysed,
                               AlchemyCombatSettings settings) {
        float base = switch (type) {
            case INCENDIARY -> settings.incendiaryDamage;
            case TOXIC -> settings.toxicDamage;
            case CORROSIVE -> settings.corrosiveDamage;
            case CRYOGENIC -> settings.cryogenicDamage;
            default -> 0.0F;
        };
        float progression = 1.0F + 0.025F * (Math.max(1, Math.min(20, mastery)) - 1);
        return Math.max(0.0F, Math.min(settings.maximumDamagePerZone,
                base * progression + (catalysed ? settings.reactionBonus : 0.0F)));
    }

    /**
     * Each pulse is `budget / pulseCount`, doubled when accelerated, and never more than what is
     * left. For example, budget 24, 12 pulses, 20 already spent, accelerated: min(4, 24/12 × 2 =
     * 4) gives 4.
     */
    public static float pulse(float budget, float alreadySpent, int pulseCount, boolean accelerated) {
        if (!Float.isFinite(budget) || !Float.isFinite(alreadySpent) || budget <= 0.0F) return 0.0F;
        return Math.max(0.0F, Math.min(
                budget - Math.max(0.0F, alreadySpent),
                budget / Math.max(1, pulseCount) * (accelerated ? 2 : 1)));
    }

    /**
     * Limited both by what the zone has left and by what the ultimate ceiling still allows. For
     * example, remaining 10, spent 20, ceiling 24 gives min(10, 4) = 4.
     */
    public static float ultimateShare(float remainingZoneBudget, float spentByUltimate, float ceiling) {
        if (!Float.isFinite(remainingZoneBudget) || !Float.isFinite(spentByUltimate) || !Float.isFinite(ceiling)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(remainingZoneBudget, Math.max(0.0F, ceiling - spentByUltimate)));
    }

    /**
     * The strict `<` means the counts are taken before the new zone is added.
     */
    public static boolean canAdmit(int ownerCount, int worldCount, AlchemyCombatSettings settings) {
        return ownerCount < settings.maximumZonesPerPlayer && worldCount < settings.maximumZonesPerWorld;
    }
}
