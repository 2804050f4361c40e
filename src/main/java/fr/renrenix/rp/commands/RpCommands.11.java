package fr.renrenix.rp.commands;

import static com.mojang.brigadier.arguments.BoolArgumentType.getBool;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

public final class RpCommands {
    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    /**
     * The lambda runs on every suggestion request, so objective ids added while the server is
     * running are offered without re-registering the command.
     */
    private static final SuggestionProvider<class_2168> OBJECTIVE_ID_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
            ObjectiveManager.ids(context.getSource().method_9211()),
            builder
    );
    private static final SuggestionProvider<class_2168> JOB_ARMOR_SLOT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
            JobLoadoutManager.armorSlotSuggestions(),
            builder
    );
    /**
     * Read-only entries (list, info, historique and the bare command) need only staff rights,
     * while every branch that changes a loadout or hands items to a player adds its own
     * administrator requirement. A new mutating branch must add that requires() itself, because
     * the root check alone lets staff through.
     */
    private static void registerJobLoadouts(CommandDispatcher<class_2168> dispatcher) {
        // ── Interface graphique d'administration des métiers ─────────────
        dispatcher.register(class_2170.method_9247("jobadmin")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> {
                    // With no subcommand, /jobadmin opens the admin screen for the player who ran
                    // it.
                    RenrenixPackets.openJobAdmin(context.getSource().method_9207());
                    return 1;
                })
                .then(class_2170.method_9247("objectif")
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("objectif", StringArgumentType.word()).suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(context -> setJobObjective(context.getSource(), getString(context, "job"), getString(context, "objectif")))))
                        .then(class_2170.method_9247("retirer")
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .executes(context -> clearJobObjective(context.getSource(), getString(context, "job")))))));

        // With no subcommand this behaves like "list".
        dispatcher.register(class_2170.method_9247("jobdotation")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> listJobLoadouts(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> listJobLoadouts(context.getSource())))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .executes(context -> showJobLoadout(context.getSource(), getString(context, "job")))))
                .then(class_2170.method_9247("statut")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                        .executes(context -> setJobLoadoutStatus(
                                                context.getSource(), getString(context, "job"), getBool(context, "actif")
                                        )))))
                .then(class_2170.method_9247("armure")
                        .then(class_2170.method_9247("main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .executes(context -> setJobArmorFromHand(
                                                        context.getSource(), getString(context, "job"), getString(context, "emplacement")
                                                )))))
                        .then(class_2170.method_9247("definir")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                                        .executes(context -> setJobArmor(
                                                                context.getSource(), getString(context, "job"),
                                                                getString(context, "emplacement"), getString(context, "objet")
                                                        ))))))
                        .then(class_2170.method_9247("retirer")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .executes(context -> removeJobArmor(
                                                        context.getSource(), getString(context, "job"), getString(context, "emplacement")
                                                ))))))
                .then(class_2170.method_9247("objet")
                        .then(class_2170.method_9247("main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                                .executes(context -> setJobItemFromHand(
                                                        context.getSource(), getString(context, "job"), getInteger(context, "quantite")
                                                )))))
                        .then(class_2170.method_9247("retirer-main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .executes(context -> removeJobItemFromHand(
                                                context.getSource(), getString(context, "job")
                                        ))))
                        .then(class_2170.method_9247("ajouter")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                                        .executes(context -> setJobItem(
                                                                context.getSource(), getString(context, "job"),
                                                                getString(context, "objet"), getInteger(context, "quantite")
                                                        ))))))
                        .then(class_2170.method_9247("retirer")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                                .executes(context -> removeJobItem(
                                                        context.getSource(), getString(context, "job"), getString(context, "objet")
                                                ))))))
                .then(class_2170.method_9247("attribuer")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> grantCurrentJobLoadout(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                ))))
                .then(class_2170.method_9247("recuperer")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> reclaimCurrentJobLoadout(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                ))))
                .then(class_2170.method_9247("historique")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> showJobLoadoutHistory(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                )))));

        // Alias des sous-commandes de /jobdotation.
        dispatcher.register(class_2170.method_9247("setarmor").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                        .executes(c -> setJobArmor(c.getSource(), getString(c, "job"), getString(c, "emplacement"), getString(c, "objet")))))));
        dispatcher.register(class_2170.method_9247("delarmor").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                .executes(c -> removeJobArmor(c.getSource(), getString(c, "job"), getString(c, "emplacement"))))));
        dispatcher.register(class_2170.method_9247("setjobitem").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                        .executes(c -> setJobItem(c.getSource(), getString(c, "job"), getString(c, "objet"), getInteger(c, "quantite")))))));
        dispatcher.register(class_2170.method_9247("deljobitem").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("objet", StringArgumentType.word()).suggests(JOB_ITEM_SUGGESTIONS)
                                .executes(c -> removeJobItem(c.getSource(), getString(c, "job"), getString(c, "objet"))))));
        // Staff-only like "jobdotation info", since it only reads.
        dispatcher.register(class_2170.method_9247("jobinfo").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .executes(c -> showJobLoadout(c.getSource(), getString(c, "job")))));
        // With no argument this lists every loadout. With a job it shows that loadout in detail,
        // the same as /jobinfo.
        dispatcher.register(class_2170.method_9247("jobstatus").requires(RenrenixPermissions::isStaff)
                .executes(c -> listJobLoadouts(c.getSource()))
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .executes(c -> showJobLoadout(c.getSource(), getString(c, "job")))));
        dispatcher.register(class_2170.method_9247("setjobstatus").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                .executes(c -> setJobLoadoutStatus(c.getSource(), getString(c, "job"), getBool(c, "actif"))))));
        dispatcher.register(class_2170.method_9247("jobkit").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> grantCurrentJobLoadout(c.getSource(), class_2186.method_9315(c, "joueur")))));
        dispatcher.register(class_2170.method_9247("retourdotation").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> reclaimCurrentJobLoadout(c.getSource(), class_2186.method_9315(c, "joueur")))));
        dispatcher.register(class_2170.method_9247("jobhistory").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> showJobLoadoutHistory(c.getSource(), class_2186.method_9315(c, "joueur")))));
    }

    /**
     * Shared pattern for every loadout edit. The manager's message is shown as success or error.
     * The staff log is written only when the change succeeded. The command returns 1 or 0 to
     * match. In the log only the job goes through JobType.normalize, while slot and item text
     * appear as the caller typed them.
     */
    private static int setJobArmor(class_2168 source, String job, String slot, String itemInput) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setArmor(source.method_9211(), job, slot, itemInput);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure " + JobType.normalize(job) + " " + slot + " " + itemInput);
        return result.success() ? 1 : 0;
    }

    /**
     * Without a player behind the source this returns 0 before the manager is called. Otherwise
     * the main-hand stack as it is right now is passed to the manager.
     */
    private static int setJobArmorFromHand(class_2168 source, String job, String slot) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setArmorFromHand(source.method_9211(), job, slot, player.method_5998(class_1268.field_5808));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure main " + JobType.normalize(job) + " " + slot);
        return result.success() ? 1 : 0;
    }

    private static int removeJobArmor(class_2168 source, String job, String slot) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeArmor(source.method_9211(), job, slot);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure retirer " + JobType.normalize(job) + " " + slot);
        return result.success() ? 1 : 0;
    }

    private static int setJobItem(class_2168 source, String job, String itemInput, int quantity) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setItem(source.method_9211(), job, itemInput, quantity);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet " + JobType.normalize(job) + " " + itemInput + " x" + quantity);
        return result.success() ? 1 : 0;
    }

    /**
     * The quantity comes from the command argument, not from the size of the held stack.
     */
    private static int setJobItemFromHand(class_2168 source, String job, int quantity) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setItemFromHand(source.method_9211(), job, player.method_5998(class_1268.field_5808), quantity);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet main " + JobType.normalize(job) + " x" + quantity);
        return result.success() ? 1 : 0;
    }

    /**
     * The item to remove is identified by the stack in the caller's main hand, not by a typed id.
     * The log line records only the job.
     */
    private static int removeJobItemFromHand(class_2168 source, String job) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeItemFromHand(source.method_9211(), job, player.method_5998(class_1268.field_5808));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet retirer-main " + JobType.normalize(job));
        return result.success() ? 1 : 0;
    }

    private static int removeJobItem(class_2168 source, String job, String itemInput) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeItem(source.method_9211(), job, itemInput);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet retirer " + JobType.normalize(job) + " " + itemInput);
        return result.success() ? 1 : 0;
    }

    /**
     * Log and reply follow the shared pattern. The logged value is the boolean exactly as parsed,
     * "true" or "false".
     */
    private static int setJobLoadoutStatus(class_2168 source, String job, boolean enabled) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setEnabled(source.method_9211(), job, enabled);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation statut " + JobType.normalize(job) + " " + enabled);
        return result.success() ? 1 : 0;
    }

    /**
     * Prints one line per view returned by the manager. Enabled and disabled entries get different
     * colors and labels. The armor count is shown out of the four armor slots. The word "objet"
     * takes the plural for any count other than 1, including 0.
     */
    private static int listJobLoadouts(class_2168 source) {
        reply(source, RpText.header("Statut des dotations de métier"));
        for (JobLoadoutManager.JobLoadoutView view : JobLoadoutManager.list(source.method_9211())) {
            class_124 color = view.enabled() ? class_124.field_1060 : class_124.field_1063;
            String status = view.enabled() ? "ACTIF" : "INACTIF";
            reply(source, RpText.readable(
                    "• " + JobType.staffName(view.job()) + " : " + status
                            + " — Armure " + view.armorCount() + "/4 — "
                            + view.itemTypeCount() + (view.itemTypeCount() == 1 ? " objet" : " objets"),
                    color
            ));
        }
        // The result is the number of known job ids, not the number of lines printed. Callers that
        // read the command result get the job count even when the manager lists fewer entries.
        return JobType.IDS.size();
    }

    private static int showJobLoadout(class_2168 source, String job) {
        JobLoadoutManager.JobLoadoutView view = JobLoadoutManager.view(source.method_9211(), job);
        // A null view means the job name did not resolve, and it is the only failure path of this
        // command.
        if (view == null) { reply(source, RpText.error("Métier invalide.")); return 0; }
        reply(source, RpText.header("Dotation — " + JobType.staffName(view.job())));
        reply(source, RpText.field("Statut", view.enabled() ? "Actif" : "Inactif"));
        // The slots are listed in a fixed head-to-feet order instead of the map's own order, and a
        // slot with no entry prints "Aucun". The output therefore always has four armor lines.
        for (String slot : List.of("head", "chest", "legs", "feet")) {
            String itemId = view.armor().get(slot);
            reply(source, RpText.field(
                    JobLoadoutManager.slotLabel(slot),
                    itemId == null ? "Aucun" : JobLoadoutManager.displayConfiguredEntry(source.method_9211(), view.job(), itemId)));
        }
        if (view.items().isEmpty()) {
            reply(source, RpText.field("Objets", "Aucun"));
        } else {
            reply(source, RpText.header("Objets remis"));
            // Entries are sorted by item key so the listing comes out in the same order on every
            // call, whatever the map's iteration order.
            view.items().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> reply(source,
                    RpText.field("Objet", entry.getValue() + " × " + JobLoadoutManager.displayConfiguredEntry(source.method_9211(), view.job(), entry.getKey()))
            ));
        }
        // Reports success once the job resolves, even when no armor or items are configured.
        return 1;
    }

    /**
     * Grants the loadout of the job currently stored in the target's profile, not a job named by
     * the caller. When applyJobLoadout reports it did not apply, the reply calls the loadout
     * inactive and nothing is logged.
     */
    private static int grantCurrentJobLoadout(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.GrantResult result = applyJobLoadout(target, profile.getJob());
        if (!result.applied()) {
            reply(source, RpText.error("La dotation de " + JobType.staffName(profile.getJob()) + " est inactive."));
            return 0;
        }
        reply(source, RpText.success("Dotation remise à " + profile.getDisplayName(target.method_5477().getString()) + "."));
        // The log line uses the raw player name and the job as stored in the profile, while the
        // reply above uses the profile's display name.
        staffLog(source, "jobdotation attribuer " + target.method_5477().getString() + " -> " + profile.getJob());
        return 1;
    }

}
