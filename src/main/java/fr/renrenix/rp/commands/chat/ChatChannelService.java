/*
 * Routes a chat line to one of three channels: roleplay speech limited to a radius,
 * out-of-character chat sent to the whole server, or a staff-only channel. submit is the entry
 * point when a ChatChannel has been chosen, while the roleplay commands call sendRp and sendHrp
 * directly. Each send method cleans its text again and applies its own gate before handing the
 * line to ChatChannelServerNetworking: a created profile for RP, mute and cooldown for HRP, the
 * staff list for STAFF. Results follow the command convention, 0 when refused and positive when
 * sent.
 */
package fr.renrenix.rp.commands.chat;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.MuteManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpUtils;
import fr.renrenix.rp.utils.RpValidation;

import net.minecraft.class_124;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class ChatChannelService {
    private ChatChannelService() {
    }

    /**
     * A null player or channel, or text that is blank after RpValidation.trim with a 256 limit,
     * gives 0 without any message to the player.
     */
    public static int submit(class_3222 player, ChatChannel channel, String rawMessage) {
        if (player == null || channel == null) {
            return 0;
        }
        String message = RpValidation.trim(rawMessage, 256);
        if (message.isBlank()) {
            return 0;
        }
        return switch (channel) {
            case RP -> sendRp(player, message);
            case HRP -> sendHrp(player, message);
            case STAFF -> sendStaff(player, message);
        };
    }

    /**
     * Text that is not clean ends here silently, and a profile that is not yet created stops at
     * requireCreated. Otherwise the line reaches players within config.actionRadius.
     */
    public static int sendRp(class_3222 player, String rawMessage) {
        String message = clean(rawMessage);
        if (player == null || message.isBlank()) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(player);
        if (!CommandSupport.requireCreated(player, profile)) {
            return 0;
        }
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        String actor = RpUtils.getRpName(player, profile);
        ChatChannelServerNetworking.sendRadius(player, config.actionRadius, ChatChannel.RP, RpText.rpSpeech(actor, message));
        return 1;
    }

    public static int sendHrp(class_3222 player, String rawMessage) {
        String message = clean(rawMessage);
        if (player == null || message.isBlank()) {
            return 0;
        }
        if (!MuteManager.requireHrpAllowed(player)) {
            return 0;
        }
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        // The cooldown key "hrp" is shared by every caller of this method, so /hrp and the HRP
        // channel throttle each other. The key is marked only after the broadcast, so a refused
        // attempt does not restart the wait.
        int remaining = CooldownManager.remainingSeconds(player, "hrp", config.oocCooldownSeconds);
        if (remaining > 0) {
            player.method_7353(RpText.error("Patientez " + remaining + "s avant de reparler en HRP."), false);
            return 0;
        }
        ChatChannelServerNetworking.broadcast(player.method_5682(), ChatChannel.HRP, AdminRankManager.hrpLine(player, message));
        CooldownManager.mark(player, "hrp", config.oocCooldownSeconds);
        return 1;
    }

    public static int sendStaff(class_3222 sender, String rawMessage) {
        String message = clean(rawMessage);
        if (sender == null || message.isBlank()) {
            return 0;
        }
        if (!StaffManager.isStaff(sender)) {
            sender.method_7353(RpText.error("Le canal staff est réservé aux joueurs de la liste /staff."), false);
            return 0;
        }
        // The line is built once, and the same component is sent to every staff recipient.
        class_5250 line = RpText.readable("[STAFF] ", class_124.field_1075)
                .method_10852(AdminRankManager.displayName(sender))
                .method_10852(RpText.readable(" » " + message, class_124.field_1080));
        int recipients = 0;
        // Every online player is checked against StaffManager. Players who are not staff are
        // skipped without notice.
        for (class_3222 candidate : sender.method_5682().method_3760().method_14571()) {
            if (!StaffManager.isStaff(candidate)) {
                continue;
            }
            ChatChannelServerNetworking.send(candidate, ChatChannel.STAFF, line);
            recipients++;
        }
        CommandSupport.staffLog(sender.method_5671(), "staffchat: " + message);
        // Math.max keeps the result at least 1 even when nobody is counted; with 3 staff online
        // the result is 3.
        return Math.max(1, recipients);
    }

    /**
     * Text that fails RpValidation.isCleanText becomes an empty string, which every caller treats
     * like blank input and refuses.
     */
    private static String clean(String message) {
        String value = RpValidation.trim(message, 256);
        return RpValidation.isCleanText(value, 256) ? value : "";
    }
}
