/*
 * Gates NPC services on the player carrying their own guild card, as judged by
 * GuildCardItem.hasOwnedCardInInventory. requireIdentity returns the check result and, on failure,
 * sends a refusal line in the RP chat channel, rate-limited by a cooldown. allowInteraction runs
 * the blacksmith's silent refusal first, then lets rescue NPCs through, and sends everyone else
 * through requireIdentity.
 */
package fr.renrenix.rp.npc;

import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_3222;

/**
 * Contrôle d'identité serveur : un PNJ ne rend service qu'au joueur portant
 * sa plaquette personnelle.
 */
public final class NpcServiceAccess {
    public static final String IDENTITY_REQUIRED = "Sans votre plaquette d’identité, je ne peux pas vous prêter service. Faites-la établir auprès de la Guilde d’Renrenix.";
    public static final String CARD_NOT_CARRIED = "Je ne vois pas votre plaquette d’identité. Gardez votre plaquette personnelle dans votre sac pour que je puisse vous prêter service. Si vous l’avez perdue, demandez sa réfection à la Guilde d’Renrenix.";
    /**
     * Cooldown key shared by every refusal notice.
     */
    private static final String NOTICE = "npc_identity_refusal";

    private NpcServiceAccess() {
    }

    public static boolean hasIdentity(class_3222 player) {
        return player != null && player.method_5682() != null && GuildCardItem.hasOwnedCardInInventory(player, RpDataManager.get(player));
    }
    /**
     * A player whose data records a guild card that is not carried gets CARD_NOT_CARRIED; a null
     * player or one without a card gets IDENTITY_REQUIRED.
     */
    public static String refusalMessage(class_3222 player) {
        return player != null && RpDataManager.get(player).hasGuildCard()
                ? CARD_NOT_CARRIED : IDENTITY_REQUIRED;
    }

    public static boolean requireIdentity(class_3222 player) {
        if (hasIdentity(player))
            return true;
        // Checking and marking the NOTICE cooldown stops repeated failed interactions from sending
        // the message every time; the method still returns false while the message is suppressed.
        if (player != null
                && CooldownManager.remainingSeconds(player, NOTICE, 2) == 0) {
            CooldownManager.mark(player, NOTICE, 2);
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(refusalMessage(player)));
        }
        return false;
    }

    public static boolean allowInteraction(class_3222 player, NpcManager.Npc npc) {
        // Runs before everything else, so its refusal wins even for rescue NPCs and sends no
        // identity message.
        if (BlacksmithNpcManager.silentEquipmentRefusal(player, npc))
            return false;
        // Short-circuiting means requireIdentity, and its message, only runs when the NPC is not a
        // rescue NPC.
        return player != null && npc != null
                && (GuildRescueNpcManager.isRescueNpc(player.method_5682(), npc) || requireIdentity(player));
    }
}
