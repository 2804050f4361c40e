package fr.renrenix.rp.skin;

public final class SkinRpFeature {
    // The creator GUI is disabled; runtime application stays enabled.
    private static final boolean CREATOR_GUI_ENABLED = false;
    private static final boolean RUNTIME_APPLICATION_ENABLED = true;

    private SkinRpFeature() {
    }

    /** Whether the Skin RP creator GUI is enabled. */
    public static boolean isCreatorGuiEnabled() {
        return CREATOR_GUI_ENABLED;
    }

    /** Whether RP appearances are applied at runtime. */
    public static boolean isRuntimeApplicationEnabled() {
        return RUNTIME_APPLICATION_ENABLED;
    }

    /** @deprecated Use {@link #isCreatorGuiEnabled()} or {@link #isRuntimeApplicationEnabled()}. */
    @Deprecated(forRemoval = false)
    public static boolean isEnabled() {
        // Reports only the creator GUI flag. Runtime application is never reflected in this
        // method's result.
        return isCreatorGuiEnabled();
    }
}
