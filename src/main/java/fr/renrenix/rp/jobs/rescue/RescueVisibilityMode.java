/*
 * Defines the three visibility modes as lower-case strings and maps any input onto one of them, so
 * stored and typed values are compared only after normalizing.
 */
package fr.renrenix.rp.jobs.rescue;

import java.util.Locale;

/** Manual visibility override for generic rescue personnel. */
public final class RescueVisibilityMode {
    public static final String AUTOMATIC = "automatic";
    public static final String FORCE_VISIBLE = "force_visible";
    public static final String FORCE_HIDDEN = "force_hidden";

    private RescueVisibilityMode() {
    }

    /**
     * Case and surrounding spaces are ignored, and null, blank or unknown text becomes automatic,
     * e.g. ' Force_Hidden ' becomes force_hidden and 'off' becomes automatic.
     */
    public static String normalize(String raw) {
        String clean = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case FORCE_VISIBLE -> FORCE_VISIBLE;
            case FORCE_HIDDEN -> FORCE_HIDDEN;
            default -> AUTOMATIC;
        };
    }

    public static boolean forcedVisible(String raw) {
        return FORCE_VISIBLE.equals(normalize(raw));
    }

    public static boolean forcedHidden(String raw) {
        return FORCE_HIDDEN.equals(normalize(raw));
    }
}
