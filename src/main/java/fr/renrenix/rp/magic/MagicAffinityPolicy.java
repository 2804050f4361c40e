package fr.renrenix.rp.magic;

/** Keeps critical affinity as a pure rule reused by audit and server execution. */
public final class MagicAffinityPolicy {
    public static final double OFF_AFFINITY_POWER = 0.80;

    private MagicAffinityPolicy() {
    }

    /** Arcane remains neutral; null is safely treated as a neutral audit query. */
    public static double power(MagicElement spell, MagicElement focus) {
        // Elements sharing a canonical() value count as matching. ARCANE on either side, or a null
        // on either side, gives full power.
        if (spell == null || focus == null
                || spell.canonical() == focus.canonical()
                || spell == MagicElement.ARCANE
                || focus == MagicElement.ARCANE) {
            return 1.0D;
        }

        return OFF_AFFINITY_POWER;
    }
}
