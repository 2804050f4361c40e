package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public final class RpCommands {
    /**
     * Suggests only jobs a guild NPC can assign. This list feeds the reconversion argument and
     * matches the check in reconvertJob.
     */
    private static final SuggestionProvider<class_2168> GUILD_ASSIGNABLE_JOB_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(JobType.IDS.stream()
            .filter(JobType::isAssignableByGuildNpc)
            .toList(), builder);

    /**
     * Suggests only combat jobs, the ones with a skill tree. It feeds every per-job skill command.
     * These are only suggestions, and each handler still checks the typed value.
     */
    private static final SuggestionProvider<class_2168> SKILL_JOB_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(JobType.IDS.stream()
            .filter(JobType::isCombatJob)
            .toList(), builder);

    private static final SuggestionProvider<class_2168> JOB_MILESTONE_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(RpCommands.JOB_MILESTONES, builder);

    /**
     * Registers the staff-only progression commands. The argument bounds are part of the contract:
     * experience is 1 to 100 000, skill points 1 to 1000, and mastery 1 to 20. "reset" with only a
     * player or code resets every tree, while adding a job resets only that tree.
     */
    private static void registerCompetencesAdmin(CommandDispatcher<class_2168> dispatcher) {
            dispatcher.register(class_2170.method_9247("competencesadmin")
                        .requires(RenrenixPermissions::isStaff)
                            .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .executes(context -> inspectJobProgression(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code")))))
                            .then(class_2170.method_9247("xp")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 100_000))
                                        .executes(context -> grantJobExperience(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur_ou_code"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                            .then(class_2170.method_9247("palier")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("palier", StringArgumentType.word())
                                        .suggests(JOB_MILESTONE_SUGGESTIONS)
                                        .executes(context -> completeJobMilestone(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur_ou_code"),
                                                StringArgumentType.getString(context, "palier"))))))
                            .then(class_2170.method_9247("reset")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .executes(context -> resetAllJobTrees(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code")))
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(SKILL_JOB_SUGGESTIONS)
                                        .executes(context -> resetJobTree(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"))))))
                        .then(class_2170.method_9247("points")
                            .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                    .suggests(SKILL_JOB_SUGGESTIONS)
                                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 1000))
                                        .executes(context -> grantJobSkillPoints(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"),
                                            IntegerArgumentType.getInteger(context, "montant")))))))
                        .then(class_2170.method_9247("maitrise")
                            .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                    .suggests(SKILL_JOB_SUGGESTIONS)
                                    .then(class_2170.method_9244("niveau", IntegerArgumentType.integer(1, 20))
                                        .executes(context -> setJobMastery(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"),
                                            IntegerArgumentType.getInteger(context, "niveau")))))))
                            .then(class_2170.method_9247("toutdebloquer")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(SKILL_JOB_SUGGESTIONS)
                                        .executes(context -> unlockAllJobSkills(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"))))))
                            .then(class_2170.method_9247("reconversion")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(GUILD_ASSIGNABLE_JOB_SUGGESTIONS)
                        .executes(context -> reconvertJob(
                            context.getSource(),
                            StringArgumentType.getString(context, "joueur_ou_code"),
                            StringArgumentType.getString(context, "job")))))))
                    ;
    }

    /**
     * Skills are suggested from the command sender's own current job, not from a target player.
     */
    private static CompletableFuture<Suggestions> suggestCurrentJobSkills(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_44023();
        RpProfile profile = RpDataManager.get(player);
        return class_2172.method_9265(
                JobSkillManager.skillsForJob(JobSkillManager.currentJob(profile)).stream()
                        .map(JobSkillManager.SkillDefinition::id)
                        .toList(),
                builder);
    }
    /**
     * The profile is saved every time the tree is opened, unlike the unlock and equip handlers,
     * which save only on a change.
     */
    private static int showCompetences(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        // ensureProfile runs before the tree packet is sent, so the client receives an initialised
        // profile.
        JobSkillManager.ensureProfile(player, profile);
        RenrenixPackets.openSkillTree(player);
        RpDataManager.save(player);
        return 1;
    }
    private static int unlockCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        // The profile is saved, and 1 returned, only when unlock reports a change. A refused or
        // repeated unlock writes nothing.
        boolean changed = JobSkillManager.unlock(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }
    private static int equipCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        boolean changed = JobSkillManager.equip(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }

    private static int unequipCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        boolean changed = JobSkillManager.unequip(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }

    private static int useCompetence(class_2168 source, int slot) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        // Skill use returns 1 or 0 from useActive, and this handler does not save the profile.
        return JobSkillManager.useActive(player, profile, slot) ? 1 : 0;
    }

    private static int useDodgeCompetence(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        return JobSkillManager.useDodge(player, profile) ? 1 : 0;
    }

    private static int useUltimateCompetence(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        return JobSkillManager.useUltimate(player, profile) ? 1 : 0;
    }

    /**
     * This is read-only inspection of the target's current job. The profile checks reply to the
     * staff source rather than to the target.
     */
    private static int inspectJobProgression(class_2168 source, String playerOrCode) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        String job = JobSkillManager.currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);

        reply(source, RpText.header("Progression de " + profile.getDisplayName(target.method_5477().getString())));
        reply(source, RpText.field("Code", profile.getFormattedCode()));
        reply(source, RpText.field("Rôle de Guilde", JobType.staffName(profile.getJob())));
        reply(source, RpText.field("Métier", JobType.staffName(job)));
        reply(source, RpText.field("Rang", profile.getGuildRank()));
        reply(source, RpText.field("Plaquette", profile.hasGuildCard() ? "Créée" : "Absente"));
        reply(source, RpText.field("Maîtrise", progress.getMasteryLevel() + "/20"));
        // Shown as current experience over the amount needed for the next level at the current
        // mastery.
        reply(source, RpText.field("Expérience", progress.getExperience() + "/"
            + JobSkillManager.experienceForNextLevel(target.method_5682(), progress.getMasteryLevel())));
        reply(source, RpText.field("Points",
            progress.getAvailablePoints() + " disponible(s), " + progress.getSpentPoints() + " dépensé(s)"));
        reply(source, RpText.field("Paliers", compactSkillList(progress.getCompletedMilestones())));
        reply(source, RpText.field("Actives", compactSkillList(progress.getEquippedActiveSkills())));
        reply(source, RpText.field("Passives", compactSkillList(progress.getEquippedPassiveSkills())));
        // A blank id means no dodge is equipped. The same rule applies to the ultimate below.
        reply(source, RpText.field("Esquive",
            progress.getEquippedDodge().isBlank() ? "Aucune" : progress.getEquippedDodge()));
        reply(source, RpText.field("Ultime",
            progress.getEquippedUltimate().isBlank() ? "Aucun" : progress.getEquippedUltimate()));
        return 1;
    }

    private static int grantJobExperience(class_2168 source, String playerOrCode, int amount) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }

        JobSkillManager.ensureProfile(target, profile);
        // grantExperience reports how much was actually awarded. The replies, the log and the
        // return value all use that figure rather than the requested amount. For example, if 500
        // is requested and 300 is awarded, every message says 300.
        int awarded = JobSkillManager.grantExperience(target, profile, amount);
        // Zero or a negative result means nothing was awarded, so nothing is saved or logged.
        if (awarded <= 0) {
            reply(source, RpText.error("Aucune expérience n'a pu être attribuée."));
            return 0;
        }

        // The profile is saved before the player and staff are told, so the announced experience
        // is already persisted.
        RpDataManager.save(target);
        reply(source, RpText.success(awarded + " point(s) d'expérience attribué(s) au code "
            + profile.getFormattedCode() + "."));
        target.method_7353(RpText.info("Vous avez reçu " + awarded + " point(s) d'expérience de métier."), false);
        staffLog(source, "progression_xp code=" + profile.getFormattedCode()
                + " job=" + JobSkillManager.currentJob(profile) + " montant=" + awarded);
        return awarded;
    }

    private static int completeJobMilestone(
            class_2168 source,
            String playerOrCode,
            String milestone) {
        // A command player is required because completeMilestone takes the actor as well as the
        // target. When commandPlayer gives null, the handler stops before the target is looked up.
        class_3222 actor = commandPlayer(source);
        if (actor == null) {
            return 0;
        }
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        if (!JobSkillManager.completeMilestone(actor, target, profile, milestone)) {
            return 0;
        }
        staffLog(source, "progression_palier code=" + profile.getFormattedCode()
                + " job=" + JobSkillManager.currentJob(profile)
                + " palier=" + milestone);
        return 1;
    }

    private static int resetAllJobTrees(class_2168 source, String playerOrCode) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        int reset = JobSkillManager.resetAllTrees(target, profile);
        // A negative count is the save-failure signal and is reported as a cancelled reset. Zero
        // is a success in which no tree was reset.
        if (reset < 0) {
            reply(source, RpText.error("Réinitialisation annulée : le dossier n'a pas pu être sauvegardé."));
            return 0;
        }
        reply(source, RpText.success(reset + " arbre(s) réinitialisé(s) pour le code " + profile.getFormattedCode() + "."));
        staffLog(source, "progression_reset_all code=" + profile.getFormattedCode() + " arbres=" + reset);
        return 1;
    }

    private static int resetJobTree(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        // The check short-circuits, so resetTree never runs for a profile that fails
        // requireCreated. A false from either check gives the same error reply.
        if (!requireCreated(source, profile)
                || !JobSkillManager.resetTree(target, profile, requestedJob)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        // The normalized id, not the typed text, goes into the reply and the staff log. That way
        // both show the same canonical job.
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success("Arbre " + JobType.staffName(job)
                + " réinitialisé pour le code " + profile.getFormattedCode() + "."));
        staffLog(source, "progression_reset code=" + profile.getFormattedCode()
                + " job=" + job);
        return 1;
    }

    private static int grantJobSkillPoints(
            class_2168 source,
            String playerOrCode,
            String requestedJob,
            int amount) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)
                || JobSkillManager.grantSkillPoints(target, profile, requestedJob, amount) <= 0) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success(amount + " point(s) de compétence ajouté(s) au code "
                + profile.getFormattedCode() + " pour " + JobType.staffName(job) + "."));
        staffLog(source, "progression_points code=" + profile.getFormattedCode()
                + " job=" + job + " montant=" + amount);
        return amount;
    }

    private static int setJobMastery(
            class_2168 source,
            String playerOrCode,
            String requestedJob,
            int level) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)
                || !JobSkillManager.setMastery(target, profile, requestedJob, level)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success("Maîtrise " + level + " définie pour le code "
                + profile.getFormattedCode() + " en " + JobType.staffName(job) + "."));
        staffLog(source, "progression_maitrise code=" + profile.getFormattedCode()
                + " job=" + job + " niveau=" + level);
        // On success the command returns the level itself, which is between 1 and 20 by the
        // argument bounds.
        return level;
    }

    private static int unlockAllJobSkills(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        int unlocked = JobSkillManager.unlockAll(target, profile, requestedJob);
        String job = JobType.normalize(requestedJob);
        // The job is checked by its normalized form, and it must be both a valid job and a combat
        // job. Only combat jobs have a skill tree here.
        if (!JobType.isValid(job) || !JobType.isCombatJob(job)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        reply(source, RpText.success("Arbre " + JobType.staffName(job)
                + " entièrement débloqué pour le code " + profile.getFormattedCode()
                + " (" + unlocked + " nouveau(x) talent(s))."));
        staffLog(source, "progression_unlock_all code=" + profile.getFormattedCode()
                + " job=" + job + " talents=" + unlocked);
        // A successful run returns at least 1 even when every talent was already unlocked and
        // unlocked is 0. A return of 0 therefore only means the job was rejected or the profile
        // check failed.
        return Math.max(1, unlocked);
    }

    private static int reconvertJob(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        // The raw argument is checked before the target is looked up. A job that guild NPCs cannot
        // assign is refused without touching any profile. Only after that check is the value
        // normalized for comparison and storage.
        if (!JobType.isValid(requestedJob) || !JobType.isAssignableByGuildNpc(requestedJob)) {
            reply(source, RpText.error("Ce métier n'est pas disponible pour une reconversion normale."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        String previousJob = JobSkillManager.currentJob(profile);
        // The comparison uses the normalized id, so a differently typed form of the current job is
        // still refused. This happens before reconvert changes any state.
        if (previousJob.equals(job)) {
            reply(source, RpText.error("Cette personne exerce déjà ce métier."));
            return 0;
        }
        if (!JobSkillManager.reconvert(target, profile, job)) {
            reply(source, RpText.error("La reconversion n'a pas pu être appliquée."));
            return 0;
        }
        // previousJob was read before reconvert, so the loadout change goes from the old job to
        // the new one. It runs only after reconvert returns true, so a refused reconversion leaves
        // the equipment and cards as they were.
        transitionJobLoadout(target, previousJob, job);
        // The owned guild cards are re-synced after the job change so they carry the new job.
        GuildCardItem.syncOwnedCards(target, profile);
        reply(source, RpText.success("Reconversion du code " + profile.getFormattedCode()
                + " vers " + JobType.staffName(job) + "."));
        target.method_7353(RpText.success("Votre nouveau métier est " + JobType.staffName(job) + "."), false);
        staffLog(source, "progression_reconversion code=" + profile.getFormattedCode()
                + " ancien=" + previousJob + " nouveau=" + job);
        return 1;
    }

    /**
     * Both a null list and an empty list display as "Aucun".
     */
    private static String compactSkillList(List<String> values) {
        return values == null || values.isEmpty() ? "Aucun" : String.join(", ", values);
    }

}
