package fr.renrenix.rp.jobs;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.mastery.JobMasteryActionEvidence;
import fr.renrenix.rp.jobs.mastery.JobMasteryAntiFarmPolicy;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Runtime manager for the player's current mastery tree. */
public final class JobSkillManager {
    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }

    /**
     * requiredMastery and prerequisites are checked on unlock. requiredMastery is checked again on
     * every equip.
     */
    public record SkillDefinition(String id, String job, SkillKind kind, String branch, String name,
                                  String description, int requiredMastery, int cost, int cooldownSeconds,
                                  int resourceCost, List<String> prerequisites) {
    }

    /**
     * Pending XP award: the progress snapshot taken before it and the anti-farm
     * preview. Finalized once, either by a rollback or by a commit.
     */
    public static final class ExperienceTransaction {
        private final UUID playerId;
        private final String job;
        private final String activityKey;
        private final AntiFarmPreview antiFarm;
        private final RpProfile.JobSkillProgress progressBefore;
        private final int awarded;
        private boolean finalized;

        private ExperienceTransaction(
                UUID playerId,
                String job,
                String activityKey,
                AntiFarmPreview antiFarm,
                RpProfile.JobSkillProgress progressBefore,
                int awarded
        ) {
            this.playerId = playerId;
            this.job = job;
            this.activityKey = activityKey;
            this.antiFarm = antiFarm;
            this.progressBefore = progressBefore;
            this.awarded = awarded;
        }

        public int awarded() { return awarded; }
    }

    /**
     * Anti-farm result computed at begin and applied only on commit: activity, allowed amount and
     * retention.
     */
    private record AntiFarmPreview(Activity activity, int amount, long retentionMillis) {
    }

    public static void showSummary(class_3222 player, RpProfile profile) {
        ensureProfile(player, profile);
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        player.method_7353(RpText.header("Compétences : " + JobType.staffName(job)), false);
        player.method_7353(RpText.field("Maîtrise", progress.getMasteryLevel() + "/20"), false);
        player.method_7353(RpText.field("Expérience", progress.getExperience() + "/" + experienceForNextLevel(player.method_5682(), progress.getMasteryLevel())), false);
        player.method_7353(RpText.field("Points", progress.getAvailablePoints() + " disponible(s) sur " + progress.getEarnedPoints()), false);
        player.method_7353(RpText.field(resourceName(job), resourceValue(player, job, progress) + "/" + resourceMaximum(player, job, progress)), false);
        player.method_7353(RpText.field("Actives", compact(progress.getEquippedActiveSkills(), "Aucune")), false);
        player.method_7353(RpText.field("Passives", compact(progress.getEquippedPassiveSkills(), "Aucune")), false);
        player.method_7353(RpText.field("Esquive", progress.getEquippedDodge().isBlank() ? "Aucune" : progress.getEquippedDodge()), false);
        player.method_7353(RpText.field("Ultime", progress.getEquippedUltimate().isBlank() ? "Aucun" : progress.getEquippedUltimate()), false);
        for (SkillDefinition definition : skillsForJob(job)) {
            class_124 color = progress.hasSkill(definition.id()) ? class_124.field_1060 : class_124.field_1065;
            String prerequisite = definition.prerequisites().isEmpty()
                    ? "" : " | Prérequis : " + String.join(", ", definition.prerequisites());
            player.method_7353(RpText.readable(definition.id() + " | " + definition.name() + " | "
                    + label(definition.kind()) + " | " + definition.branch() + " | Maîtrise "
                    + definition.requiredMastery() + " | " + definition.cost() + " point(s)" + prerequisite)
                    .method_27692(color), false);
        }
    }

    public static boolean unlock(class_3222 player, RpProfile profile, String id) {
        ensureProfile(player, profile);
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        // Jobs with a mastery tree go through rank acquisition. The checks below apply only to
        // jobs without one.
        SkillTreeDefinition tree = MasteryTrees.forJob(job).orElse(null);
        if (tree != null) return acquireMasteryRank(player, profile, tree, id);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        if (progress.hasSkill(definition.id())) {
            player.method_7353(RpText.error("Cette compétence est déjà débloquée."), false);
            return false;
        }
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Maîtrise " + definition.requiredMastery() + " requise."), false);
            return false;
        }
        for (String prerequisite : definition.prerequisites()) {
            if (!progress.hasSkill(prerequisite)) {
                player.method_7353(RpText.error("Prérequis manquant : " + prerequisite + "."), false);
                return false;
            }
        }
        String milestone = milestoneForSkill(definition);
        // Taken before milestone auto-completion because that call mutates progress. Every failure
        // path below restores it, so a refused unlock leaves no partial change.
        RpProfile.JobSkillProgress snapshot = progress.copy();
        // Milestones are completed silently here so that a milestone already earned by level does
        // not block the unlock.
        autoCompleteEligibleMilestones(player, progress, false);
        if (!milestone.isBlank() && !progress.hasCompletedMilestone(milestone)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Le palier " + milestoneLabel(milestone)
                    + " se valide automatiquement à la maîtrise " + milestoneRequiredLevel(milestone) + "."), false);
            return false;
        }
        // unlockSkill returns false when the available points do not cover the cost.
        if (!progress.unlockSkill(definition.id(), definition.cost())) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Vous ne disposez pas d'assez de points de compétence."), false);
            return false;
        }
        // Saved before the success notice. A failed save restores the snapshot so memory and the
        // stored record stay in step.
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Déblocage annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        GameplayFeedback.send(
                player,
                GameplayNotice.Kind.SKILL,
                "Compétence débloquée : " + definition.name() + "."
        );
        return true;
    }

    public static boolean equip(class_3222 player, RpProfile profile, String id) {
        // Slot 0 means the first free active slot.
        return equip(player, profile, id, 0);
    }

    public static boolean equip(class_3222 player, RpProfile profile, String id, int requestedSlot) {
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        if (!progress.hasSkill(definition.id())) {
            player.method_7353(RpText.error("Débloquez d'abord cette compétence."), false);
            return false;
        }
        // An unlocked skill is still refused if the current mastery is below its requirement.
        if (progress.getMasteryLevel() < definition.requiredMastery()) {
            player.method_7353(RpText.error("Maîtrise " + definition.requiredMastery() + " requise pour rééquiper cette compétence."), false);
            return false;
        }
        boolean activeSkill = isSlottedActive(definition.kind());
        boolean alreadyEquipped = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> containsIgnoreCase(progress.getEquippedPassiveSkills(), definition.id());
            case DODGE -> definition.id().equalsIgnoreCase(progress.getEquippedDodge());
            case ULTIMATE -> definition.id().equalsIgnoreCase(progress.getEquippedUltimate());
            default -> containsIgnoreCase(progress.getEquippedActiveSkills(), definition.id());
        };
        // Already-equipped active skills are let through so they can be moved to another slot.
        if (alreadyEquipped && !activeSkill) {
            player.method_7353(RpText.error("Cette compétence est déjà équipée."), false);
            return false;
        }
        // MODIFIER shares the four passive slots.
        if ((definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER)
                && progress.getEquippedPassiveSkills().size() >= 4) {
            player.method_7353(RpText.error("Retirez une compétence passive avant d'en équiper une autre."), false);
            return false;
        }
        int activeSlot = requestedSlot;
        if (activeSkill) {
            // A slot of 0 is resolved to the first free one. The range check below also catches a
            // result outside 1 to 4.
            if (activeSlot == 0) activeSlot = firstAvailableActiveSlot(progress);
            if (activeSlot < 1 || activeSlot > 4) {
                player.method_7353(RpText.error("Choisissez un emplacement actif entre 1 et 4."), false);
                return false;
            }
        }
        // Dodge and ultimate hold one skill each and are never replaced in place.
        if (definition.kind() == SkillKind.DODGE && !progress.getEquippedDodge().isBlank()) {
            player.method_7353(RpText.error("Retirez votre esquive actuelle avant d'en équiper une autre."), false);
            return false;
        }
        if (definition.kind() == SkillKind.ULTIMATE && !progress.getEquippedUltimate().isBlank()) {
            player.method_7353(RpText.error("Retirez votre ultime actuel avant d'en équiper un autre."), false);
            return false;
        }
        switch (definition.kind()) {
            case PASSIVE, MODIFIER -> progress.equipPassive(definition.id());
            case DODGE -> progress.setEquippedDodge(definition.id());
            case ULTIMATE -> progress.setEquippedUltimate(definition.id());
            default -> progress.equipActive(definition.id(), activeSlot);
        }
        // Nothing outside progress has changed yet, so a failed save only needs the snapshot
        // restored.
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Équipement annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        // The combat runtime is cleared only after a successful save, so it never reflects an
        // unsaved loadout.
        if (activeSkill) JobCombatRuntime.clear(player);
        String slotDetails = activeSkill ? " sur l'emplacement " + activeSlot : "";
        String automaticDetails = definition.kind() == SkillKind.PASSIVE || definition.kind() == SkillKind.MODIFIER
                ? " (effet automatique, aucune touche requise)" : "";
        player.method_7353(RpText.success(
                "Compétence équipée" + slotDetails + " : " + definition.name() + automaticDetails + "."), false);
        playSkillVisual(player, definition, true);
        return true;
    }

    public static boolean unequip(class_3222 player, RpProfile profile, String id) {
        if (!canConfigure(player)) {
            player.method_7353(RpText.error("Votre arbre ne peut pas être modifié dans votre état actuel."), false);
            return false;
        }
        String job = currentJob(profile);
        Optional<SkillDefinition> optional = skill(job, id);
        if (optional.isEmpty()) {
            player.method_7353(RpText.error("Cette compétence n'existe pas pour votre métier."), false);
            return false;
        }
        SkillDefinition definition = optional.get();
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        RpProfile.JobSkillProgress snapshot = progress.copy();
        boolean removed = switch (definition.kind()) {
            case PASSIVE, MODIFIER -> progress.unequipPassive(definition.id());
            case DODGE -> progress.unequipDodge(definition.id());
            case ULTIMATE -> progress.unequipUltimate(definition.id());
            default -> progress.unequipActive(definition.id());
        };
        if (!removed) {
            player.method_7353(RpText.error("Cette compétence n'est pas équipée."), false);
            return false;
        }
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(snapshot);
            player.method_7353(RpText.error("Retrait annulé : sauvegarde du dossier impossible."), false);
            return false;
        }
        // Only slotted actives touch the combat runtime, which matches equip.
        if (isSlottedActive(definition.kind())) JobCombatRuntime.clear(player);
        // Retire immédiatement le bonus continu de la cuirasse.
        if ("habitude-du-poids".equals(definition.id())) CuirasseWeightHabitPassive.remove(player);
        player.method_7353(RpText.success("Compétence retirée : " + definition.name() + "."), false);
        return true;
    }

    public static boolean useActive(class_3222 player, RpProfile profile, int slot) {
        List<String> equipped = profile.getJobSkillProgress(currentJob(profile)).getEquippedActiveSkills();
        // Slots are 1-based and checked against the list's actual size, and blank entries count as
        // empty.
        if (slot < 1 || slot > equipped.size() || equipped.get(slot - 1).isBlank()) {
            player.method_7353(RpText.error("Aucune compétence active sur cet emplacement."), false);
            return false;
        }
        return cast(player, profile, equipped.get(slot - 1));
    }

    public static boolean useDodge(class_3222 player, RpProfile profile) {
        String skillId = profile.getJobSkillProgress(currentJob(profile)).getEquippedDodge();
        if (skillId.isBlank()) {
            player.method_7353(RpText.error("Aucune esquive n'est équipée."), false);
            return false;
        }
        return cast(player, profile, skillId);
    }

    public static boolean useUltimate(class_3222 player, RpProfile profile) {
        String skillId = profile.getJobSkillProgress(currentJob(profile)).getEquippedUltimate();
        if (skillId.isBlank()) {
            player.method_7353(RpText.error("Aucun ultime n'est équipé."), false);
            return false;
        }
        return cast(player, profile, skillId);
    }

    /** Grants job XP from a non-passive source, after the anti-farm gate. */
    public static int awardExperience(
            class_3222 player,
            RpProfile profile,
            int baseAmount,
            String source,
            String activityKey
    ) {
        if (baseAmount <= 0
                || player.method_7337()
                || player.method_7325()
                || DeathManager.isDowned(player)
                || JobMasteryActionEvidence.isPassiveSource(normalize(source))) return 0;
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // Mastery 20 is the cap: no XP is added there, so experience stays where it is once the
        // cap is reached.
        if (progress.getMasteryLevel() >= 20) return 0;
        String normalizedSource = normalize(source);
        // The anti-farm key is "job:source:activity", built from normalized parts, so the same
        // action under another job or source is counted separately.
        String key = job + ":" + normalizedSource + ":" + normalize(activityKey);
        double experienceMultiplier = 1.0D;
        if (hasPassive(progress, "bonne-volonte")) {
            experienceMultiplier += 0.15D;
        }
        // The bonne-volonte passive adds 15% before rounding. For example, base 10 gives
        // round(11.5) = 12, and base 1 gives round(1.15) = 1.
        long roundedAmount = Math.round(baseAmount * experienceMultiplier);
        // Clamped to the int range so that a very large base cannot overflow. For example,
        // 2,000,000,000 × 1.15 becomes 2,147,483,647.
        int adjustedAmount = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, roundedAmount));
        int awarded = antiFarmAmount(
                player.method_5667(),
                key,
                adjustedAmount,
                new JobMasteryAntiFarmPolicy(RenrenixConfig.get(player.method_5682()).jobMastery)
        );
        // A fully throttled award (0) returns early, so progress is not touched and no save is
        // scheduled.
        return awarded <= 0 ? 0 : applyAwardedExperience(player, profile, awarded);
    }

    /** Awards mastery XP for a successful spell cast, only on the Mage path. */
    public static int awardSuccessfulMagicCast(class_3222 player, String spellId, int baseAmount) {
        if (player == null || player.method_5682() == null || baseAmount <= 0) return 0;
        RpProfile profile = RpDataManager.get(player);
        // Awards only when the current job is mage. Spell casts under any other job give nothing.
        if (!"mage".equals(currentJob(profile))) return 0;
        return awardExperience(player, profile, baseAmount, "sort", spellId);
    }

    /**
     * Prepares a complete mastery transition without sending gameplay messages.
     * The caller must pair it with rollback or commit once the surrounding save
     * boundary is known.
     */
    public static ExperienceTransaction beginExperienceTransaction(
            class_3222 player,
            RpProfile profile,
            int baseAmount,
            String source,
            String rawActivityKey
    ) {
        if (player == null || profile == null) {
            // Placeholder transaction: with no job and no snapshot, rollback only marks it
            // finalized, while commit returns on a null player or profile.
            return new ExperienceTransaction(null, "", "", null, null, 0);
        }
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        // The snapshot is taken before any XP is added, so a rollback restores the exact prior
        // state, including milestones and level.
        RpProfile.JobSkillProgress before = progress.copy();
        String key = job + ":" + normalize(source) + ":" + normalize(rawActivityKey);
        int awarded = 0;
        AntiFarmPreview antiFarm = null;
        // Same gate and multiplier as awardExperience. Keep both in sync, or a transaction and a
        // direct award will disagree for the same action.
        if (baseAmount > 0 && !player.method_7337() && !player.method_7325()
                && !DeathManager.isDowned(player)
                && !JobMasteryActionEvidence.isPassiveSource(normalize(source))
                && progress.getMasteryLevel() < 20) {
            double multiplier = 1.0D;
            if (hasPassive(progress, "bonne-volonte")) multiplier += 0.15D;
            long rounded = Math.round(baseAmount * multiplier);
            int adjusted = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, rounded));
            // Only a preview: the anti-farm counters are updated in commitExperienceTransaction,
            // so a rolled-back award does not count against the player.
            antiFarm = previewAntiFarm(
                    player.method_5667(),
                    key,
                    adjusted,
                    new JobMasteryAntiFarmPolicy(RenrenixConfig.get(player.method_5682()).jobMastery)
            );
            awarded = antiFarm.amount();
            // XP is applied at once but silently and without scheduling a save. The caller's own
            // save persists it, and the messages come from commit.
            if (awarded > 0) applyAwardedExperience(player, profile, awarded, false, false);
        }
        // Returned even when nothing was awarded. antiFarm is then null, and commit skips the
        // anti-farm update.
        return new ExperienceTransaction(player.method_5667(), job, key, antiFarm, before, awarded);
    }

    /**
     * Restores the job recorded at begin, not the profile's current job. A second call after
     * finalization does nothing.
     */
    public static void rollbackExperienceTransaction(RpProfile profile, ExperienceTransaction transaction) {
        if (profile == null || transaction == null || transaction.finalized) return;
        if (transaction.progressBefore != null && !transaction.job.isBlank()) {
            profile.getJobSkillProgress(transaction.job).restoreFrom(transaction.progressBefore);
        }
        transaction.finalized = true;
    }

    public static void commitExperienceTransaction(
            class_3222 player,
            RpProfile profile,
            ExperienceTransaction transaction
    ) {
        if (player == null || profile == null || transaction == null || transaction.finalized) return;
        if (transaction.progressBefore != null && !transaction.job.isBlank()) {
            RpProfile.JobSkillProgress current = profile.getJobSkillProgress(transaction.job);
            // Notices are derived by diffing milestones against the snapshot, because the silent
            // apply sent none.
            Set<String> beforeMilestones = new HashSet<>(transaction.progressBefore.getCompletedMilestones());
            for (String milestone : current.getCompletedMilestones()) {
                if (!beforeMilestones.contains(milestone)) {
                    GameplayFeedback.send(
                            player,
                            GameplayNotice.Kind.SKILL,
                            "Palier validé automatiquement : " + milestoneLabel(milestone) + "."
                    );
                }
            }
            // One level notice with the final level, however many levels were gained during the
            // transaction.
            if (current.getMasteryLevel() > transaction.progressBefore.getMasteryLevel()) {
                GameplayFeedback.send(
                        player,
                        GameplayNotice.Kind.LEVEL,
                        "Votre maîtrise de " + JobType.staffName(transaction.job)
                                + " atteint le niveau " + current.getMasteryLevel() + "."
                );
                player.method_17356(
                        class_3417.field_26980,
                        class_3419.field_15248,
                        0.55F,
                        1.15F
                );
            }
        }
        // The anti-farm state changes only here, after the caller has kept the XP.
        if (transaction.playerId != null && !transaction.activityKey.isBlank()
                && transaction.antiFarm != null) {
            commitAntiFarm(transaction.playerId, transaction.activityKey, transaction.antiFarm);
        }
        transaction.finalized = true;
    }

    /** Grants XP directly, without the anti-farm gate. */
    public static int grantExperience(class_3222 player, RpProfile profile, int amount) {
        // Bypasses the anti-farm gate and the passive-source check. It checks only the amount,
        // method_7325, the downed state and the level cap.
        if (amount <= 0 || player.method_7325() || DeathManager.isDowned(player)) return 0;
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(currentJob(profile));
        return progress.getMasteryLevel() >= 20 ? 0 : applyAwardedExperience(player, profile, amount);
    }

    private static int applyAwardedExperience(class_3222 player, RpProfile profile, int awarded) {
        return applyAwardedExperience(player, profile, awarded, true, true);
    }

    private static int applyAwardedExperience(
            class_3222 player,
            RpProfile profile,
            int awarded,
            boolean notify,
            boolean scheduleSave
    ) {
        String job = currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);
        progress.addExperience(awarded);
        boolean levelUp = false;
        // Levels are consumed one at a time and leftover experience carries over. For example, at
        // level 3 with 250 XP and 100 needed per level, the loop ends at level 5 with 50 XP,
        // unless a gate stops it earlier.
        while (progress.getMasteryLevel() < 20) {
            // Milestones are re-checked on every pass because the level just reached can make the
            // milestone that gates the next level eligible.
            autoCompleteEligibleMilestones(player, progress, notify);
            String gate = milestoneRequiredForNextLevel(progress.getMasteryLevel());
            // A required but incomplete milestone halts levelling even with enough XP. The XP is
            // kept for later.
            if (!gate.isBlank() && !progress.hasCompletedMilestone(gate)) break;
            int required = experienceForNextLevel(player.method_5682(), progress.getMasteryLevel());
            if (progress.getExperience() < required) break;
            progress.setExperience(progress.getExperience() - required);
            progress.setMasteryLevel(progress.getMasteryLevel() + 1);
            levelUp = true;
        }
        // Covers milestones made eligible by the final level, which the loop never revisits after
        // a break or at the cap.
        autoCompleteEligibleMilestones(player, progress, notify);
        if (levelUp && notify) {
            GameplayFeedback.send(
                    player,
                    GameplayNotice.Kind.LEVEL,
                    "Votre maîtrise de " + JobType.staffName(job) + " atteint le niveau "
                            + progress.getMasteryLevel() + "."
            );
            player.method_17356(
                    class_3417.field_26980,
                    class_3419.field_15248,
                    0.55F,
                    1.15F
            );
        }
        if (scheduleSave) {
            scheduleMasterySave(player, levelUp);
        }
        // Returns the amount added, not the number of levels gained.
        return awarded;
    }

}
