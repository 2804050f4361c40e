package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.commands.support.ProgressionDocumentSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.AccessZoneMode;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.ProgressionManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

/**
 * Registers and runs the RP progression commands: permits, job masteries, reputation, titles and
 * access zones. Every handler returns 1 on success and 0 on failure, so Brigadier callers can
 * count results.
 */
public final class RpCommands {
    private static final SuggestionProvider<class_2168> RANK_SUGGESTIONS = CommandSuggestions.RANK_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> PERMIT_SUGGESTIONS = CommandSuggestions.PERMIT_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> CODE_SUGGESTIONS = CommandSuggestions.CODE_SUGGESTIONS;

    /**
     * Built again on every suggestion request, so zones added or deleted since the last request
     * show up. Each id carries the zone's formatted text as its tooltip.
     */
    private static final SuggestionProvider<class_2168> ACCESS_ZONE_ID_SUGGESTIONS =
            (context, builder) -> CommandSupport.suggestIds(builder, AccessZoneManager.list(context.getSource().method_9211()).stream()
                    .map((zone) -> new CommandSupport.IdSuggestion(zone.id, zone.format()))
                    .toList());

    private static final SuggestionProvider<class_2168> ACCESS_FACTION_REQUIREMENT_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(RpCommands.ACCESS_FACTION_REQUIREMENTS, builder);

