// Stand-in for the game (Yarn: resource.featuretoggle.FeatureSet), written from the mod's callers.
package net.minecraft;

/** Enabled experimental features; the stand-in has none. */
public final class class_7699 {
    public static final class_7699 field_40173 = new class_7699(); // EMPTY

    private class_7699() {}

    public static class_7699 method_45397() { return field_40173; } // empty
    public boolean method_45400(class_7699 other) { return true; } // isSubsetOf
}
