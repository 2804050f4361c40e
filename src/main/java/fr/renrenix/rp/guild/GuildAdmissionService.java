/*
 * admit checks its preconditions in order and returns the first failing Status. It snapshots the
 * parts of the profile it changes, then applies the chosen job, rank G and the card flag, and
 * saves. If the save fails, the snapshots are restored. After a successful save it issues the
 * card, outfit notice and shaman follow-up. It then builds the Result and passes it to the hook.
 * The hook is either the shared one set through setSuccessHook or one given per call.
 */
package fr.renrenix.rp.guild;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.FirstOutfitManager;
import fr.renrenix.rp.jobs.shaman.ShamanLinkManager;

import net.minecraft.class_3222;

/**
 * Admits a civil character into the guild with the chosen trade. The
 * assignment is rolled back if it cannot be saved; the success hook runs
 * afterwards and never decides whether the applicant is admitted.
 */
public final class GuildAdmissionService {
    /**
     * volatile so a hook set on one thread is seen by admissions on another; null is never stored,
     * NOOP is used instead.
     */
    private static volatile SuccessHook successHook = SuccessHook.NOOP;

    private GuildAdmissionService() {
    }

    public static void setSuccessHook(SuccessHook hook) {
        successHook = hook == null ? SuccessHook.NOOP : hook;
    }

    public static Result admit(class_3222 player, String requestedJob) {
        return admit(player, requestedJob, successHook);
    }

    public static Result admit(class_3222 player, String requestedJob, SuccessHook hook) {
        if (player == null) return Result.failure(Status.CHARACTER_REQUIRED);
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return Result.failure(Status.CHARACTER_REQUIRED);
        if (profile.hasGuildCard()) return Result.failure(Status.ALREADY_INTEGRATED);
        // Both the job and the combat job must normalize to "civil".
        if (!"civil".equals(JobType.normalize(profile.getJob()))
            || !"civil".equals(JobType.normalize(profile.getCombatJob()))) {
            return Result.failure(Status.CIVIL_REQUIRED);
        }
        if (!JobType.isAssignableByGuildRescue(requestedJob)) return Result.failure(Status.INVALID_JOB);
        String assignedJob = JobType.normalize(requestedJob);
        // Read the shaman links before the assignment changes the profile.
        profile.getShamanLinks();
        // Snapshots are taken before applyJobAssignment. The progress is copied because the live
        // object is changed and later restored in place by restoreFrom.
        RpProfile.JobAssignmentState assignmentSnapshot = profile.jobAssignmentState();
        String previousCombatJob = profile.getCombatJob();
        String previousRank = profile.getGuildRank();
        RpProfile.JobSkillProgress assignedProgress = profile.getJobSkillProgress(assignedJob);
        RpProfile.JobSkillProgress assignedProgressSnapshot = assignedProgress.copy();

        profile.applyJobAssignment(assignedJob);
        JobSkillManager.ensureProfile(profile);
        profile.setGuildRank("G");
        profile.setGuildCardCreated(true);
        // On a failed save the job assignment, the assigned job's progress and the previous rank
        // are put back, and no hook runs.
        if (!RpDataManager.save(player)) {
            profile.restoreJobAssignmentState(assignmentSnapshot);
            assignedProgress.restoreFrom(assignedProgressSnapshot);
            profile.setGuildRank(previousRank);
            return Result.failure(Status.SAVE_FAILED);
        }

        // Card and outfit delivery happen after the save and never roll back the admission.
        GuildCardItem.ensureIssuedCard(player, profile);
        FirstOutfitManager.notifyPending(player);
        ShamanLinkManager.afterAssignment(player);

        // previousJob carries the combat job held before admission.
        Result result = new Result(
            Status.SUCCESS,
            previousCombatJob,
            assignedJob,
            profile.getGuildRank());
        SuccessHook safeHook = hook == null ? SuccessHook.NOOP : hook;
        try {
            // A RuntimeException from the hook is logged and the SUCCESS result is still returned.
            safeHook.onSuccess(player, result);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Le raccord post-admission de {} a echoue sans annuler son integration", player.method_7334().getName(), exception);
        }
        return result;
    }

    public enum Status {
        SUCCESS,
        CHARACTER_REQUIRED,
        ALREADY_INTEGRATED,
        CIVIL_REQUIRED,
        INVALID_JOB,
        SAVE_FAILED
    }

    public record Result(Status status, String previousJob, String assignedJob, String guildRank) {
        /**
         * Failures carry empty strings rather than null in their job and rank fields.
         */
        private static Result failure(Status status) {
            return new Result(status, "", "", "");
        }

        public boolean success() {
            return status == Status.SUCCESS;
        }
    }

    @FunctionalInterface
    public interface SuccessHook {
        SuccessHook NOOP = (player, result) -> {
        };

        void onSuccess(class_3222 player, Result result);
    }
}
