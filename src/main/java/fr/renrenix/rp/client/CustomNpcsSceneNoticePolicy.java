/*
 * Decides whether a chat message matches a fixed set of scene status notices. Matching happens
 * after trimming and lowercasing with the root locale, so case and surrounding whitespace are
 * ignored. A null message is never hidden. Most notices match by prefix and a few exactly; any
 * "scene " message that contains " time is " or " set to " also matches.
 */
package fr.renrenix.rp.client;

import java.util.Locale;

public final class CustomNpcsSceneNoticePolicy {
    private CustomNpcsSceneNoticePolicy() {
    }

    public static boolean shouldHide(String message) {
        if (message == null) {
            return false;
        }

        String normalized = message.strip().toLowerCase(Locale.ROOT);
        return normalized.startsWith("started scene ")
                || normalized.startsWith("scene started ")
                || normalized.startsWith("paused scene ")
                || normalized.equals("paused all scenes")
                || normalized.startsWith("reset scene ")
                || normalized.equals("reset all scene")
                || normalized.equals("reset all scenes")
                || normalized.startsWith("unknown scene ")
                || normalized.equals("active scenes:")
                || normalized.startsWith("scene ") && (normalized.contains(" time is ") || normalized.contains(" set to "));
    }
}
