package fr.renrenix.rp.jobs;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.mastery.GatheringOriginLedger;
import fr.renrenix.rp.jobs.mastery.JobMasteryAntiFarmPolicy;
import fr.renrenix.rp.jobs.mastery.JobMasteryProgressionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanProgressionPolicy;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.jobs.tree.SkillTreePolicy;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Centralized progression, persistence, and gameplay bridge for class mastery trees.
 */
public final class JobSkillManager {

    public record SkillDefinition(
            String id,
            String job,
            SkillKind kind,
            String branch,
            String name,
            String description,
            int requiredMastery,
            int cost,
            int cooldownSeconds,
            int resourceCost,
            List<String> prerequisites) {
    }

    /**
     * This maps player UUID to the time in ms when a pending save is due. In tick, an entry is
     * removed only after a successful save.
     */
    private static final Map<UUID, Long> MASTERY_SAVE_DUE = new LinkedHashMap<>();

    public static void awardCombatExperience(class_3222 player, class_1309 defeated) {
        // Only kills of class_1588 or class_3222 entities count, and a player killing itself earns
        // nothing.
        if (player == null || defeated == null || player == defeated || !(defeated instanceof class_1588 || defeated instanceof class_3222)) return;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        int base = switch (job) {
            case "chevalier", "paladin", "cuirasse", "samurai", "archer" -> 8;
            case "traqueur", "bandit", "tueuraventurier", "mage", "chaman" -> 7;
            case "civil" -> 3;
            default -> 0;
        };
        if (base <= 0) return;
        // The bonus is the value from method_6063 divided by 8, rounded and clamped to 0..12. For
        // example, 20 gives 2.5, which rounds to 3, and 100 gives 12.5, which rounds to 13 and is
        // capped at 12.
        int hpBonus = Math.min(12, Math.max(0, Math.round(defeated.method_6063() / 8.0f)));
        String entityId = class_7923.field_41177.method_10221(defeated.method_5864()).toString();
        // The source key lets anti-farm tell repeats apart. Players are keyed by UUID, other
        // entities by type and 64-block cell. floorDiv keeps negatives in their own cell, so
        // x=130, z=-1 becomes cell 2_-1, not 2_0.
        String source = defeated instanceof class_3222 target
                ? "joueur_" + target.method_5667()
                : entityId + "_" + Math.floorDiv(defeated.method_31477(), 64) + "_" + Math.floorDiv(defeated.method_31479(), 64);
        awardExperience(player, profile, base + hpBonus, "combat", source);
    }

    public static void awardGatheringExperience(class_3222 player, class_2680 state, class_2338 pos) {
        if (player == null || state == null || pos == null) return;
        boolean natural = GatheringOriginLedger.mayRewardBreak(player.method_51469(), pos, state);
        if (player.method_7337() || !natural) return;
        RpProfile profile = RpDataManager.get(player);
        String job = currentJob(profile);
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        // Matching is by substring on the block path only, ignoring the namespace. Any block whose
        // path contains "leaves" counts as a plant, and raw blocks count as ore.
        boolean ore = path.contains("_ore") || path.contains("raw_");
        boolean crop = path.contains("crop") || path.contains("wheat") || path.contains("carrot") || path.contains("potato") || path.contains("beetroot") || path.contains("wart");
        boolean plant = crop || path.contains("flower") || path.contains("mushroom") || path.contains("herb") || path.contains("fern") || path.contains("leaves");
        boolean wood = path.contains("_log") || path.contains("_stem") || path.contains("_wood");
        int base = switch (job) {
            case "forgeron" -> ore ? 5 : 0;
            case "cuirasse" -> ore ? 3 : 0;
            case "tavernier" -> crop ? 5 : 0;
            case "alchimiste" -> plant || ore ? 5 : 0;
            case "chaman" -> plant || wood ? 5 : 0;
            case "civil" -> crop || wood || ore ? 3 : 0;
            default -> 0;
        };
        if (base <= 0) return;
        // Gathering sources use 32-block cells. For example, x=-5 falls in cell -1.
        String source = id + "_" + Math.floorDiv(pos.method_10263(),32) + "_" + Math.floorDiv(pos.method_10260(),32);
        awardExperience(player, profile, base, "recolte", source);
    }

