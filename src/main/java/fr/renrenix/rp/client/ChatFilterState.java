/*
 * Decides whether a received chat line is hidden locally. The text is normalized and then matched
 * against fixed phrases. AFK state notices are hidden, along with a few mod notices; some of those
 * are checked through CustomNpcsSceneNoticePolicy.
 */
package fr.renrenix.rp.client;

import java.util.Locale;

import net.minecraft.class_2561;

/**
 * Filtre local des messages de chat reçus par le client.
 */
public final class ChatFilterState {
    private ChatFilterState() {
    }

    public static boolean shouldHide(class_2561 message) {
        if (message == null) {
            return false;
        }
        // Non-breaking and narrow no-break spaces become plain spaces so the phrase checks match;
        // e.g. a non-breaking space before "is now AFK" still yields " is now afk".
        String value = message.getString().replace('\u00a0', ' ').replace('\u202f', ' ').trim();
        String lower = value.toLowerCase(Locale.ROOT);
        if (isForcedHiddenModNotice(lower)) {
            return true;
        }
        if (!lower.contains(" is now afk") && !lower.contains(" is no longer afk")) {
            return false;
        }

        /* Les notices de changement d'état AFK sont masquées. */
        return true;
    }

    private static boolean isForcedHiddenModNotice(String lower) {
        // Removes the section sign character itself (not the character after it), zero-width
        // spaces and byte-order marks, then collapses runs of whitespace to one space.
        String compact = lower.replace("§", "").replace("\u200b", "")
                .replace("\ufeff", "").replaceAll("\\s+", " ").trim();
        // All three conditions must hold, and the phrases may appear in any order.
        boolean customNpcsStartup = compact.contains("customnpcs")
                && compact.contains("installed")
                && (compact.contains("for more info") || compact.contains("click here"));
        boolean axiomTip = compact.startsWith("[axiom] tip:")
                && (compact.contains("access the axiom config") || compact.contains("/axiomconfig"));
        boolean sceneDebugNotice = CustomNpcsSceneNoticePolicy.shouldHide(compact);
        return customNpcsStartup || axiomTip || sceneDebugNotice;
    }
}
