package fr.renrenix.rp.network;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RankUnlockMessageManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.Locale;
import java.util.Set;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

/**
 * Server-side handlers for the Guild Personnel NPC: staff actions on another character's guild
 * file, addressed by a four-digit player code.
 */
public final class RenrenixPackets {

    /**
     * Read-only view of one character's guild file and promotion progress, sent to the client by
     * writeGuildPlayerProgressionSnapshot.
     */
    private record GuildPlayerProgressionSnapshot(String rpName, int code, String job, String rank,
                                                  int reputation, int requiredReputation, int validatedQuests,
                                                  int requiredQuests, boolean eligible, String reviewStatus,
                                                  String reviewRank, String targetRank) {}

    /**
     * Returns null only when no online character holds the code. Every later refusal still returns
     * a fresh snapshot, so the caller gets the current state even when nothing changed.
     */
    private static GuildPlayerProgressionSnapshot putGuildPromotionOnHold(class_3222 actor, int code) {
        class_3222 target = code < 1 || code > 9999
                ? null
                : RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return null;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted() || !profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne possède pas de dossier de Guilde valide."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        if (!canModifyGuildPersonnelTarget(actor, target, profile)) {
            return guildPlayerProgressionSnapshot(actor, code);
        }

        RenrenixConfig.GuildProgressionSettings settings = RenrenixConfig.get(actor.method_5682()).guildProgression;
        GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(profile, settings);
        if (!eligibility.eligible() || eligibility.targetRank().isBlank()) {
            actor.method_7353(RpText.error("Ce dossier ne remplit pas encore les conditions de la prochaine promotion."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }

        // Re-holding a file already pending for the same target rank is a no-op: no state change,
        // no save and no audit line.
        boolean alreadyPending = "pending".equals(profile.getPromotionReviewStatus())
                && eligibility.targetRank().equals(profile.getPromotionReviewRank());
        // Captured before any mutation so a failed save can roll the review state back.
        RpProfile.PromotionReviewState previousReview = profile.promotionReviewState();
        if (!alreadyPending && !profile.markPromotionReviewPending(eligibility.targetRank())) {
            actor.method_7353(RpText.error("Ce dossier ne peut pas encore etre mis en attente."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        // Save before logging. If persistence fails, the in-memory profile is restored so it never
        // differs from what is stored.
        if (!alreadyPending && !RpDataManager.save(target)) {
            profile.restorePromotionReviewState(previousReview);
            actor.method_7353(RpText.error("La mise en attente n'a pas pu etre sauvegardee."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        if (!alreadyPending) {
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                    "Dossier du code " + profile.getFormattedCode() + " mis en attente pour "
                            + eligibility.currentRank() + " -> " + eligibility.targetRank());
        }
        return guildPlayerProgressionSnapshot(actor, code);
    }

    /**
     * Returns null for an out-of-range code, an actor without rank-change permission, an offline
     * target, or a character that has not finished first join. The card is not required here.
     */
    private static GuildPlayerProgressionSnapshot guildPlayerProgressionSnapshot(class_3222 actor, int code) {
        if (code < 1 || code > 9999 || !RenrenixPermissions.canChangeGuildRank(actor)) {
            return null;
        }
        class_3222 target = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            return null;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted()) {
            return null;
        }
        GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(
                profile,
                RenrenixConfig.get(actor.method_5682()).guildProgression
        );
        // Viewing a file has a side effect: an eligible profile gets its eligibility recorded and
        // saved. The snapshot lets a failed save undo that record.
        RpProfile.PromotionReviewState eligibilitySnapshot = profile.promotionReviewState();
        if (eligibility.eligible() && profile.recordPromotionEligibility(eligibility.targetRank())) {
            if (RpDataManager.save(target)) {
                // Logged under "Système" because the record comes from the consultation itself,
                // not from a staff decision.
                StaffAuditLogger.log(actor.method_5682(), "PROGRESSION", "Système",
                        "Eligibilite de promotion enregistree lors de la consultation du code "
                                + profile.getFormattedCode() + " : " + eligibility.currentRank()
                                + " -> " + eligibility.targetRank());
            } else {
                profile.restorePromotionReviewState(eligibilitySnapshot);
            }
        }
        return new GuildPlayerProgressionSnapshot(
                profile.getDisplayName(target.method_5477().getString()),
                profile.getPlayerCode(),
                JobType.staffName(JobSkillManager.currentJob(profile)),
                profile.getGuildRank(),
                eligibility.reputation(),
                eligibility.requiredReputation(),
                eligibility.validatedQuests(),
                eligibility.requiredQuests(),
                eligibility.eligible(),
                profile.getPromotionReviewStatus(),
                profile.getPromotionReviewRank(),
                eligibility.targetRank()
        );
    }

    /**
     * Field order and the per-string length caps form the wire format. The reader must consume the
     * same fields in the same order with compatible limits.
     */
    private static void writeGuildPlayerProgressionSnapshot(class_2540 buf,
                                                            GuildPlayerProgressionSnapshot snapshot) {
        buf.method_10788(snapshot.rpName(), 96);
        buf.writeInt(snapshot.code());
        buf.method_10788(snapshot.job(), 64);
        buf.method_10788(snapshot.rank(), 8);
        buf.writeInt(snapshot.reputation());
        buf.writeInt(snapshot.requiredReputation());
        buf.writeInt(snapshot.validatedQuests());
        buf.writeInt(snapshot.requiredQuests());
        buf.writeBoolean(snapshot.eligible());
        buf.method_10788(snapshot.reviewStatus(), 16);
        buf.method_10788(snapshot.reviewRank(), 8);
        buf.method_10788(snapshot.targetRank(), 8);
    }

    private static void handleGuildPersonnelAction(class_3222 actor, int npcId, int code,
                                                   String action, String requestedJob) {
        if (!NpcServiceAccess.requireIdentity(actor)) {
            return;
        }

        NpcManager.Npc npc = NpcManager.get(actor.method_5682(), npcId);
        if (npc == null || !"personnelguilde".equals(npc.role) || !isNearNpc(actor, npc)) {
            actor.method_7353(RpText.error("Vous devez rester près du PNJ du Personnel de Guilde."), false);
            return;
        }
        // A null action becomes "" and is later rejected as unknown.
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        boolean rankAction = "promote".equals(cleanAction) || "demote".equals(cleanAction);
        // Promote and demote need rank-change permission. Every other action string, including
        // unknown ones, is gated by personnel-management permission before it is validated.
        if (rankAction
                ? !RenrenixPermissions.canChangeGuildRank(actor)
                : !RenrenixPermissions.canManageGuildPersonnel(actor)) {
            RankAccessDeniedNotifier.notify(actor);
            return;
        }
        if (code < 1 || code > 9999) {
            actor.method_7353(RpText.error("Saisissez un code valide entre 0001 et 9999."), false);
            return;
        }

        class_3222 target = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted()) {
            actor.method_7353(RpText.error("Ce joueur doit terminer la création de son personnage."), false);
            return;
        }
        // The action is checked only after the target lookup, so an unknown action still reports a
        // missing or unfinished character first.
        if (!Set.of("assign", "promote", "demote", "dismiss").contains(cleanAction)) {
            actor.method_7353(RpText.error("Action de personnel inconnue."), false);
            return;
        }
        if (!canModifyGuildPersonnelTarget(actor, target, profile)) {
            return;
        }
        if ("promote".equals(cleanAction) || "demote".equals(cleanAction)) {
            changeGuildPersonnelRank(actor, target, profile, "promote".equals(cleanAction));
            return;
        }
        if ("dismiss".equals(cleanAction)) {
            dismissGuildPersonnel(actor, target, profile, code);
            return;
        }

        String cleanJob = JobType.normalize(requestedJob);
        if (!JobType.isAssignableGuildPersonnel(cleanJob)) {
            actor.method_7353(RpText.error("Cette fonction interne ne peut pas être attribuée ici."), false);
            return;
        }
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage doit d'abord être intégré comme Aventurier et posséder sa plaquette."), false);
            return;
        }

        // Keep the old job so it can be put back if the save fails. Owned cards are synced only
        // after a successful save.
        String oldJob = profile.getJob();
        profile.setJob(cleanJob);
        if (!RpDataManager.save(target)) {
            profile.setJob(oldJob);
            actor.method_7353(RpText.error("Attribution annulée : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        GuildCardItem.syncOwnedCards(target, profile);

        String roleName = JobType.staffName(cleanJob);
        target.method_7353(RpText.success("Votre fonction au sein de la Guilde est désormais : " + roleName + "."), false);
        // "%04d" pads the code to four digits, e.g. 42 becomes "0042".
        actor.method_7353(RpText.success("La fonction " + roleName + " a été attribuée au code " + String.format("%04d", code) + "."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                "Fonction interne attribuée au code " + String.format("%04d", code) + " : " + oldJob + " -> " + cleanJob);
    }

    /**
     * Staff bypass every rule below, including editing their own file. Non-staff cannot edit
     * themselves or a "maitreguilde" file, and an officer cannot edit another officer. Each
     * refusal messages the actor.
     */
    private static boolean canModifyGuildPersonnelTarget(class_3222 actor, class_3222 target, RpProfile targetProfile) {
        if (RenrenixPermissions.isStaff(actor)) {
            return true;
        }
        if (actor.method_5667().equals(target.method_5667())) {
            actor.method_7353(RpText.error("Vous ne pouvez pas modifier votre propre dossier de personnel."), false);
            return false;
        }

        String actorJob = RpDataManager.get(actor).getJob();
        String targetJob = targetProfile.getJob();
        if ("maitreguilde".equals(targetJob)) {
            actor.method_7353(RpText.error("Le Maître de Guilde ne peut pas être modifié depuis ce registre."), false);
            return false;
        }
        if ("officierguilde".equals(actorJob) && "officierguilde".equals(targetJob)) {
            actor.method_7353(RpText.error("Un Officier ne peut pas modifier un autre Officier."), false);
            return false;
        }
        return true;
    }

    private static void changeGuildPersonnelRank(class_3222 actor, class_3222 target,
                                                 RpProfile profile, boolean promote) {
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne fait pas partie de la Guilde."), false);
            return;
        }
        GuildRank current = GuildRank.fromString(profile.getGuildRank());
        GuildRank[] ranks = GuildRank.values();
        // Unknown stored rank is treated as the lowest rank
        if (current == null) {
            current = GuildRank.G;
        }
        // Promotion and demotion move one step along GuildRank's declaration order. Adding a
        // constant changes which rank is next.
        int index = current.ordinal() + (promote ? 1 : -1);
        // Already at an end of the enum, e.g. demoting the rank with ordinal 0 gives index -1.
        if (index < 0 || index >= ranks.length) {
            actor.method_7353(RpText.info(promote
                    ? "Ce personnage possède déjà le rang maximal."
                    : "Ce personnage possède déjà le rang minimal."), false);
            return;
        }
        GuildRank next = ranks[index];
        RenrenixConfig.GuildProgressionSettings progressionSettings =
                RenrenixConfig.get(actor.method_5682()).guildProgression;
        // Staff skip the readiness check. Demotions are never checked.
        boolean staffOverride = RenrenixPermissions.isStaff(actor);
        if (promote
                && !staffOverride
                && !GuildProgressionManager.isReadyForManualPromotion(
                        profile,
                        next.id(),
                        progressionSettings
                )) {
            GuildProgressionManager.Eligibility eligibility =
                    GuildProgressionManager.eligibility(profile, progressionSettings);
            actor.method_7353(RpText.error("Dossier de promotion non prêt : "
                    + eligibility.validatedQuests() + "/" + eligibility.requiredQuests()
                    + " quêtes, réputation " + eligibility.reputation() + "/"
                    + eligibility.requiredReputation()
                    + ", revue=" + profile.getPromotionReviewStatus() + "."), false);
            return;
        }

        // One snapshot covers the rank, the promotion or demotion record and the history entry.
        // All of them are rolled back together if the save fails.
        RpProfile.GuildProgressionMutationState beforeMutation =
                profile.guildProgressionMutationState();
        profile.setGuildRank(next.id());
        if (promote) {
            GuildProgressionManager.recordManualPromotion(
                    profile,
                    next.id(),
                    progressionSettings,
                    System.currentTimeMillis()
            );
        } else {
            profile.recordManualDemotion();
        }
        profile.addPromotionHistory(actor.method_5477().getString(), promote ? "promu" : "rétrogradé", current.id(), next.id());
        boolean saved = RpDataManager.save(target);
        if (!saved) {
            profile.restoreGuildProgressionMutationState(beforeMutation);
            actor.method_7353(RpText.error("Changement de rang annulé : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        // Card sync, messages, the unlock notice and the audit line happen only after a successful
        // save.
        GuildCardItem.syncOwnedCards(target, profile);

        String displayName = profile.getDisplayName(target.method_5477().getString());
        actor.method_7353(RpText.success(displayName + (promote
                ? " est promu au rang "
                : " est rétrogradé au rang ") + next.id() + "."), false);
        target.method_7353(promote
                ? RpText.success("Vous êtes promu au rang " + next.id() + ".")
                : RpText.error("Vous êtes rétrogradé au rang " + next.id() + "."), false);
        if (promote) {
            RankUnlockMessageManager.notifyPromotion(target, next.id());
        }
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                (promote ? "Promotion" : "Rétrogradation") + " du code "
                        + profile.getFormattedCode() + " : " + current.id()
                        + " -> " + next.id() + ", staffOverride=" + staffOverride);
    }

    private static void dismissGuildPersonnel(class_3222 actor, class_3222 target,
                                              RpProfile profile, int code) {
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne fait pas partie de la Guilde."), false);
            return;
        }

        String oldJob = profile.getJob();
        String oldRank = profile.getGuildRank();
        String adventurerJob = profile.getCombatJob();
        // Dismissal needs a current guild role and a stored combat job to fall back on. Otherwise
        // the character would be left without a valid job.
        if (!JobType.isGuildRole(oldJob) || !JobType.isCombatJob(adventurerJob)) {
            actor.method_7353(RpText.error("Ce dossier ne contient pas de fonction interne à retirer proprement."), false);
            return;
        }

        // Only the job changes. The guild rank is kept, as the messages and audit line state.
        profile.setJob(adventurerJob);
        if (!RpDataManager.save(target)) {
            profile.setJob(oldJob);
            actor.method_7353(RpText.error("Retrait annulé : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        GuildCardItem.syncOwnedCards(target, profile);

        String formattedCode = String.format("%04d", code);
        target.method_7353(RpText.info("Votre fonction interne " + JobType.staffName(oldJob)
                + " a été retirée. Vous reprenez votre métier " + JobType.staffName(adventurerJob)
                + " au rang " + oldRank + "."), false);
        actor.method_7353(RpText.success("La fonction interne du code " + formattedCode
                + " a été retirée ; métier Aventurier et rang conservés."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                "Fonction interne retirée du code " + formattedCode + " : "
                        + oldJob + " -> " + adventurerJob + ", rang conservé=" + oldRank);
    }

    /**
     * The action must be non-null, because a switch on a null String throws NullPointerException.
     */
    private static boolean isDirectGuildPlayerAction(String action) {
        return switch (action) {
            case "player_job", "player_tree_reset", "player_reconvert", "create_card" -> true;
            default -> false;
        };
    }
}
