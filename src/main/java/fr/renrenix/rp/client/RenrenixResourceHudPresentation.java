/*
 * Turns underwater air or stamina into a clamped fill ratio, a rounded percent and a warning, then
 * builds the French bar label from them.
 */
package fr.renrenix.rp.client;

/** Renderer-independent decisions for the air/stamina resource bar. */
final class RenrenixResourceHudPresentation {
    private RenrenixResourceHudPresentation() {}

    /**
     * E.g. underwater, air 60 of 300: ratio 0.2, percent 20, LOW_OXYGEN; air 0 or less gives
     * DROWNING, and maximumAir below 1 counts as 1. On land, stamina 150 clamps to 1.0 and
     * exhausted alone decides EXHAUSTED.
     */
    static State state(boolean underwater, int air, int maximumAir, int staminaPercent, boolean exhausted) {
        float ratio = underwater
                ? (float) air / Math.max(1, maximumAir)
                : staminaPercent / 100f;
        ratio = Math.max(0f, Math.min(1f, ratio));
        int percent = Math.round(ratio * 100f);
        Warning warning = underwater
                ? air <= 0 ? Warning.DROWNING : ratio <= 0.20f ? Warning.LOW_OXYGEN : Warning.NONE
                : exhausted ? Warning.EXHAUSTED : Warning.NONE;
        return new State(underwater, ratio, percent, warning);
    }

    enum Warning { NONE, LOW_OXYGEN, DROWNING, EXHAUSTED }

    record State(boolean underwater, float ratio, int percent, Warning warning) {
        boolean alert() { return warning != Warning.NONE; }
        String label(boolean compact) {
            String base = switch (warning) {
                case DROWNING -> "NOYADE";
                case LOW_OXYGEN -> compact ? "O2 FAIBLE" : "OXYGÈNE FAIBLE";
                case EXHAUSTED -> "ESSOUFFLÉ";
                case NONE -> underwater ? (compact ? "O2" : "OXYGÈNE") : (compact ? "END" : "ENDURANCE");
            };
            // E.g. compact LOW_OXYGEN at 20 gives "O2 FAIBLE · 20%".
            return base + " · " + percent + "%";
        }
    }
}
