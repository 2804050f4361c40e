// Stand-in for the game (Yarn: entity.effect.StatusEffect), written from the mod's callers.
package net.minecraft;

/** A status effect kind: beneficial or not, and its colour. */
public class class_1291 {
    private final boolean beneficial;
    private final int color;

    protected class_1291(boolean beneficial, int color) {
        this.beneficial = beneficial;
        this.color = color;
    }

    public boolean method_5573() { return beneficial; } // isBeneficial

    public int method_5556() { return color; } // getColor

    public String method_5567() { // getTranslationKey
        class_2960 id = class_7923.field_41174.method_10221(this);
        return id == null ? "effect.unregistered" : "effect." + id.method_12836() + "." + id.method_12832();
    }

    public class_2561 method_5560() { return class_2561.method_43471(method_5567()); } // getName

    @Override public String toString() { return method_5567(); }
}
