package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.data.StaffObservationManager;
import fr.renrenix.rp.data.StaffWhitelistManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * Registers the staff, staff whitelist, admin-mode and utility commands. Kick, kickall, ban,
 * tempban, unban, walkspeed and flyspeed exist both as /admin subcommands and as top-level
 * commands, with the same permission keys and default reasons, so a change to one tree has to be
 * copied to the other.
 */
public final class RpCommands {
    /**
     * The list is rebuilt from the players online at each completion request. It only offers
     * hints: word() still accepts any single word, including the name of a player who is offline.
     */
    private static final SuggestionProvider<class_2168> ONLINE_PLAYER_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(
                    context.getSource().method_9211().method_3760().method_14571().stream()
                            .map(player -> player.method_5477().getString())
                            .toList(),
                    builder
            );

    /**
     * Queried on every completion request rather than cached here, so names added or removed by
     * /staff show up without registering the commands again.
     */
    private static final SuggestionProvider<class_2168> STAFF_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(StaffManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> STAFF_WHITELIST_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(StaffWhitelistManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> ADMIN_RANK_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AdminRankManager.RANK_IDS, builder);
    private static final SuggestionProvider<class_2168> ADMIN_COLOR_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AdminRankManager.COLOR_IDS, builder);
    /**
     * These five values are hints only. Any single word reaches adminTempBan as the duration, so
     * that method has to handle formats outside this list.
     */
    private static final SuggestionProvider<class_2168> DURATION_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(List.of("30m", "1h", "6h", "1j", "7j"), builder);