    public static boolean completeMilestone(class_3222 actor, class_3222 target, RpProfile profile, String milestone) {
        String clean = normalizeMilestone(milestone);
        int required = milestoneRequiredLevel(clean);
        if (required < 0) { actor.method_7353(RpText.error("Palier inconnu."), false); return false; }
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(currentJob(profile));
        if (progress.getMasteryLevel() < required) { actor.method_7353(RpText.error("Le joueur doit atteindre la maîtrise " + required + "."), false); return false; }
        if (!progress.completeMilestone(clean)) { actor.method_7353(RpText.error("Ce palier est déjà validé."), false); return false; }
        // On a failed save the milestone just added is removed again, using the same
        // case-insensitive match, so memory matches what is stored.
        if (!RpDataManager.save(target)) { progress.getCompletedMilestones().removeIf(value -> value.equalsIgnoreCase(clean)); actor.method_7353(RpText.error("Validation annulée : sauvegarde du dossier impossible."), false); return false; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL, "Palier validé : " + milestoneLabel(clean) + ".");
        actor.method_7353(RpText.success("Palier validé pour " + target.method_7334().getName() + "."), false);
        return true;
    }

    /** Réinitialise uniquement l'arbre actuellement utilisé. */
    public static boolean resetTree(class_3222 target, RpProfile profile) {
        return resetTree(target, profile, currentJob(profile));
    }

