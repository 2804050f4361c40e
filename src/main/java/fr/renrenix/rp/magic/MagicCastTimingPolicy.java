/*
 * Tier tables for the minimum spell cooldown, the shared cooldown and the cast time, in ticks,
 * where a null tier counts as NOVICE. effectiveBaseCooldownTicks raises a spell's own cooldown to
 * its tier's floor.
 */
package fr.renrenix.rp.magic;

/** Keeps startup skill and tier-scaled downtime auditable outside Minecraft classes. */
public final class MagicCastTimingPolicy {
    private MagicCastTimingPolicy() {
    }

    /** Spell data can never go below the tier's minimum cooldown. */
    public static int minimumSpellCooldownTicks(MagicTier tier) {
        // Each table covers all five tiers in rising order.
        return switch (safe(tier)) {
            case NOVICE -> 60;
            case APPRENTI -> 120;
            case ADEPTE -> 220;
            case MAITRE -> 400;
            case ARCHIMAGE -> 800;
        };
    }

    public static int sharedCooldownTicks(MagicTier tier) {
        return switch (safe(tier)) {
            case NOVICE -> 20;
            case APPRENTI -> 30;
            case ADEPTE -> 45;
            case MAITRE -> 70;
            case ARCHIMAGE -> 100;
        };
    }

    /** Committing to bigger magic takes longer. */
    public static int castTimeTicks(MagicTier tier) {
        return switch (safe(tier)) {
            case NOVICE -> 6;
            case APPRENTI -> 10;
            case ADEPTE -> 16;
            case MAITRE -> 24;
            case ARCHIMAGE -> 36;
        };
    }

    public static int effectiveBaseCooldownTicks(MagicSpell spell) {
        if (spell == null) {
            // A null spell gets the NOVICE floor of 60 ticks.
            return minimumSpellCooldownTicks(MagicTier.NOVICE);
        }

        // An ADEPTE spell with 100 ticks becomes 220, while one with 300 keeps 300.
        return Math.max(spell.cooldownTicks(), minimumSpellCooldownTicks(spell.tier()));
    }

    private static MagicTier safe(MagicTier tier) {
        return tier == null ? MagicTier.NOVICE : tier;
    }
}
