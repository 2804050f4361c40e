package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.data.StaffWhitelistManager;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.network.AdminMapServerNetworking;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class RpCommands {
    /**
     * These suggestions are only hints. adminSpeedFromInput accepts any number from 0.5 to 10, so
     * a value not in ADMIN_SPEEDS can still be typed.
     */
    private static final SuggestionProvider<class_2168> ADMIN_SPEED_SUGGESTIONS = (ctx, builder) ->
            class_2172.method_9265(ADMIN_SPEEDS, builder);

    // ------------------------------------------------------------------
    // /annonce [hrp|rp] <message>
    // ------------------------------------------------------------------

    private static void registerAnnonce(CommandDispatcher<class_2168> dispatcher) {
        // Brigadier tries a matching literal before the greedy argument. A message whose first
        // word is exactly "rp" or "hrp" is therefore read as a channel choice, not as text. A bare
        // message goes to HRP, the same as "/annonce hrp".
        dispatcher.register(class_2170.method_9247("annonce")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("hrp")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> sendAnnouncement(ctx, ChatChannel.HRP, "hrp"))))
                .then(class_2170.method_9247("rp")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> sendAnnouncement(ctx, ChatChannel.RP, "rp"))))
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> sendAnnouncement(ctx, ChatChannel.HRP, "hrp"))));
    }

    /**
     * Returns the value from method_14574, floored at 1, so an accepted announcement never reports
     * 0 even on an empty server.
     */
    private static int sendAnnouncement(CommandContext<class_2168> ctx, ChatChannel channel, String channelLabel) {
        String raw = StringArgumentType.getString(ctx, "message");
        // A null result means the input was rejected. The broadcast, the sound and the log all
        // happen only after this check passes.
        String text = strictAnnouncementMessage(raw);
        if (text == null) {
            reply(ctx.getSource(), RpText.error("L'annonce doit contenir entre 1 et 256 caractères valides."));
            return 0;
        }

        MinecraftServer server = ctx.getSource().method_9211();
        class_5250 payload = channel == ChatChannel.RP ? RpText.announcement(text) : RpText.hrpAnnouncement(text);
        ChatChannelServerNetworking.broadcast(server, channel, payload);
        for (class_3222 target : server.method_3760().method_14571()) {
            // Every player in the list hears the sound at volume 1.0 and pitch 0.55, whichever
            // channel was used.
            target.method_17356(class_3417.field_17265, class_3419.field_15250, 1.0F, 0.55F);
        }

        // The log holds the trimmed text, not the raw argument.
        staffLog(ctx.getSource(), "annonce[" + channelLabel + "]: " + text);
        return Math.max(1, server.method_3760().method_14574());
    }

    /**
     * Returns null for null input, more than 256 raw characters, text that fails isCleanText, or
     * text that is blank once normalized. The length is checked before trimming, so padding
     * counts: 250 letters plus 10 spaces is rejected. On success the result is raw.trim(), not the
     * normalized form; "  salut  " becomes "salut".
     */
    static String strictAnnouncementMessage(String raw) {
        if (raw == null || raw.length() > 256
                || !RpValidation.isCleanText(raw, 256)
                || RpValidation.normalizeText(raw).isBlank()) {
            return null;
        }
        return raw.trim();
    }

    // ------------------------------------------------------------------
    // /vanish [on|off]
    // ------------------------------------------------------------------

    private static void registerVanish(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("vanish")
                .requires(RenrenixPermissions::isStaff)
                .executes(ctx -> setVanish(ctx.getSource(), null))
                .then(class_2170.method_9247("on")
                        .executes(ctx -> setVanish(ctx.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(ctx -> setVanish(ctx.getSource(), false))));
    }

    /**
     * A null state toggles. The message and the log follow the state the manager returns, not the
     * requested one.
     */
    private static int setVanish(class_2168 source, Boolean state) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande réservée à un joueur."));
            return 0;
        }
        boolean newState = state == null ? VanishManager.toggle(player) : VanishManager.set(player, state);
        if (newState) {
            reply(source, RpText.success("Vanish activé. Vous êtes invisible pour les joueurs."));
            staffLog(source, "vanish on");
        } else {
            reply(source, RpText.success("Vanish désactivé. Vous êtes de nouveau visible."));
            staffLog(source, "vanish off");
        }
        return 1;
    }

    /**
     * "<vitesse>" alone targets the caller. "<joueur> <vitesse>" targets the named player. Both
     * paths share the same permission check and the same parsing.
     */
    private static LiteralArgumentBuilder<class_2168> adminSpeedCommand(String literal, boolean flight, String permission) {
        return class_2170.method_9247(literal)
                .requires(source -> RenrenixPermissions.has(source, permission))
                .then(class_2170.method_9244("vitesse", StringArgumentType.word())
                        .suggests(ADMIN_SPEED_SUGGESTIONS)
                        .executes(ctx -> adminSpeedFromInput(ctx.getSource(), null,
                                StringArgumentType.getString(ctx, "vitesse"), flight)))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("vitesse", StringArgumentType.word())
                                .suggests(ADMIN_SPEED_SUGGESTIONS)
                                .executes(ctx -> adminSpeedFromInput(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur"),
                                        StringArgumentType.getString(ctx, "vitesse"), flight))));
    }

    private static int showAdminMode(class_2168 s) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        boolean rp = StaffManager.isRpMode(p);
        reply(s, RpText.info("Mode admin actuel : " + (rp ? "RP" : "Staff") + "."));
        return 1;
    }

    /**
     * Entering RP mode clears vanish first, then stores the mode. Leaving RP mode does not restore
     * vanish.
     */
    private static int setAdminMode(class_2168 s, boolean rp) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        if (rp && VanishManager.isVanished(p)) {
            VanishManager.set(p, false);
        }
        StaffManager.setRpMode(p, rp);
        // Runs after setRpMode so the lock message and the later syncs see the new mode. The admin
        // map is revoked only when entering RP.
        fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(p);
        if (rp) {
            AdminMapServerNetworking.revoke(p);
        }
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        s.method_9211().method_3734().method_9241(p);
        if (rp) p.method_7353(RpText.success("Mode RP activé : vos privilèges administratifs sont suspendus jusqu'à /admin staff."), false);
        else p.method_7353(RpText.success("Mode Staff activé : vos outils Renrenix sont de nouveau disponibles."), false);
        return 1;
    }

    private static int adminPromote(class_2168 s, String playerName, String rank) {
        if (!AdminRankManager.isValidRank(rank)) {
            reply(s, RpText.error("Rang invalide. Utilisez admin, moderateur, constructeur, gamemaster, vip ou membre."));
            return 0;
        }
        // An empty canonical name means the name was refused. The online lookup and the log both
        // use the canonical name, not the typed one.
        String canonical = AdminRankManager.promote(s.method_9211(), playerName, rank);
        if (canonical.isBlank()) { reply(s, RpText.error("Pseudo invalide.")); return 0; }
        String label = AdminRankManager.rankLabel(s.method_9211(), rank);
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        class_3222 target = findOnlinePlayer(s.method_9211(), canonical);
        if (target != null) { fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(target); s.method_9211().method_3734().method_9241(target); }
        reply(s, RpText.success(canonical + " reçoit le rang " + label + "."));
        staffLog(s, "admin promote " + canonical + " " + AdminRankManager.normalizeRank(rank));
        return 1;
    }

    private static int adminUnpromote(class_2168 s, String playerName, String rank) {
        if (!AdminRankManager.isValidRank(rank)) {
            reply(s, RpText.error("Rang invalide. Utilisez admin, moderateur, constructeur, gamemaster, vip ou membre."));
            return 0;
        }
        if (!AdminRankManager.unpromote(s.method_9211(), playerName, rank)) { reply(s, RpText.error("Ce joueur ne possède pas ce rang.")); return 0; }
        String label = AdminRankManager.rankLabel(s.method_9211(), rank);
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        // This lookup uses the name exactly as typed.
        class_3222 target = s.method_9211().method_3760().method_14566(playerName);
        if (target != null) {
            fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(target);
            s.method_9211().method_3734().method_9241(target);
            // The admin map is withdrawn only if the player no longer counts as an administrator
            // once this rank is gone.
            if (!RenrenixPermissions.isAdministrator(target)) {
                AdminMapServerNetworking.revoke(target);
            }
        }
        reply(s, RpText.success(playerName + " perd le rang " + label + "."));
        staffLog(s, "admin unpromote " + playerName + " " + AdminRankManager.normalizeRank(rank));
        return 1;
    }

    private static int adminSetColor(class_2168 s, String rank, String hex) {
        if (!AdminRankManager.setColor(s.method_9211(), rank, hex)) {
            reply(s, RpText.error("Rang ou couleur invalide."));
            return 0;
        }
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        reply(s, RpText.success("Couleur du rang " + AdminRankManager.rankLabel(s.method_9211(), rank) + " définie : " + hex + "."));
        staffLog(s, "admin setcolor " + AdminRankManager.normalizeRank(rank) + " " + hex);
        return 1;
    }

    private static int adminPerms(class_2168 s, String rank) {
        // The permission list is read before the rank is validated, but it is used only for a
        // valid rank. Returns the number of permissions, or 1 when there are none.
        java.util.List<String> perms = AdminRankManager.rankPermissions(s.method_9211(), rank);
        if (!AdminRankManager.isValidRank(rank)) { reply(s, RpText.error("Rang invalide.")); return 0; }
        reply(s, RpText.header("Permissions - " + AdminRankManager.rankLabel(s.method_9211(), rank)));
        if (perms.isEmpty()) {
            reply(s, RpText.info("Aucune permission spéciale."));
            return 1;
        }
        for (String perm : perms) reply(s, RpText.info("- " + perm));
        return perms.size();
    }

    private static int adminTeleportTo(class_2168 s, class_3222 target) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        // The position grant is made before the teleport so it already exists when the move
        // happens. It covers the target's world and position, with radius 1.0 and duration 2_000L.
        RenrenixSecurity.grantPosition(p, SecurityCapability.TELEPORT, "renrenix_rp:staff_teleport",
                target.method_51469(), target.method_19538(), 1.0D, 2_000L);
        p.method_14251(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(),
                target.method_36454(), target.method_36455());
        reply(s, RpText.success("Téléportation vers " + target.method_5477().getString() + "."));
        staffLog(s, "admin tp " + target.method_5477().getString());
        return 1;
    }

    private static int adminSpeedFromInput(class_2168 s, class_3222 target, String rawSpeed, boolean flight) {
        // A comma decimal is accepted, so "1,5" parses as 1.5. Null becomes "", which fails to
        // parse and produces the first error.
        String normalized = rawSpeed == null ? "" : rawSpeed.trim().replace(',', '.');
        float speed;
        try {
            speed = Float.parseFloat(normalized);
        } catch (NumberFormatException exception) {
            reply(s, RpText.error("Vitesse invalide. Utilisez une valeur entre 0.5 et 10. Exemple : 1, 2 ou 5."));
            return 0;
        }
        // Bounds are inclusive: 0.5 and 10 pass, 0.49 and 10.01 do not.
        if (speed < 0.5F || speed > 10.0F) {
            reply(s, RpText.error("Vitesse invalide. Valeur autorisée : 0.5 à 10. 1 = vitesse normale."));
            return 0;
        }
        return adminSpeed(s, target, speed, flight);
    }

    private static int adminSpeed(class_2168 s, class_3222 target, float speed, boolean flight) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur ou utilisez la commande en jeu.")); return 0; }
        // Clamped again so direct callers of adminSpeed get the same 0.5–10 range.
        float clamped = Math.max(0.5f, Math.min(10f, speed));
        // On false nothing is confirmed or logged and the command returns 0.
        if (!fr.renrenix.rp.data.StaffSpeedManager.command(p, flight, clamped)) {
            reply(s, RpText.error("Impossible d'enregistrer et d'autoriser cette vitesse. La vitesse precedente est conservee."));
            return 0;
        }
        String kind = flight ? "vol" : "marche";
        String shown = formatSpeed(clamped);
        reply(s, RpText.success("Vitesse de " + kind + " de " + p.method_5477().getString() + " définie à " + shown + "/10."));
        // The target is told separately only when it is not the entity that ran the command.
        if (s.method_9228() != p) p.method_7353(RpText.info("Votre vitesse de " + kind + " a été définie à " + shown + "/10."), false);
        staffLog(s, "admin " + (flight ? "flyspeed " : "walkspeed ") + p.method_5477().getString() + " " + shown);
        return 1;
    }

    /**
     * Whole values print without decimals, for example 2.0 gives "2" and 2.0004 gives "2" under
     * the 0.001 tolerance. Others print with one decimal, for example 1.5 gives "1.5". Locale.ROOT
     * keeps the dot as separator.
     */
    private static String formatSpeed(float speed) {
        if (Math.abs(speed - Math.round(speed)) < 0.001f) {
            return String.valueOf(Math.round(speed));
        }
        return String.format(java.util.Locale.ROOT, "%.1f", speed);
    }

    private static int adminTop(class_2168 s) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        int x = p.method_31477(), z = p.method_31479();
        // One above the heightmap value for the player's column. Adding 0.5 to x and z centres the
        // player on the block.
        int y = p.method_51469().method_8624(class_2902.class_2903.field_13197, x, z) + 1;
        RenrenixSecurity.grantPosition(p, SecurityCapability.TELEPORT, "renrenix_rp:staff_top",
                p.method_51469(), new class_243(x + 0.5, y, z + 0.5), 1.0D, 2_000L);
        p.method_14251(p.method_51469(), x + 0.5, y, z + 0.5, p.method_36454(), p.method_36455());
        reply(s, RpText.success("Téléporté au point le plus haut."));
        staffLog(s, "top");
        return 1;
    }

    private static int adminGameMode(class_2168 s, class_1934 mode) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        // restoreDamageability runs right after the mode change, before the confirmation.
        p.method_7336(mode);
        fr.renrenix.rp.data.SurvivalStateManager.restoreDamageability(p);
        reply(s, RpText.success("Mode de jeu : " + mode.method_8381() + "."));
        staffLog(s, "gamemode " + mode.method_8381());
        return 1;
    }

    private static int adminHeal(class_2168 s, class_3222 target) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur : /heal <joueur>.")); return 0; }
        p.method_6033(p.method_6063()); p.method_5646();
        reply(s, RpText.success(p.method_5477().getString() + " a été soigné."));
        staffLog(s, "heal " + p.method_5477().getString());
        return 1;
    }

    private static int adminFeed(class_2168 s, class_3222 target) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur : /feed <joueur>.")); return 0; }
        // Sets food to 20 and saturation to 20.0F.
        p.method_7344().method_7580(20); p.method_7344().method_7581(20.0F);
        reply(s, RpText.success(p.method_5477().getString() + " n'a plus faim."));
        staffLog(s, "feed " + p.method_5477().getString());
        return 1;
    }

    private static int showStaffWhitelist(class_2168 source) {
        boolean enabled = StaffWhitelistManager.isEnabled(source.method_9211());
        List<String> players = StaffWhitelistManager.list(source.method_9211());
        reply(source, RpText.header("Whitelist Staff"));
        reply(source, RpText.info("Statut : " + (enabled ? "Activée" : "Désactivée") + "."));
        if (players.isEmpty()) {
            reply(source, RpText.info("Aucun joueur supplémentaire autorisé."));
        } else {
            for (String name : players) {
                reply(source, RpText.info("• " + name));
            }
        }
        // Never returns below 1, even with an empty list.
        return Math.max(1, players.size());
    }

    private static int setStaffWhitelist(class_2168 source, boolean enabled) {
        // The staff whitelist is stored first, so the canJoin checks in the kick pass already see
        // it enabled. Disabling it kicks nobody.
        StaffWhitelistManager.setEnabled(source.method_9211(), enabled);
        if (enabled) {
            source.method_9211().method_3760().method_14557(false);
        }
        int kicked = enabled ? disconnectUnauthorizedStaffWhitelist(source.method_9211()) : 0;
        reply(source, RpText.success("Whitelist Staff " + (enabled ? "activée" : "désactivée") + "."));
        if (kicked > 0) {
            reply(source, RpText.info(kicked + " joueur(s) non autorisé(s) expulsé(s)."));
        }
        staffLog(source, "whiteliststaff " + (enabled ? "on" : "off"));
        return 1;
    }

    private static int addStaffWhitelist(class_2168 source, String rawTarget) {
        String name = StaffWhitelistManager.add(source.method_9211(), rawTarget);
        if (name.isBlank()) {
            reply(source, RpText.error("Ajout refusé : la Whitelist Staff n'a pas pu être sauvegardée."));
            return 0;
        }
        reply(source, RpText.success(name + " est autorisé par la Whitelist Staff."));
        staffLog(source, "whiteliststaff add " + name);
        return 1;
    }

    private static int removeStaffWhitelist(class_2168 source, String rawTarget) {
        if (!StaffWhitelistManager.remove(source.method_9211(), rawTarget)) {
            reply(source, RpText.error("Ce joueur n'est pas dans la Whitelist Staff."));
            return 0;
        }
        class_3222 online = findOnlinePlayer(source.method_9211(), rawTarget);
        // A removed player is disconnected only if canJoin now refuses them. Staff, or anyone
        // online while the whitelist is off, stays connected.
        if (online != null && !StaffWhitelistManager.canJoin(online)) {
            online.field_13987.method_14367(class_2561.method_43470("Le serveur est actuellement réservé au staff et aux joueurs autorisés."));
        }
        reply(source, RpText.success(rawTarget + " retiré de la Whitelist Staff."));
        staffLog(source, "whiteliststaff remove " + rawTarget);
        return 1;
    }

    private static int disconnectUnauthorizedStaffWhitelist(MinecraftServer server) {
        int kicked = 0;
        // Loops over a copy so disconnecting players cannot disturb the iteration if the live list
        // changes.
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            if (StaffWhitelistManager.canJoin(player)) {
                continue;
            }
            player.field_13987.method_14367(class_2561.method_43470("Le serveur est actuellement réservé au staff et aux joueurs autorisés."));
            kicked++;
        }
        return kicked;
    }

    private static int adminKick(class_2168 source, String playerName, String reason) {
        class_3222 target = findOnlinePlayer(source.method_9211(), playerName);
        if (target == null) {
            reply(source, RpText.error("Joueur introuvable ou hors ligne."));
            return 0;
        }
        // The reason is cut to 180 characters and used both as the disconnect text and in the log.
        String cleanReason = RpValidation.trim(reason, 180);
        target.field_13987.method_14367(class_2561.method_43470(cleanReason));
        reply(source, RpText.success(target.method_5477().getString() + " expulsé du serveur."));
        staffLog(source, "kick " + target.method_5477().getString() + " " + cleanReason);
        return 1;
    }

    private static int adminKickAll(class_2168 source, String requestedReason) {
        String reason = RpValidation.trim(requestedReason, 180);
        if (reason.isBlank()) {
            reason = "Expulsé par le staff Renrenix.";
        }
        // Only a player executor is spared, matched by UUID. From a non-player source every listed
        // player is disconnected.
        class_3222 executor = source.method_9228() instanceof class_3222 player ? player : null;
        // Works on a copy of the list taken before any disconnects.
        List<class_3222> targets = new ArrayList<>(source.method_9211().method_3760().method_14571());
        int count = 0;
        for (class_3222 target : targets) {
            if (executor != null && target.method_5667().equals(executor.method_5667())) {
                continue;
            }
            target.field_13987.method_14367(class_2561.method_43470(reason));
            count++;
        }
        // Returns 0 when no one other than the executor was online.
        if (count == 0) {
            reply(source, RpText.info("Aucun autre joueur connecté à expulser."));
            return 0;
        }
        reply(source, RpText.success(count + " joueur(s) expulsé(s) du serveur."));
        staffLog(source, "kickall " + count + " " + reason);
        return count;
    }

}
