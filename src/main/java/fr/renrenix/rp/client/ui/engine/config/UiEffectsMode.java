package fr.renrenix.rp.client.ui.engine.config;

/** Level of decorative effects the UI engine may apply. */
public enum UiEffectsMode {
    /**
     * The constant names are stored in renrenix-ui.json; renaming one makes saved values fall
     * back to FULL.
     */
    FULL,

    REDUCED,

    OFF
}