    /**
     * The /staff tree is gated by the source's method_9259(3) check rather than by
     * RenrenixPermissions, so managing staff membership does not depend on the staff list itself.
     */
    private static void registerStaff(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> staff = class_2170.method_9247("staff")
                .requires(source -> source.method_9259(3));

        staff.then(class_2170.method_9247("add")
                .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> {
                            // The name used in the reply and the log is the one StaffManager
                            // returns, not the raw argument. A blank result is how a failed save
                            // is reported.
                            String added = StaffManager.add(
                                    context.getSource().method_9211(),
                                    StringArgumentType.getString(context, "pseudo")
                            );

                            // Blank, not only empty, counts as failure. Returning 0 marks the
                            // command as failed, and the sync and the log are skipped, so nothing
                            // is recorded for a change that was never saved.
                            if (added.isBlank()) {
                                reply(context.getSource(), RpText.error("Ajout staff refusé : staff.json n'a pas pu être sauvegardé."));
                                return 0;
                            }

                            // Runs only after the list has actually changed. Add and remove both
                            // call it, so any new way to change membership has to call it too.
                            syncStaffMembershipChange(context.getSource().method_9211());
                            reply(context.getSource(), RpText.success(added + " ajouté au staff Renrenix."));
                            staffLog(context.getSource(), "staff add " + added);
                            return 1;
                        })));

        staff.then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                        .suggests(STAFF_NAME_SUGGESTIONS)
                        .executes(context -> {
                            // Remove gets back only a boolean, so the reply and the log use the
                            // typed argument as given.
                            String removed = StringArgumentType.getString(context, "pseudo");

                            // A false result stops before the sync, the reply and the log, and the
                            // command returns 0.
                            if (!StaffManager.remove(context.getSource().method_9211(), removed)) {
                                reply(context.getSource(), RpText.error("Ce joueur n'est pas dans le staff Renrenix."));
                                return 0;
                            }

                            syncStaffMembershipChange(context.getSource().method_9211());
                            reply(context.getSource(), RpText.success(removed + " retiré du staff Renrenix."));
                            staffLog(context.getSource(), "staff remove " + removed);
                            return 1;
                        })));

        staff.then(class_2170.method_9247("list")
                .executes(context -> {
                    List<String> list = StaffManager.list(context.getSource().method_9211());
                    reply(context.getSource(), RpText.header("Staff Renrenix"));

                    if (list.isEmpty()) {
                        reply(context.getSource(), RpText.info("Aucun joueur ajouté dans staff.json."));
                    } else {
                        for (String name : list) {
                            reply(context.getSource(), RpText.info("- " + name));
                        }
                    }

                    // The result is at least 1, so an empty list still counts as success. With 0
                    // names it returns 1; with 4 names it returns 4.
                    return Math.max(1, list.size());
                }));

        dispatcher.register(staff);
    }

    /**
     * Restricted to administrators. The bare command and "list" both show the whitelist, and
     * on/off go through the same setter with a flag.
     */
    private static void registerStaffWhitelist(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("whiteliststaff")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> showStaffWhitelist(context.getSource()))
                .then(class_2170.method_9247("on")
                        .executes(context -> setStaffWhitelist(context.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(context -> setStaffWhitelist(context.getSource(), false)))
                .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> addStaffWhitelist(context.getSource(), StringArgumentType.getString(context, "pseudo")))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                                .suggests(STAFF_WHITELIST_NAME_SUGGESTIONS)
                                .executes(context -> removeStaffWhitelist(context.getSource(), StringArgumentType.getString(context, "pseudo")))))
                .then(class_2170.method_9247("list")
                        .executes(context -> showStaffWhitelist(context.getSource()))));
    }


    /**
     * The root requires a staff account. Each subcommand adds its own permission key on top of
     * that, and Brigadier hides a node whose requires fails from both execution and suggestions.
     * Promote and unpromote share "rank.manage". "rp" and "staff" switch the caller's mode through
     * one setter.
     */
    private static void registerAdminMode(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("admin")
                .requires(RenrenixPermissions::isStaffAccount)
                .executes(context -> showAdminMode(context.getSource()))
                .then(class_2170.method_9247("rp")
                        .executes(context -> setAdminMode(context.getSource(), true)))
                .then(class_2170.method_9247("staff")
                        .executes(context -> setAdminMode(context.getSource(), false)))
                .then(class_2170.method_9247("promote")
                        .requires(source -> RenrenixPermissions.has(source, "rank.manage"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(ADMIN_RANK_SUGGESTIONS)
                                        .executes(context -> adminPromote(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "rang")
                                        )))))
                .then(class_2170.method_9247("unpromote")
                        .requires(source -> RenrenixPermissions.has(source, "rank.manage"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(ADMIN_RANK_SUGGESTIONS)
                                        .executes(context -> adminUnpromote(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "rang")
                                        )))))
                .then(class_2170.method_9247("setcolor")
                        .requires(source -> RenrenixPermissions.has(source, "color.manage"))
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(ADMIN_RANK_SUGGESTIONS)
                                .then(class_2170.method_9244("couleur", StringArgumentType.word())
                                        .suggests(ADMIN_COLOR_SUGGESTIONS)
                                        .executes(context -> adminSetColor(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "rang"),
                                                StringArgumentType.getString(context, "couleur")
                                        )))))
                .then(class_2170.method_9247("perms")
                        .requires(source -> RenrenixPermissions.has(source, "perms.view"))
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(ADMIN_RANK_SUGGESTIONS)
                                .executes(context -> adminPerms(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "rang")
                                ))))
                .then(class_2170.method_9247("tp")
                        .requires(source -> RenrenixPermissions.has(source, "tp"))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> adminTeleportTo(
                                        context.getSource(),
                                        class_2186.method_9315(context, "joueur")
                                ))))
                .then(adminSpeedCommand("walkspeed", false, "walkspeed"))
                .then(adminSpeedCommand("flyspeed", true, "flyspeed"))
                .then(class_2170.method_9247("kick")
                        .requires(source -> RenrenixPermissions.has(source, "kick"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> adminKick(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        "Expulsé par le staff Renrenix."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminKick(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "raison")
                                        )))))
                .then(class_2170.method_9247("kickall")
                        .requires(source -> RenrenixPermissions.has(source, "kick"))
                        .executes(context -> adminKickAll(
                                context.getSource(),
                                "Expulsé par le staff Renrenix."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminKickAll(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "raison")
                                ))))
                .then(class_2170.method_9247("ban")
                        .requires(source -> RenrenixPermissions.has(source, "ban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> adminBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        "Aucune raison indiquée."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "raison")
                                        )))))
                .then(class_2170.method_9247("tempban")
                        .requires(source -> RenrenixPermissions.has(source, "tempban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("duree", StringArgumentType.word())
                                        .suggests(DURATION_SUGGESTIONS)
                                        .executes(context -> adminTempBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "duree"),
                                                "Aucune raison indiquée."
                                        ))
                                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                                .executes(context -> adminTempBan(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "joueur"),
                                                        StringArgumentType.getString(context, "duree"),
                                                        StringArgumentType.getString(context, "raison")
                                                ))))))
                .then(class_2170.method_9247("unban")
                        .requires(source -> RenrenixPermissions.has(source, "ban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .executes(context -> adminUnban(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur")
                                )))));
    }


    /**
     * Each command here checks its own permission key. Observer reuses "gm3" instead of having a
     * key of its own.
     */
    private static void registerAdminUtilityCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("top")
                .requires(source -> RenrenixPermissions.has(source, "top"))
                .executes(context -> adminTop(context.getSource())));

        dispatcher.register(class_2170.method_9247("gm1")
                .requires(source -> RenrenixPermissions.has(source, "gm1"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9220)));

        dispatcher.register(class_2170.method_9247("gm0")
                .requires(source -> RenrenixPermissions.has(source, "gm0"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9215)));

        dispatcher.register(class_2170.method_9247("gm2")
                .requires(source -> RenrenixPermissions.has(source, "gm2"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9216)));

        dispatcher.register(class_2170.method_9247("gm3")
                .requires(source -> RenrenixPermissions.has(source, "gm3"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9219)));

        // With no argument the helper receives a null target, and the observation then centres on
        // the caller's current area. The same check as gm3 applies.
        dispatcher.register(class_2170.method_9247("observer")
                .requires(source -> RenrenixPermissions.has(source, "gm3"))
                .executes(context -> toggleObservation(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> toggleObservation(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        // Heal and feed pass a null target when no player is named, and a player argument
        // otherwise, so the helper has to accept both.
        dispatcher.register(class_2170.method_9247("heal")
                .requires(source -> RenrenixPermissions.has(source, "heal"))
                .executes(context -> adminHeal(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> adminHeal(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        dispatcher.register(class_2170.method_9247("feed")
                .requires(source -> RenrenixPermissions.has(source, "feed"))
                .executes(context -> adminFeed(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> adminFeed(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        // Mirrors /admin kick: it uses the same "kick" key, the same default reason and the same
        // greedy reason argument. greedyString takes the rest of the line, so it must stay the
        // last argument.
        dispatcher.register(class_2170.method_9247("kick")
                .requires(source -> RenrenixPermissions.has(source, "kick"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> adminKick(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur"),
                                "Expulsé par le staff Renrenix."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminKick(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "raison")
                                )))));

        // Kicks with no reason given use the same default text as the /admin form.
        dispatcher.register(class_2170.method_9247("kickall")
                .requires(source -> RenrenixPermissions.has(source, "kick"))
                .executes(context -> adminKickAll(
                        context.getSource(),
                        "Expulsé par le staff Renrenix."
                ))
                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                        .executes(context -> adminKickAll(
                                context.getSource(),
                                StringArgumentType.getString(context, "raison")
                        ))));

        // When no reason is given, the ban is recorded with the fixed "Aucune raison indiquée."
        // text, the same as under /admin.
        dispatcher.register(class_2170.method_9247("ban")
                .requires(source -> RenrenixPermissions.has(source, "ban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> adminBan(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur"),
                                "Aucune raison indiquée."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "raison")
                                )))));

        // The duration is a single word placed before the greedy reason. If their order were
        // swapped, the reason would swallow the duration.
        dispatcher.register(class_2170.method_9247("tempban")
                .requires(source -> RenrenixPermissions.has(source, "tempban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .then(class_2170.method_9244("duree", StringArgumentType.word())
                                .suggests(DURATION_SUGGESTIONS)
                                .executes(context -> adminTempBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "duree"),
                                        "Aucune raison indiquée."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminTempBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "duree"),
                                                StringArgumentType.getString(context, "raison")
                                        ))))));

        // No name suggestions are offered, because the online-player list would rarely contain a
        // banned player. Unban shares the "ban" key with ban.
        dispatcher.register(class_2170.method_9247("unban")
                .requires(source -> RenrenixPermissions.has(source, "ban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .executes(context -> adminUnban(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur")
                        ))));

        // The same builder is called here with the same arguments as under /admin, so both paths
        // behave the same. The boolean chooses fly speed over walk speed.
        dispatcher.register(adminSpeedCommand("walkspeed", false, "walkspeed"));
        dispatcher.register(adminSpeedCommand("flyspeed", true, "flyspeed"));
    }

    /**
     * Only a player can run this. A null target means observing from the current area. Calling it
     * again while observing ends the mode, whatever argument is given.
     */
    private static int toggleObservation(class_2168 source, class_3222 target) {
        // Null when the source is not a player.
        class_3222 observer = getPlayerOrNull(source);
        if (observer == null) {
            reply(source, RpText.error("Commande réservée à un joueur."));
            return 0;
        }

        // A second call while observing ends the mode and restores the saved state.
        if (StaffObservationManager.isObserving(observer)) {
            // When the saved return point cannot be used, the command returns 0 and nothing is
            // logged.
            if (!StaffObservationManager.stop(observer)) {
                reply(source, RpText.error("Le point de retour du mode observation est indisponible."));
                return 0;
            }
            reply(source, RpText.success("Mode observation terminé : position, mode de jeu et vanish restaurés."));
            staffLog(source, "observation off");
            return 1;
        }

        // This check comes after the stop branch, so "/observer <own name>" while observing still
        // ends the mode instead of being refused. The comparison is by reference against the
        // resolved player object.
        if (target == observer) {
            reply(source, RpText.error("Vous ne pouvez pas vous observer vous-même."));
            return 0;
        }

        // A null target is passed through as it is. A false result returns 0 and leaves no log
        // entry.
        if (!StaffObservationManager.start(observer, target)) {
            reply(source, RpText.error("Impossible d'activer le mode observation."));
            return 0;
        }

        // The label feeds both the reply and the log. With a null target it reads "la zone
        // actuelle"; otherwise it is the target's name.
        String targetLabel = target == null ? "la zone actuelle" : target.method_5477().getString();
        reply(source, RpText.success(
                "Mode observation actif au niveau de " + targetLabel
                        + " : caméra et écoute de proximité synchronisées. Relancez /observer pour revenir exactement à votre point de départ."
        ));
        staffLog(source, "observation on cible=" + targetLabel);
        return 1;
    }

}
