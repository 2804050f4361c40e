/*
 * Changes a player's job on the profile and saves it. Only after a successful save does it run the
 * side effects: loadout transition, guild card, outfit notice, shaman links, teleport to the job
 * spawn and objective assignment. Before any change it snapshots the assignment state and the
 * skill progress of the affected combat job. If the save fails, both are rolled back and a failure
 * Result is returned.
 */
package fr.renrenix.rp.jobs;

import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.JobSpawnManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.forge.FirstOutfitManager;
import fr.renrenix.rp.jobs.shaman.ShamanLinkManager;

import net.minecraft.class_3222;

public final class JobAssignmentService {
    private JobAssignmentService() {}

    /**
     * Preconditions are a non-null target, a recognised job id and a profile whose first join is
     * complete; each failed check returns a message without touching the profile.
     */
    public static Result assign(class_3222 target, String requestedJob) {
        if (target == null || !JobType.isValid(requestedJob)) {
            return Result.failure("Métier ou joueur invalide.");
        }
        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted()) {
            return Result.failure("Le personnage de ce joueur n'est pas encore créé.");
        }
        String job = JobType.normalize(requestedJob);
        profile.getShamanLinks();
        var assignmentSnapshot = profile.jobAssignmentState();
        String previousCombatJob = JobSkillManager.currentJob(profile);
        // The snapshotted progress belongs to the new job when it is a combat job, otherwise to
        // the current combat job; e.g. assigning "maitreguilde" to a chevalier snapshots the
        // chevalier's progress.
        String changedProgressJob = JobType.isCombatJob(job) ? job : previousCombatJob;
        var nextProgress = profile.getJobSkillProgress(changedProgressJob);
        var nextProgressSnapshot = nextProgress.copy();

        // The profile changes made from here until the save are the ones the two snapshots can
        // undo.
        profile.applyJobAssignment(job);
        JobSkillManager.ensureProfile(target, profile);
        // Read after the change, so the comparison below can tell whether the combat job actually
        // moved.
        String nextCombatJob = JobSkillManager.currentJob(profile);
        if (!RpDataManager.save(target)) {
            // Both the assignment state and the progress are restored, so a failed save leaves the
            // profile as it was before the call.
            profile.restoreJobAssignmentState(assignmentSnapshot);
            nextProgress.restoreFrom(nextProgressSnapshot);
            return Result.failure("Changement annulé : le dossier n'a pas pu être sauvegardé.");
        }
        // No transition runs when the combat job is unchanged, and transition then stays null in
        // the Result.
        JobLoadoutManager.TransitionResult transition = previousCombatJob.equals(nextCombatJob)
                ? null
                : JobLoadoutManager.transition(target, previousCombatJob, nextCombatJob);

        // These effects reach the world and the player, so they run only after persistence has
        // succeeded.
        GuildCardItem.ensureIssuedCard(target, profile);
        FirstOutfitManager.notifyPending(target);
        ShamanLinkManager.afterAssignment(target);
        boolean teleported = JobSpawnManager.teleportToJobSpawn(target, job);
        ObjectiveManager.ObjectiveDefinition objective = ObjectiveManager.assignJobObjective(target, job);
        return Result.success(job, previousCombatJob, nextCombatJob, teleported, transition, objective);
    }

    public record Result(
            boolean success,
            String message,
            String job,
            String previousCombatJob,
            String nextCombatJob,
            boolean teleported,
            JobLoadoutManager.TransitionResult transition,
            ObjectiveManager.ObjectiveDefinition objective) {
        private static Result success(
                String job,
                String previousCombatJob,
                String nextCombatJob,
                boolean teleported,
                JobLoadoutManager.TransitionResult transition,
                ObjectiveManager.ObjectiveDefinition objective) {
            return new Result(
                    true,
                    "",
                    job,
                    previousCombatJob,
                    nextCombatJob,
                    teleported,
                    transition,
                    objective);
        }

        /**
         * A failure fills the strings with "" and the references with null, so callers must check
         * success before reading the other fields.
         */
        private static Result failure(String message) {
            return new Result(false, message, "", "", "", false, null, null);
        }
    }
}
