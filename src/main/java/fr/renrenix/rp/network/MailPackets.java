/*
 * Runs the server side of the mailbox block screens: it opens the composer or the inbox on a
 * client and answers that client's post, inbox and take requests. Receivers decode a request on
 * the network thread and hand the work to the server thread with server.execute. There, validUse
 * checks again that the block is still a mailbox within reach before anything runs. Replies reuse
 * openMailbox and openInbox, so a result or error is shown by reopening a screen with a status
 * line.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.MailManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class MailPackets {
    public static final class_2960 OPEN_MAILBOX = new class_2960("renrenix_rp", "open_mailbox");
    public static final class_2960 OPEN_MAILBOX_INBOX = new class_2960("renrenix_rp", "open_mailbox_inbox");
    public static final class_2960 MAILBOX_ACTION = new class_2960("renrenix_rp", "mailbox_action");
    public static final class_2960 MAILBOX_TAKE = new class_2960("renrenix_rp", "mailbox_take");
    /**
     * Squared reach from the player to the block centre, which is a 6-block radius; comparing
     * squares avoids a square root.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 36D;

    private MailPackets() {
    }

    public static void registerServerReceivers() {
        // Fields must be read in the order the client writes them: position, then action (at most
        // 16 characters), recipient, title and message.
        ServerPlayNetworking.registerGlobalReceiver(MAILBOX_ACTION, (server, player, handler, buf, responseSender) -> {
            class_2338 position = buf.method_10811();
            String action = buf.method_10800(16);
            String recipient = buf.method_10800(64);
            String title = buf.method_10800(64);
            String message = buf.method_10800(768);
            // Only decoding happens here; the action runs later on the server thread, where game
            // state and saved mail can be touched.
            server.execute(() -> handleAction(player, position, action, recipient, title, message));
        });
        ServerPlayNetworking.registerGlobalReceiver(MAILBOX_TAKE, (server, player, handler, buf, responseSender) -> {
            class_2338 position = buf.method_10811();
            String mailId = buf.method_10800(36);
            server.execute(() -> handleTake(player, position, mailId));
        });
    }

    /**
     * Sends the composer screen as position, pending mail count, display name, formatted code and
     * status line, in that order. A null status is sent as empty.
     */
    public static void openMailbox(class_3222 player, class_2338 position, String status) {
        if (player == null || position == null || !ServerPlayNetworking.canSend(player, OPEN_MAILBOX)) {
            return;
        }
        if (!validUse(player, position)) {
            player.method_7353(RpText.error("Rapprochez-vous d'une boîte aux lettres."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10807(position);
        buf.method_10804(MailManager.pendingCount(player.method_5682(), player.method_5667()));
        buf.method_10788(profile.getDisplayName(player.method_7334().getName()), 80);
        buf.method_10788(profile.getFormattedCode(), 16);
        buf.method_10788(status == null ? "" : status, 160);
        ServerPlayNetworking.send(player, OPEN_MAILBOX, buf);
    }

    public static void openInbox(class_3222 player, class_2338 position, String status) {
        if (player == null || position == null || !ServerPlayNetworking.canSend(player, OPEN_MAILBOX_INBOX)) {
            return;
        }
        if (!validUse(player, position)) {
            player.method_7353(RpText.error("Rapprochez-vous d'une boîte aux lettres."), false);
            return;
        }
        List<MailManager.MailSummary> summaries =
                MailManager.listSummaries(player.method_5682(), player.method_5667());
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10807(position);
        buf.method_10788(status == null ? "" : status, 160);
        // The count and the loop share the cap of 64. With 70 summaries the count is 64 and
        // exactly 64 entries follow.
        buf.method_10804(Math.min(summaries.size(), 64));
        for (int index = 0; index < summaries.size() && index < 64; index++) {
            MailManager.MailSummary summary = summaries.get(index);
            buf.method_10788(summary.id(), 36);
            buf.method_10788(summary.title(), 64);
            buf.method_10788(summary.senderName(), 80);
            // A negative sender code is sent as 0.
            buf.method_10804(Math.max(0, summary.senderCode()));
            buf.method_10788(summary.postedAt(), 64);
        }
        ServerPlayNetworking.send(player, OPEN_MAILBOX_INBOX, buf);
    }

    private static void handleAction(class_3222 player, class_2338 position, String action, String recipient,
                                     String title, String message) {
        // Reach is checked before the service switch, so a distant player gets the distance error
        // even while mail is disabled.
        if (!validUse(player, position)) {
            player.method_7353(RpText.error("Action annulée : vous êtes trop loin de la boîte aux lettres."), false);
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).documentsEnabled) {
            player.method_7353(RpText.error("Le service postal est momentanément fermé."), false);
            return;
        }
        switch (action) {
            case "post" -> {
                MailManager.SendResult result =
                        MailManager.post(player, recipient, title, message);
                GameplayFeedback.result(player, result.success(), GameplayNotice.Kind.MAIL,
                        result.message(), false);
                // Only a failed post reopens the composer, with the failure message as its status;
                // a successful post just shows the feedback notice.
                if (!result.success()) {
                    openMailbox(player, position, result.message());
                }
            }
            case "inbox" -> openInbox(player, position, "");
            // Any other action string, including an empty one, only sends this error.
            default -> player.method_7353(RpText.error("Action postale invalide."), false);
        }
    }

    private static void handleTake(class_3222 player, class_2338 position, String mailId) {
        if (!validUse(player, position)) {
            player.method_7353(RpText.error("Action annulée : vous êtes trop loin de la boîte aux lettres."), false);
            return;
        }
        // Unlike handleAction, a closed service is reported by reopening the inbox with the
        // message as its status instead of a chat error.
        if (!RenrenixConfig.get(player.method_5682()).documentsEnabled) {
            openInbox(player, position, "Le service postal est momentanément fermé.");
            return;
        }
        MailManager.TakeResult result = MailManager.take(player, mailId);
        // The inbox is reopened in both outcomes so the list reflects the take; only a success
        // also sends a mail notice.
        if (result.success()) {
            GameplayFeedback.send(player, GameplayNotice.Kind.MAIL, result.message());
        }
        openInbox(player, position, result.message());
    }

    private static boolean validUse(class_3222 player, class_2338 position) {
        // Fails for a null player, when player.method_7325() is true, outside a class_3218 level,
        // or when the position fails method_22340 or does not hold BOITE_AUX_LETTRES.
        if (player == null || player.method_7325() || !(player.method_37908() instanceof class_3218 level)
                || !level.method_22340(position)
                || !level.method_8320(position).method_27852(ModBlocks.BOITE_AUX_LETTRES)) {
            return false;
        }
        // Distance is measured to the block centre. A mailbox at (10, 64, 10) has its centre at
        // (10.5, 64.5, 10.5), so a player at x 16.5 (squared distance 36) passes and one at x 17
        // (42.25) fails.
        return player.method_5649(position.method_10263() + 0.5D, position.method_10264() + 0.5D,
                position.method_10260() + 0.5D) <= MAX_USE_DISTANCE_SQUARED;
    }
}
