// Stand-in for the game (Yarn: entity.attribute.EntityAttribute), written from the mod's callers.
package net.minecraft;

/** An attribute: its translation key, default and range. */
public class class_1320 {
    private final double fallback;
    private final double min;
    private final double max;
    private final String translationKey;

    protected class_1320(String translationKey, double fallback, double min, double max) {
        this.translationKey = translationKey;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
    }

    public double method_6169() { return fallback; } // getDefaultValue

    public String method_26830() { return translationKey; } // getTranslationKey

    public double method_6165(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); } // clamp

    @Override public String toString() { return translationKey; }
}
