package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RpCommands {

    private static int adminBan(class_2168 source, String name, String reason) {
        // The reason is capped at 180 characters, and that same trimmed text is stored, shown and
        // logged.
        String cleanReason = RpValidation.trim(reason, 180);
        // The until value 0L is what marks this ban as definitive, unlike the absolute expiry
        // timestamp that tempban stores.
        AdminRankManager.ban(source.method_9211(), name, actor(source), cleanReason, 0L);

        // The ban is stored first, so a player who is not online still gets it and only misses
        // this notice.
        class_3222 online = findOnlinePlayer(source.method_9211(), name);

        if (online != null) {
            online.field_13987.method_14367(
                    class_2561.method_43470("Vous êtes banni d'Renrenix.\n" +
                            "Durée : Définitif\n" +
                            "Raison : " + cleanReason)
            );
        }

        reply(source, RpText.success(name + " banni définitivement."));
        staffLog(source, "ban " + name + " " + cleanReason);
        return 1;
    }

    private static int adminTempBan(class_2168 source, String name, String durationText, String reason) {
        long duration = AdminRankManager.parseDurationMillis(durationText);

        // Unparseable or non-positive durations are rejected before anything is stored.
        if (duration <= 0L) {
            reply(source, RpText.error("Durée invalide. Exemples : 30m, 1h, 7j."));
            return 0;
        }

        String cleanReason = RpValidation.trim(reason, 180);
        // Expiry is an absolute wall-clock time, for example "1h" giving 3,600,000 ms added to the
        // current time.
        long until = System.currentTimeMillis() + duration;
        AdminRankManager.ban(source.method_9211(), name, actor(source), cleanReason, until);

        class_3222 online = findOnlinePlayer(source.method_9211(), name);

        if (online != null) {
            online.field_13987.method_14367(
                    class_2561.method_43470("Vous êtes temporairement banni d'Renrenix.\n" +
                            "Durée : " + AdminRankManager.formatDuration(duration) + "\n" +
                            "Raison : " + cleanReason)
            );
        }

        reply(source, RpText.success(name + " tempban pendant " + AdminRankManager.formatDuration(duration) + "."));
        // The staff log keeps the raw duration text as typed, not the formatted form.
        staffLog(source, "tempban " + name + " " + durationText + " " + cleanReason);
        return 1;
    }

    private static int adminUnban(class_2168 source, String name) {
        // Unban fails with 0 when no active ban exists.
        if (!AdminRankManager.unban(source.method_9211(), name)) {
            reply(source, RpText.error("Aucun ban actif pour ce joueur."));
            return 0;
        }

        reply(source, RpText.success(name + " débanni."));
        staffLog(source, "unban " + name);
        return 1;
    }

    private static void registerRevive(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("revive")
                .requires(src -> RenrenixPermissions.has(src, "revive"))
                .executes(ctx -> {
                    class_3222 player = getPlayerOrNull(ctx.getSource());

                    if (player == null) {
                        reply(ctx.getSource(), RpText.error("Indiquez un joueur : /revive <joueur>."));
                        return 0;
                    }

                    // With no argument, the sending player revives themselves as both actor and
                    // target.
                    return DeathManager.forceRevive(player, player) ? 1 : 0;
                })
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(ctx -> {
                            class_3222 target = class_2186.method_9315(ctx, "joueur");
                            class_3222 actor = getPlayerOrNull(ctx.getSource());

                            // Console or non-player sources revive on behalf of the target itself
                            if (actor == null) {
                                actor = target;
                            }

                            return DeathManager.forceRevive(actor, target) ? 1 : 0;
                        }))
        );
    }
}
