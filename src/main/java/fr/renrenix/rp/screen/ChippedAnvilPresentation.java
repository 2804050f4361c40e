/*
 * Holds one constant title key string and has only a private constructor.
 */
package fr.renrenix.rp.screen;

public final class ChippedAnvilPresentation {
    public static final String TITLE_KEY = "container.renrenix_rp.chipped_anvil";

    private ChippedAnvilPresentation() {
    }
}
