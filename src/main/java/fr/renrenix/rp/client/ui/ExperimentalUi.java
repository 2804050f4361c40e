package fr.renrenix.rp.client.ui;

/**
 * UI X n est plus une option expérimentale: elle reste la seule présentation disponible.
 */
public final class ExperimentalUi {
    private ExperimentalUi() {
    }

    public static void register() {
    }

    /**
     * Always true, so every check of this flag takes the enabled path.
     */
    public static boolean isEnabled() {
        return true;
    }
}