    private static final SuggestionProvider<class_2168> ACCESS_ZONE_MODE_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AccessZoneMode.commandIds(), builder);

    private static final SuggestionProvider<class_2168> FACTION_ID_SUGGESTIONS = CommandSuggestions.FACTION_ID_SUGGESTIONS;

    /**
     * Shows the calling player's own progression. A source that is not a player fails while the
     * player is resolved, which is why CommandSyntaxException is declared.
     */
    private static int showProgression(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;

        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        // Converts the salary interval from ticks to milliseconds at 50 ms per tick. It is floored
        // at 1200 ticks, so a config of 200 ticks still gives 1200 * 50 = 60000 ms, and 6000 ticks
        // gives 300000 ms.
        long intervalMillis = Math.max(1200, config.salaryIntervalTicks) * 50L;
        EconomyManager.SalaryInfo salary = EconomyManager.salaryInfo(source.method_9211(), player.method_5667(), profile.getJob(), profile.getReputation(), intervalMillis);
        List<String> questHistory = profile.getQuestHistory();
        List<String> earnedTitles = ProgressionManager.earnedTitles(source.method_9211(), player.method_5667(), profile);

        player.method_7353(RpText.header("Progression RP"), false);
        player.method_7353(RpText.field("Identité", profile.getDisplayName(player.method_5477().getString())), false);
        player.method_7353(RpText.field("Occupation", profile.getVisibleOccupation()), false);
        player.method_7353(RpText.field("Rang", profile.getGuildRank()), false);
        player.method_7353(RpText.field("Titre", profile.getRpTitle().isBlank() ? "Aucun" : profile.getRpTitle()), false);
        player.method_7353(RpText.field("Titres gagnés", ProgressionManager.compactList(earnedTitles, "Aucun")), false);
        player.method_7353(RpText.field("Réputation", profile.getReputation() + " (" + profile.getReputationTitle() + ")"), false);
        player.method_7353(RpText.field("Plaquette de Guilde", profile.hasGuildCard() ? "Oui" : "Non"), false);
        player.method_7353(RpText.field("Guilde", ProgressionManager.factionSummary(source.method_9211(), profile)), false);
        player.method_7353(RpText.field("Permis", ProgressionManager.compactList(profile.getPermits(), "Aucun")), false);
        player.method_7353(RpText.field("Métiers maîtrisés", formatMasteredJobs(profile)), false);
        // The salary line appears only for a positive amount. A zero or negative result is left
        // out rather than shown as nothing earned.
        if (salary.amount() > 0) {
            player.method_7353(RpText.salary("Salaire : "
                    + MoneyManager.describeValue(salary.amount())
                    + " ("
                    + salarySilverEquivalent(salary.amount())
                    + ")"), false);
        }
        player.method_7353(RpText.field("Quêtes accomplies", String.valueOf(profile.completedQuestCount())), false);
        player.method_7353(RpText.field("Donjons terminés", String.valueOf(ProgressionManager.dungeonCompletionCount(profile))), false);
        // This guard is needed: with an empty history, get(size - 1) would be get(-1) and throw.
        // The last entry is taken as the latest quest.
        if (!questHistory.isEmpty()) {
            player.method_7353(RpText.info("Dernière quête : " + compactProgressionEntry(questHistory.get(questHistory.size() - 1))), false);
        }
        return 1;
    }

    private static void registerPermits(CommandDispatcher<class_2168> dispatcher) {
        // The bare /permis lists the caller's own permits and needs no permission. Only give and
        // remove are gated. The permit is a greedy string, so it must stay the last argument; it
        // may contain spaces.
        dispatcher.register(class_2170.method_9247("permis")
                .executes(context -> showPermits(context.getSource()))
                .then(class_2170.method_9247("give")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                        .suggests(PERMIT_SUGGESTIONS)
                                        .executes(context -> changePermit(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "permis"), true)))))
                .then(class_2170.method_9247("remove")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                        .suggests(PERMIT_SUGGESTIONS)
                                        .executes(context -> changePermit(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "permis"), false))))));
    }

    private static int showPermits(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        player.method_7353(RpText.header("Permis RP"), false);
        player.method_7353(RpText.field("Permis", ProgressionManager.compactList(profile.getPermits(), "Aucun")), false);
        return 1;
    }

    /**
     * Adds or removes one permit on an online player found by code. Nothing is saved and no
     * document is issued unless the profile actually changed.
     */
    private static int changePermit(class_2168 source, int code, String permit, boolean add) {
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        // Runs of whitespace collapse to one space and the ends are trimmed. "Permis  de   chasse
        // " and "Permis de chasse" therefore name the same entry, and a remove matches what an
        // earlier give stored.
        String cleanPermit = RpValidation.trim(permit, 48).replaceAll("\\s+", " ").trim();
        // An input made only of spaces becomes empty after cleaning and is rejected here, before
        // the profile is touched.
        if (cleanPermit.isBlank()) {
            reply(source, RpText.error("Permis invalide."));
            return 0;
        }

        boolean changed = add ? profile.addPermit(cleanPermit) : profile.removePermit(cleanPermit);
        // A false result means either a duplicate on add or an absent entry on remove. The error
        // text follows the same add flag.
        if (!changed) {
            reply(source, RpText.error(add ? "Ce permis est déjà présent." : "Ce permis n'est pas enregistré."));
            return 0;
        }

        // The profile is saved before the document and the messages. The change is kept even if
        // issuing the document fails.
        RpDataManager.save(target);
        String rpName = profile.getDisplayName(target.method_5477().getString());
        if (add) {
            givePermitDocument(source, target, profile, cleanPermit);
        } else {
            givePermitRemovalDocument(source, target, profile, cleanPermit);
        }

        reply(source, RpText.success((add ? "Permis ajouté" : "Permis retiré") + " pour " + rpName + " : " + cleanPermit + "."));
        target.method_7353(RpText.info((add ? "Permis obtenu : " : "Permis retiré : ") + cleanPermit), false);
        staffLog(source, (add ? "permis give " : "permis remove ") + rpName + " -> " + cleanPermit);
        return 1;
    }

    private static void givePermitDocument(class_2168 source, class_3222 target, RpProfile profile, String permit) {
        ProgressionDocumentSupport.givePermitDocument(source, target, profile, permit);
    }

    private static void givePermitRemovalDocument(class_2168 source, class_3222 target, RpProfile profile, String permit) {
        // With documents disabled the removal is still saved. Only the certificate is skipped.
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) return;

        String code = profile.getFormattedCode();
        // The fields are joined with '|' into one string. A '|' inside the RP name or permit text
        // ends up in that string unchanged.
        String content = "Code : " + code
                + "|Nom RP : " + profile.getDisplayName(target.method_5477().getString())
                + "|Permis : " + permit
                + "|Statut : retiré"
                + "|Émetteur : " + actor(source)
                + "|Décision : ce permis n'est plus reconnu par la Guilde d'Renrenix.";
        // The stack is created, sealed and signed before it is handed over. The player never holds
        // an unsealed copy.
        class_1799 stack = RpDocumentItem.create("certificat", "Retrait de Permis - Code " + code, content, actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, actor(source));
        giveOrDrop(target, stack);
        target.method_7353(RpText.success("Certificat de retrait de permis reçu."), false);
    }

    private static void registerMasteries(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("maitrise")
                .executes(context -> showMasteries(context.getSource()))
                .then(class_2170.method_9247("add")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(JOB_SUGGESTIONS)
                                        .executes(context -> changeMastery(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "job"), true)))))
                .then(class_2170.method_9247("remove")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(JOB_SUGGESTIONS)
                                        .executes(context -> changeMastery(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "job"), false))))));
    }

    private static int showMasteries(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        player.method_7353(RpText.header("Métiers maîtrisés"), false);
        player.method_7353(RpText.field("Métiers", formatMasteredJobs(profile)), false);
        return 1;
    }

    /**
     * Validates the job before looking up the target. A bad job name is therefore reported even
     * when no player has that code.
     */
    private static int changeMastery(class_2168 source, int code, String job, boolean add) {
        // The job is normalized first, so the check, the stored value and the displayed name all
        // use the same form.
        String normalizedJob = JobType.normalize(job);
        if (!JobType.isValid(normalizedJob)) {
            reply(source, RpText.error("Métier invalide."));
            return 0;
        }

        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        // The add or remove result is not checked here. Saving, the replies and the staff log
        // follow in both cases.
        if (add) {
            profile.addMasteredJob(normalizedJob);
        } else {
            profile.removeMasteredJob(normalizedJob);
        }

        RpDataManager.save(target);
        String rpName = profile.getDisplayName(target.method_5477().getString());
        String jobName = JobType.visibleName(normalizedJob);
        reply(source, RpText.success((add ? "Métier maîtrisé ajouté" : "Métier maîtrisé retiré") + " pour " + rpName + " : " + jobName + "."));
        target.method_7353(RpText.info((add ? "Métier maîtrisé : " : "Métier retiré de vos maîtrises : ") + jobName), false);
        staffLog(source, (add ? "maitrise add " : "maitrise remove ") + rpName + " -> " + jobName);
        return 1;
    }

    private static int showEarnedTitles(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        List<String> titles = ProgressionManager.earnedTitles(source.method_9211(), player.method_5667(), profile);
        player.method_7353(RpText.header("Titres gagnés"), false);
        player.method_7353(RpText.field("Titres", ProgressionManager.compactList(titles, "Aucun titre pour l'instant")), false);
        return 1;
    }

    /**
     * Registered under whatever name is passed in, so the same tree can serve more than one
     * command name. The value is limited to -100..100 by the argument type.
     */
    private static void registerSetReputation(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("valeur", IntegerArgumentType.integer(-100, 100))
                                .executes(context -> setReputation(context.getSource(), IntegerArgumentType.getInteger(context, "code"), IntegerArgumentType.getInteger(context, "valeur"))))));
    }

    /**
     * Looks the player up directly instead of through findOnlineByCode. This method writes its own
     * "no player" error.
     */
    private static int setReputation(class_2168 source, int code, int value) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.setReputation(value);
        RpDataManager.save(target);
        // Owned guild cards are synced after the save, so they show the new reputation and title.
        GuildCardItem.syncOwnedCards(target, profile);
        // Reads the reputation back from the profile instead of echoing the argument. Staff and
        // the player see what was stored.
        String reputation = profile.getReputation() + " (" + profile.getReputationTitle() + ")";
        reply(source, RpText.success("Réputation définie : " + reputation + " pour " + profile.getDisplayName(target.method_5477().getString()) + "."));
        target.method_7353(RpText.info("Votre réputation est maintenant : " + reputation), false);
        staffLog(source, "setreputation " + profile.getDisplayName(target.method_5477().getString()) + " -> " + reputation);
        return 1;
    }

    /**
     * The title is trimmed before validation, so surrounding spaces neither count toward the
     * length limit nor get stored.
     */
    private static int setTitle(class_2168 source, int code, String title) {
        String cleanTitle = title.trim();
        if (!RpValidation.isValidTitle(cleanTitle)) {
            reply(source, RpText.error("Titre invalide ou trop long."));
            return 0;
        }

        // The title is checked before the player lookup. An invalid title is reported even if the
        // code matches nobody.
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.setRpTitle(cleanTitle);
        RpDataManager.save(target);
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        reply(source, RpText.success("Titre défini pour " + name + " : " + profile.getRpTitle()));
        target.method_7353(RpText.info("Votre titre est maintenant : " + profile.getRpTitle()), false);
        staffLog(source, "settitre " + name + " -> " + profile.getRpTitle());
        return 1;
    }

    /**
     * Removes the RP title. The progression view then shows "Aucun" for it, because a blank title
     * is displayed that way.
     */
    private static int clearTitle(class_2168 source, int code) {
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.clearRpTitle();
        RpDataManager.save(target);
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        reply(source, RpText.success("Titre retiré pour " + name + "."));
        target.method_7353(RpText.info("Votre titre a été retiré."), false);
        staffLog(source, "cleartitre " + name);
        return 1;
    }

    /**
     * isStaff on the root gates the whole tree, including the bare command and list. Zone ids
     * start at 1, and the dungeon count is limited to 0..999.
     */
    private static void registerAccessZones(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> command = class_2170.method_9247("quartier")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> listAccessZones(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> listAccessZones(context.getSource())))
                .then(class_2170.method_9247("create")
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .then(class_2170.method_9244("reputation", IntegerArgumentType.integer(-100, 100))
                                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                .executes(context -> createAccessZone(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "rang"),
                                                        IntegerArgumentType.getInteger(context, "reputation"),
                                                        StringArgumentType.getString(context, "nom")))))))
                .then(class_2170.method_9247("mode")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("mode", StringArgumentType.word())
                                        .suggests(ACCESS_ZONE_MODE_SUGGESTIONS)
                                        .executes(context -> setAccessZoneMode(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "mode"))))))
                .then(class_2170.method_9247("requirement")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("permis")
                                        .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                                .suggests(PERMIT_SUGGESTIONS)
                                                .executes(context -> setAccessZonePermit(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        StringArgumentType.getString(context, "permis")))))
                                .then(class_2170.method_9247("maitrise")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(JOB_SUGGESTIONS)
                                                .executes(context -> setAccessZoneMastery(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        StringArgumentType.getString(context, "job")))))
                                .then(class_2170.method_9247("donjons")
                                        .then(class_2170.method_9244("nombre", IntegerArgumentType.integer(0, 999))
                                                .executes(context -> setAccessZoneDungeons(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "nombre")))))
                                .then(class_2170.method_9247("casier")
                                        .then(class_2170.method_9244("vierge", BoolArgumentType.bool())
                                                .executes(context -> setAccessZoneCriminalBlock(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        BoolArgumentType.getBool(context, "vierge")))))
                                .then(class_2170.method_9247("faction")
                                        .then(class_2170.method_9244("guilde", ManagementNumberArgumentType.numberOrNone())
                                                .suggests(FACTION_ID_SUGGESTIONS)
                                                .then(class_2170.method_9244("mode", StringArgumentType.word())
                                                        .suggests(ACCESS_FACTION_REQUIREMENT_SUGGESTIONS)
                                                        .executes(context -> setAccessZoneFaction(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                FactionManager.resolveManagementReference(
                                                                        context.getSource().method_9211(),
                                                                        IntegerArgumentType.getInteger(context, "guilde")),
                                                                StringArgumentType.getString(context, "mode"))))))))
                .then(class_2170.method_9247("delete")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .executes(context -> deleteAccessZone(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "id")))));
        // Registered once with every subcommand already attached.
        dispatcher.register(command);
    }

}