    /**
     * Resets the selected combat tree, restoring the previous state if the save fails.
     */
    public static boolean resetTree(class_3222 target, RpProfile profile, String requestedJob) {
        String job = requestedCombatJob(requestedJob);
        if (job.isBlank()) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.resetTree();
        // Every admin mutation follows the same order: snapshot, change, save, then restore on
        // failure. Runtime state and messages are only touched after a successful save.
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return false; }
        // Combat runtime is cleared only when the reset tree belongs to the job currently in use.
        if (job.equals(currentJob(profile))) JobCombatRuntime.clear(target);
        target.method_7353(RpText.info("Votre arbre de compétences " + JobType.staffName(job) + " a été réinitialisé."), false);
        return true;
    }

    /** Remet à zéro tous les arbres de combat. */
    public static int resetAllTrees(class_3222 target, RpProfile profile) {
        int reset = 0;
        Map<String, RpProfile.JobSkillProgress> snapshots = new HashMap<>();
        for (String job : JobType.IDS) {
            if (!JobType.isCombatJob(job)) continue;
            RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
            snapshots.put(job, progress.copy());
            progress.resetTree();
            reset++;
        }
        // On failure every combat tree is restored and -1 is returned. Otherwise the count of
        // combat trees reset is returned, including trees that were already empty.
        if (!RpDataManager.save(target)) { snapshots.forEach((job, snapshot) -> profile.getJobSkillProgress(job).restoreFrom(snapshot)); return -1; }
        JobCombatRuntime.clear(target);
        target.method_7353(RpText.info("Tous vos arbres de compétences ont été réinitialisés."), false);
        return reset;
    }

    /** Ajoute des points administratifs à l'arbre sélectionné et persiste le résultat. */
    public static int grantSkillPoints(class_3222 target, RpProfile profile, String requestedJob, int amount) {
        String job = requestedCombatJob(requestedJob);
        // Zero or negative amounts are rejected, and -1 is the failure value. On success the
        // remaining available points are returned.
        if (job.isBlank() || amount <= 0) return -1;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.addBonusPoints(amount);
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return -1; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL,
                amount + " point(s) de compétence attribué(s) à l'arbre " + JobType.staffName(job) + ".");
        return progress.getAvailablePoints();
    }

    /** Définit directement la maîtrise d'une classe de combat. */
    public static boolean setMastery(class_3222 target, RpProfile profile, String requestedJob, int level) {
        String job = requestedCombatJob(requestedJob);
        // Mastery is accepted only in the range 1..20.
        if (job.isBlank() || level < 1 || level > 20) return false;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.setMasteryLevel(level);
        // The loadout is pruned before saving, so the lowered mastery and the pruned loadout are
        // stored together. Unlocks are kept.
        boolean loadoutPruned = removeMasteryIneligibleLoadout(job, progress);
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return false; }
        if (loadoutPruned) {
            JobCombatRuntime.clear(target);
            target.method_7353(RpText.info("Les compétences au-dessus de cette maîtrise ont été déséquipées, sans perdre leurs déblocages."), false);
        }
        String masteryMessage = "Votre maîtrise " + JobType.staffName(job) + " est désormais de niveau " + level + ".";
        // The snapshot still holds the previous level, so the LEVEL notice is sent only when
        // mastery actually rises.
        if (level > snapshot.getMasteryLevel()) GameplayFeedback.send(target, GameplayNotice.Kind.LEVEL, masteryMessage);
        else target.method_7353(RpText.success(masteryMessage), false);
        return true;
    }

    /**
     * Porte la maîtrise de l'arbre choisi à 20 puis achète tous les rangs que la politique de
     * l'arbre autorise ; les exclusions incompatibles restent respectées.
     */
    public static int unlockAll(class_3222 target, RpProfile profile, String requestedJob) {
        String job = requestedCombatJob(requestedJob);
        if (job.isBlank()) return -1;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        progress.setMasteryLevel(20);
        int unlocked = 0;
        var treeOptional = MasteryTrees.forJob(job);
        if (treeOptional.isPresent()) {
            SkillTreeDefinition tree = treeOptional.get();
            if ("tavernier".equals(job)) synchronizeTavernRecipeKnowledge(target, profile);
            progress.migrateMasteryTree();
            // Repeat passes over the nodes until no further rank can be bought.
            for (boolean changed = true; changed; ) {
                changed = false;
                for (var node : tree.nodes()) {
                    SkillTreePolicy.Purchase preview = SkillTreePolicy.preview(
                            tree, node.id(), progress.getMasteryTree().ranks(), 20, Integer.MAX_VALUE);
                    if (preview.allowed() && progress.acquireSkillRank(node.id(), preview.nextRank(), 0)) {
                        unlocked++; changed = true;
                    }
                }
            }
        } else {
            // Jobs without a mastery tree unlock every skill of their catalogue.
            for (SkillDefinition skill : skillsForJob(job)) {
                if (progress.unlockSkillAdmin(skill.id())) unlocked++;
            }
        }
        if (!RpDataManager.save(target)) { progress.restoreFrom(snapshot); return -1; }
        GameplayFeedback.send(target, GameplayNotice.Kind.SKILL,
                "L'arbre " + JobType.staffName(job) + " est préparé pour les tests ; les spécialisations incompatibles restent exclusives.");
        return unlocked;
    }

    public static boolean reconvert(class_3222 target, RpProfile profile, String newJob) {
        if (!JobType.isValid(newJob)) return false;
        String clean = JobType.normalize(newJob);
        if (!JobType.isCombatJob(clean)) return false;
        String oldJob = currentJob(profile);
        String oldVisibleJob = profile.getJob();
        String oldCombatJob = profile.getCombatJob();
        RpProfile.JobSkillProgress oldProgress = profile.getJobSkillProgress(oldJob);
        RpProfile.JobSkillProgress newProgress = profile.getJobSkillProgress(clean);
        RpProfile.JobSkillProgress oldSnapshot = oldProgress.copy();
        // When old and new jobs share one progress object, oldSnapshot already restores it. No
        // second snapshot is taken, so it is not restored twice.
        RpProfile.JobSkillProgress newSnapshot = newProgress == oldProgress ? null : newProgress.copy();
        oldProgress.clearLoadout(); profile.setCombatJob(clean);
        // The visible job follows the combat change only when it was itself a combat job. A
        // non-combat visible job is kept.
        if (JobType.isCombatJob(profile.getJob())) profile.setJob(clean);
        newProgress.clearLoadout();
        // La ressource est propre à chaque classe : seul le Mage y commence à zéro.
        newProgress.setResource("mage".equals(clean) ? 0
                : Math.min(newProgress.getResource(), resourceMaximum(target, clean, newProgress)));
        newProgress.setLastResourceUpdate(System.currentTimeMillis());
        if (!RpDataManager.save(target)) {
            // Rollback restores the profile fields and both progress objects, so a failed save
            // leaves the reconversion fully undone.
            profile.setCombatJob(oldCombatJob);
            profile.setJob(oldVisibleJob);
            oldProgress.restoreFrom(oldSnapshot);
            if (newSnapshot != null) newProgress.restoreFrom(newSnapshot);
            return false;
        }
        JobCombatRuntime.clear(target);
        // This uses oldJob, captured before setCombatJob, so the passive of the class being left
        // is removed.
        if ("cuirasse".equals(oldJob)) CuirasseWeightHabitPassive.remove(target);
        return true;
    }

    public static int experienceForNextLevel(int mastery) {
        // This overload uses default mastery settings, not the server's configuration.
        return new JobMasteryProgressionPolicy(new RenrenixConfig.JobMasterySettings()).experienceForNextLevel(mastery);
    }

    /** Experience needed to move from {@code mastery} to the following level. */
    public static int experienceForNextLevel(MinecraftServer server, int mastery) {
        return progressionPolicy(server).experienceForNextLevel(mastery);
    }

    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        JobMasteryProgressionPolicy progressionPolicy = progressionPolicy(server);
        JobMasteryAntiFarmPolicy antiFarmPolicy = antiFarmPolicy(server);
        // Drop runtime anti-farm memories older than the configured repeat window.
        pruneRuntimeMemories(server, now, antiFarmPolicy.repeatWindowMillis());
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            String job = currentJob(profile);
            RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
            // Chaman basics are initialised only when no mastery tree exists for the job. A save
            // is scheduled only when initialisation changed something.
            if ("chaman".equals(job) && MasteryTrees.forJob(job).isEmpty() && ShamanProgressionPolicy.initializeBasics(progress)) {
                scheduleMasterySave(player, true);
            }
            // The point entitlement is recomputed every tick from the cumulative points at the
            // current mastery level.
            progress.synchronizeSkillPointEntitlement(progressionPolicy.cumulativeSkillPointsAt(progress.getMasteryLevel()));
            long last = progress.getLastResourceUpdate();
            if ("mage".equals(job)) {
                // Le Mage n'a aucune ressource naturelle.
                progress.setResource(0);
                progress.setLastResourceUpdate(now);
            } else if ("chaman".equals(job)) {
                // Chaman resources do not regenerate here; they are only clamped to the maximum.
                progress.setResource(Math.min(resourceMaximum(player, job, progress), progress.getResource()));
                progress.setLastResourceUpdate(now);
            } else {
                int maximum = resourceMaximum(player, job, progress); progress.setResource(Math.min(maximum, progress.getResource()));
                // A non-positive timestamp means the clock was never started. It is started here
                // without granting any regeneration.
                if (last <= 0L) { progress.setLastResourceUpdate(now); progress.setResource(Math.min(maximum, progress.getResource())); }
                else {
                    // Elapsed time is capped at 30 s, so a long absence never refills more than 30
                    // seconds' worth. The timestamp only advances once at least one whole second
                    // has passed, so sub-second remainders build up instead of being dropped each
                    // tick.
                    long seconds = Math.min(30L, Math.max(0L, (now - last) / 1000L));
                    if (seconds > 0) {
                        int regen = resourceRegeneration(player, job, progress) * (int) seconds;
                        progress.setResource(Math.min(maximum, progress.getResource() + regen));
                        progress.setLastResourceUpdate(now);
                    }
                }
            }
            // Cooldown entries are dropped when null or more than 60 s past their stored time.
            progress.getCooldowns().entrySet().removeIf(e -> e.getValue() == null || e.getValue() + 60_000L < now);
            applyEquippedPassives(player, profile, progress);
            // Pending mastery saves are written once due; a failed save is retried 15 seconds later.
            Long dueAt = MASTERY_SAVE_DUE.get(player.method_5667());
            if (dueAt != null && now >= dueAt) {
                // A failed save keeps the entry and pushes it 15 s later, so saving is retried
                // until it succeeds.
                if (RpDataManager.save(player)) MASTERY_SAVE_DUE.remove(player.method_5667());
                else MASTERY_SAVE_DUE.put(player.method_5667(), now + 15_000L);
            }
        }
    }

}
