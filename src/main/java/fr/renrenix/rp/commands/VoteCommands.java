/*
 * Registers the player-facing /vote command, which opens the vote menu through VoteMenuService,
 * and passes status and link providers through to that same service for the menu to use.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.vote.VoteLinkProvider;
import fr.renrenix.rp.vote.VoteMenuService;
import fr.renrenix.rp.vote.VoteStatusProvider;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class VoteCommands {
    private VoteCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The source must be a player; if VoteMenuService cannot open the menu for that client,
        // the player gets an error and the command returns 0.
        dispatcher.register(class_2170.<class_2168>method_9247("vote").executes(context -> {
            class_3222 player = context.getSource().method_9207();
            if (!VoteMenuService.open(player)) {
                player.method_7353(RpText.error("Le menu de vote n'est pas disponible sur ce client."), false);
                return 0;
            }
            return 1;
        }));
    }

    /**
     * Both setters only delegate to VoteMenuService, which holds the installed providers.
     */
    public static void setStatusProvider(VoteStatusProvider provider) {
        VoteMenuService.installStatusProvider(provider);
    }

    public static void setLinkProvider(VoteLinkProvider provider) {
        VoteMenuService.installLinkProvider(provider);
    }
}
