package fr.renrenix.rp.notifications;

import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;

/**
 * Encapsule les messages fonctionnels comme des notifications de jeu. Le
 * texte transporte la clef de traduction de la notification et son message
 * en argument, afin que le client puisse les reconnaître et les décoder.
 */
public final class GameplayFeedback {
    private GameplayFeedback() {
    }

    /**
     * decode only recognises this shape: the kind's key with the cleaned message as its single
     * String argument and no siblings.
     */
    public static class_2561 text(GameplayNotice.Kind kind, String message) {
        GameplayNotice notice = new GameplayNotice(kind, message);
        return class_2561.method_48322(kind.key(), "%s", notice.message())
            .method_10862(RpText.readable("").method_10866());
    }

    public static void send(class_3222 player, GameplayNotice.Kind kind, String message) {
        player.method_7353(text(kind, message), false);
    }

    /**
     * Always of kind SUCCESS. The title is capped at 64 code points and the body at 320, the
     * limits decode checks.
     */
    public static class_2561 customText(String title, String message) {
        GameplayNotice notice = new GameplayNotice(GameplayNotice.Kind.SUCCESS, message, title);
        return class_2561.method_48322(GameplayNotice.CUSTOM_KEY, "%s : %s", notice.title(), notice.message())
            .method_10862(RpText.readable("").method_10866());
    }

    /** Envoie une notification en cas de succès, sinon un message d'erreur. */
    public static void result(class_3222 player, boolean success, GameplayNotice.Kind kind, String message, boolean showErrorAbovePlayer) {
        if (success) {
            send(player, kind, message);
        } else {
            // Failures are sent as RpText.error text, not as a notification.
            player.method_7353(RpText.error(message), showErrorAbovePlayer);
        }
    }

    /**
     * Décode les notifications produites par {@link #text} et
     * {@link #customText}. Tout autre message renvoie {@code null}.
     */
    public static GameplayNotice decode(class_2561 message) {
        // Text with siblings or non-translatable content is not a notification.
        if (message == null || !message.method_10855().isEmpty()
            || !(message.method_10851() instanceof class_2588 content)) {
            return null;
        }
        GameplayNotice.Kind kind = GameplayNotice.Kind.fromKey(content.method_11022());
        Object[] args = content.method_11023();
        if (content.method_11022().equals(GameplayNotice.CUSTOM_KEY)) {
            // These limits match GameplayNotice's caps. A title cut to 63 code points plus "…" is
            // 64, so it still passes.
            if (args.length != 2 || !(args[0] instanceof String title) || !(args[1] instanceof String body)
                || title.isBlank() || body.isBlank()
                || title.codePointCount(0, title.length()) > 64
                || body.codePointCount(0, body.length()) > 320) {
                return null;
            }
            return new GameplayNotice(GameplayNotice.Kind.SUCCESS, body, title);
        }
        if (kind == null || args.length != 1 || !(args[0] instanceof String body)) return null;
        GameplayNotice notice = new GameplayNotice(kind, body);
        // A body that cleans down to blank does not count as a notice.
        return notice.message().isBlank() ? null : notice;
    }
}
