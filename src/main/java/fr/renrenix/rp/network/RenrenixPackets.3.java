package fr.renrenix.rp.network;
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.jobs.JobAssignmentService;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import io.netty.buffer.Unpooled;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Builds the server-to-client payloads for the roleplay screens and applies the actions sent back
 * from the job administration panel.
 */
public final class RenrenixPackets {
    /**
     * Channel ids under the renrenix_rp namespace. The client must register the same ids, or
     * canSend fails and nothing is sent.
     */
    public static final class_2960 OPEN_CREATION = new class_2960("renrenix_rp", "open_creation");
    public static final class_2960 CHARACTER_CREATION_RESULT =
            new class_2960("renrenix_rp", "character_creation_result");
    public static final class_2960 OPEN_PROFILE = new class_2960("renrenix_rp", "open_profile");
    public static final class_2960 OPEN_JOB_ADMIN = new class_2960("renrenix_rp", "open_job_admin");

    public static void openJobAdmin(class_3222 player) {
        openJobAdmin(player, "", "");
    }

    private static void openJobAdmin(class_3222 player, String preferredJob) {
        openJobAdmin(player, preferredJob, "");
    }

    /**
     * Writes one flat buffer, and the client has to read it back field by field in this exact
     * order. Adding, removing or reordering any write here shifts every field after it. An
     * administrator whose client cannot receive this channel gets nothing, not even an error
     * message.
     */
    private static void openJobAdmin(class_3222 player, String preferredJob, String inspectedUsername) {
        if (player != null && RenrenixPermissions.isAdministrator(player)
                && ServerPlayNetworking.canSend(player, OPEN_JOB_ADMIN)) {
            class_2540 data = new class_2540(Unpooled.buffer());
            // An invalid preferred job goes out as an empty string, so the panel opens with
            // nothing preselected.
            data.method_10814(JobType.isValid(preferredJob) ? JobType.normalize(preferredJob) : "");
            List<JobLoadoutManager.JobLoadoutView> jobs = JobLoadoutManager.list(player.method_5682());
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10814(job.job());
                data.method_10814(JobType.staffName(job.job()));
                data.writeBoolean(job.enabled());
                data.method_10814(ObjectiveManager.jobObjectiveId(player.method_5682(), job.job()));
                data.method_10804(job.armor().size());
                // Sorting by key gives the same entry order on every send. In this map the key is
                // the slot and the value is the configured entry, which is why the display text
                // comes from the value.
                job.armor().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(armorEntry -> {
                    data.method_10814(armorEntry.getKey());
                    data.method_10814(JobLoadoutManager.displayConfiguredEntry(player.method_5682(), job.job(),
                            armorEntry.getValue()));
                });
                data.method_10804(job.items().size());
                // In the items map the key is the configured entry and the value is the quantity,
                // so here the display text comes from the key and the quantity follows as a
                // varint.
                job.items().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(itemEntry -> {
                    data.method_10814(itemEntry.getKey());
                    data.method_10814(JobLoadoutManager.displayConfiguredEntry(player.method_5682(), job.job(),
                            itemEntry.getKey()));
                    data.method_10804(itemEntry.getValue().intValue());
                });
            }
            // Objectives are sorted by title, ignoring case. The same sorted list is reused for
            // the location section below, so both sections list objectives in the same order.
            List<ObjectiveManager.ObjectiveDefinition> objectives = ObjectiveManager.list(player.method_5682()).stream()
                    .sorted(Comparator.comparing(definition -> definition.title, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            data.method_10804(objectives.size());
            for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
                data.method_10814(objective.id);
                data.method_10814(objective.title);
            }
            // Starting purses per job
            data.writeBoolean(true);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                data.method_10804(job.startingPurseSilverCoins());
            }
            // Objective locations and completion rules
            data.writeByte(2);
            data.method_10804(objectives.size());
            for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
                data.method_10788(objective.id, 32);
                data.method_10788(objective.world, 128);
                data.writeDouble(objective.x);
                data.writeDouble(objective.y);
                data.writeDouble(objective.z);
                data.method_10788(objective.completionMode, 24);
                data.method_10788(objective.completionValue, 128);
            }
            // The inspected player is looked up by trimmed name among online players. A null,
            // blank or offline name writes false, and the player block is left out.
            class_3222 inspected = inspectedUsername != null && !inspectedUsername.isBlank()
                    ? player.method_5682().method_3760().method_14566(inspectedUsername.trim()) : null;
            data.writeBoolean(inspected != null);
            if (inspected != null) {
                RpProfile inspectedProfile = RpDataManager.get(inspected);
                // Mastery is reported for the preferred job when it is valid, otherwise for the
                // inspected player's current job. This choice is made before ensureProfile runs.
                String selectedJob = JobType.isValid(preferredJob) ? JobType.normalize(preferredJob)
                        : JobSkillManager.currentJob(inspectedProfile);
                JobSkillManager.ensureProfile(inspected, inspectedProfile);
                data.method_10788(inspected.method_5477().getString(), 32);
                data.method_10788(inspectedProfile.getDisplayName(inspected.method_5477().getString()), 96);
                data.method_10788(inspectedProfile.getJob(), 32);
                data.method_10788(JobType.staffName(inspectedProfile.getJob()), 64);
                data.method_10788(inspectedProfile.getGuildRank(), 64);
                data.writeInt(inspectedProfile.getReputation());
                data.writeInt(inspectedProfile.getJobSkillProgress(selectedJob).getMasteryLevel());
                data.writeBoolean(inspectedProfile.hasReceivedStartingPurse());
            }
            // Outfit prices per job
            data.writeBoolean(true);
            data.writeByte(2);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                data.writeInt(JobLoadoutManager.outfitPriceSilverCoins(player.method_5682(), job.job()));
            }
            // Loadout item stacks and primary weapon offer
            data.writeByte(1);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                // Exactly four armor stacks are written in this fixed slot order, with no count in
                // front. Slots that are not configured are still looked up, so the reader always
                // takes four.
                for (String slot : List.of("head", "chest", "legs", "feet")) {
                    data.method_10793(JobLoadoutManager.configuredEntryStack(player.method_5682(), job.job(),
                            job.armor().get(slot)));
                }
                data.method_10804(job.items().size());
                // This loop is not sorted, so entries come in the map's own iteration order and
                // may differ from the sorted item list above. Each stack is preceded by its key.
                for (Map.Entry<String, Integer> entry : job.items().entrySet()) {
                    data.method_10788(entry.getKey(), 128);
                    data.method_10793(JobLoadoutManager.configuredEntryStack(player.method_5682(), job.job(),
                            entry.getKey()));
                }
                JobLoadoutManager.WeaponOffer weapon = JobLoadoutManager.weaponOffer(player.method_5682(), job.job());
                data.method_10793(weapon.weapon());
                data.writeInt(weapon.silverCoins());
            }
            // Secondary weapon offers
            data.writeByte(2);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                JobLoadoutManager.WeaponOffer secondary = JobLoadoutManager.secondaryWeaponOffer(player.method_5682(),
                        job.job());
                data.method_10788(job.job(), 32);
                data.method_10793(secondary.weapon());
                data.writeInt(secondary.silverCoins());
            }
            ServerPlayNetworking.send(player, OPEN_JOB_ADMIN, data);
        } else if (player != null && !RenrenixPermissions.isAdministrator(player)) {
            player.method_7353(RpText.error("Cette interface est r\u00e9serv\u00e9e aux administrateurs."), false);
        }
    }

    /**
     * Applies a single panel action and then reopens the panel. Most loadout and objective actions
     * need a valid job, and with an invalid one they set no result. The quantity argument is
     * reused as a flag, an amount or a price, depending on the action.
     */
    private static void handleJobAdminAction(class_3222 player, String action, String rawJob, String key, String value,
            int quantity) {
        if (!RenrenixPermissions.isAdministrator(player)) {
            player.method_7353(RpText.error("Action refus\u00e9e : permission administrateur requise."), false);
        } else {
            String job = JobType.isValid(rawJob) ? JobType.normalize(rawJob) : "";
            JobLoadoutManager.UpdateResult update = null;
            ObjectiveManager.ObjectiveResult objectiveUpdate = null;
            String audit = "";
            // The action must not be null, because a switch on a null string throws.
            switch (action) {
                case "toggle":
                    if (!job.isBlank()) {
                        // Any non-zero quantity enables the job, and zero disables it.
                        update = JobLoadoutManager.setEnabled(player.method_5682(), job, quantity != 0);
                        audit = "jobadmin statut " + job + " " + (quantity != 0);
                    }
                    break;
                case "armor_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setArmor(player.method_5682(), job, key, value);
                        audit = "jobadmin armure " + job + " " + key + " " + value;
                    }
                    break;
                case "armor_hand":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setArmorFromHand(player.method_5682(), job, key,
                                player.method_6047());
                        audit = "jobadmin armure main " + job + " " + key;
                    }
                    break;
                case "armor_remove":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.removeArmor(player.method_5682(), job, key);
                        audit = "jobadmin armure retirer " + job + " " + key;
                    }
                    break;
                case "item_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setItem(player.method_5682(), job, value, quantity);
                        audit = "jobadmin objet " + job + " " + value + " x" + quantity;
                    }
                    break;
                case "item_hand":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setItemFromHand(player.method_5682(), job, player.method_6047(),
                                quantity);
                        audit = "jobadmin objet main " + job + " x" + quantity;
                    }
                    break;
                case "item_remove":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.removeItem(player.method_5682(), job, value);
                        audit = "jobadmin objet retirer " + job + " " + value;
                    }
                    break;
                case "purse_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setStartingPurse(player.method_5682(), job, quantity);
                        audit = "jobadmin bourse " + job + " argent=" + quantity;
                    }
                    break;
                // The price and weapon actions pass the job on even when it is blank, so checking
                // it is left to JobLoadoutManager.
                case "outfit_price_set":
                    update = JobLoadoutManager.setOutfitPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin premi\u00e8re tenue " + job + " argent=" + quantity;
                    break;
                case "weapon_price_set":
                    update = JobLoadoutManager.setWeaponPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin premi\u00e8re arme " + job + " argent=" + quantity;
                    break;
                case "weapon_hand":
                    update = JobLoadoutManager.setWeaponFromHand(player.method_5682(), job, player.method_6047());
                    audit = "jobadmin premi\u00e8re arme main " + job;
                    break;
                case "weapon_remove":
                    update = JobLoadoutManager.removeWeapon(player.method_5682(), job);
                    audit = "jobadmin premi\u00e8re arme retirer " + job;
                    break;
                case "secondary_price_set":
                    update = JobLoadoutManager.setSecondaryWeaponPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin arme secondaire " + job + " argent=" + quantity;
                    break;
                case "secondary_hand":
                    update = JobLoadoutManager.setSecondaryWeaponFromHand(player.method_5682(), job,
                            player.method_6047());
                    audit = "jobadmin arme secondaire main " + job;
                    break;
                case "secondary_remove":
                    update = JobLoadoutManager.removeSecondaryWeapon(player.method_5682(), job);
                    audit = "jobadmin arme secondaire retirer " + job;
                    break;
                case "objective_set":
                    if (!job.isBlank()) {
                        objectiveUpdate = ObjectiveManager.setJobObjective(player.method_5682(), job, value);
                        audit = "jobadmin objectif " + job + " " + value;
                    }
                    break;
                case "objective_clear":
                    if (!job.isBlank()) {
                        objectiveUpdate = ObjectiveManager.clearJobObjective(player.method_5682(), job);
                        audit = "jobadmin objectif retirer " + job;
                    }
                    break;
                // Returns without reaching the shared result and audit steps. A found target
                // reopens the panel with that player inspected.
                case "inspect_player": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                    } else {
                        openJobAdmin(player, job, target.method_5477().getString());
                    }
                    return;
                }
                // The target is resolved before the job is checked, so a bad job still reopens the
                // panel on that target.
                case "assign_job": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                        return;
                    }
                    if (job.isBlank()) {
                        player.method_7353(RpText.error("S\u00e9lectionnez un m\u00e9tier valide."), false);
                        openJobAdmin(player, job, target.method_5477().getString());
                        return;
                    }
                    JobAssignmentService.Result assignment = JobAssignmentService.assign(target, job);
                    if (!assignment.success()) {
                        player.method_7353(RpText.error(assignment.message()), false);
                        openJobAdmin(player, job, target.method_5477().getString());
                        return;
                    }
                    announceJobAssignment(target, assignment);
                    player.method_7353(RpText.success("M\u00e9tier attribu\u00e9 : " + JobType.staffName(job)
                            + " \u00e0 " + target.method_5477().getString() + "."), false);
                    target.method_7353(RpText.info("Votre occupation est maintenant : "
                            + JobType.assignmentNameForPlayer(job)), false);
                    // Logged here because this branch returns before the shared audit step.
                    audit = "jobadmin m\u00e9tier " + target.method_5477().getString() + " -> " + job;
                    StaffAuditLogger.log(player.method_5682(), player.method_5477().getString(), audit);
                    openJobAdmin(player, job, target.method_5477().getString());
                    return;
                }
                case "grant":
                case "reclaim": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                        return;
                    }
                    RpProfile profile = RpDataManager.get(target);
                    if ("grant".equals(action)) {
                        // The grant uses the target's current profile job, not the job selected in
                        // the panel.
                        JobLoadoutManager.GrantResult result = JobLoadoutManager.apply(target, profile.getJob());
                        if (!result.applied()) {
                            player.method_7353(RpText.error("La dotation de ce m\u00e9tier est inactive."), false);
                            // Leaves the switch with an empty audit, so nothing is logged and no
                            // generic error is added.
                            break;
                        }
                        player.method_7353(RpText.success("Dotation remise \u00e0 "
                                + profile.getDisplayName(target.method_5477().getString()) + "."), false);
                        target.method_7353(RpText.success("Votre dotation de m\u00e9tier vous a \u00e9t\u00e9 remise."),
                                false);
                        audit = "jobadmin attribuer " + target.method_5477().getString() + " " + profile.getJob();
                        break;
                    }
                    JobLoadoutManager.ReclaimResult result = JobLoadoutManager.reclaim(target, profile.getJob());
                    player.method_7353(result.items() > 0
                            ? RpText.success("Dotation r\u00e9cup\u00e9r\u00e9e : " + result.items() + " objet(s).")
                            : RpText.warning("Aucun objet de dotation tra\u00e7able \u00e0 r\u00e9cup\u00e9rer."),
                            false);
                    // The audit is set even when zero items were recovered, so every reclaim
                    // attempt is logged.
                    audit = "jobadmin recuperer " + target.method_5477().getString() + " " + profile.getJob()
                            + " items=" + result.items();
                    break;
                }
                default:
                    player.method_7353(RpText.error("Action d'administration inconnue."), false);
                    break;
            }
            // The audit is cleared when an update fails, so only changes that succeeded reach the
            // staff log.
            if (objectiveUpdate != null) {
                player.method_7353(objectiveUpdate.success() ? RpText.success(objectiveUpdate.message())
                        : RpText.error(objectiveUpdate.message()), false);
                if (!objectiveUpdate.success()) {
                    audit = "";
                }
            } else if (update != null) {
                player.method_7353(update.success() ? RpText.success(update.message()) : RpText.error(update.message()),
                        false);
                if (!update.success()) {
                    audit = "";
                }
            } else if (!action.equals("grant") && !action.equals("reclaim") && !action.equals("inspect_player")
                    && !action.equals("assign_job") && !action.equals("objective_set")
                    && !action.equals("objective_clear")) {
                player.method_7353(RpText.error("M\u00e9tier ou param\u00e8tres invalides."), false);
            }
            if (!audit.isBlank()) {
                StaffAuditLogger.log(player.method_5682(), player.method_5477().getString(), audit);
            }
            // Every action that does not return early reopens the panel, with no player inspected,
            // so the administrator sees the refreshed state.
            openJobAdmin(player, job);
        }
    }

    /**
     * Each line is sent only when it has something to report: restituted items above zero, a grant
     * that was applied, or a non-null objective.
     */
    private static void announceJobAssignment(class_3222 target, JobAssignmentService.Result assignment) {
        JobLoadoutManager.TransitionResult transition = assignment.transition();
        if (transition != null) {
            if (transition.reclaimed().items() > 0) {
                target.method_7353(RpText.info("Ancienne dotation restitu\u00e9e : " + transition.reclaimed().items()
                        + " objet(s)."), false);
            }
            JobLoadoutManager.GrantResult granted = transition.granted();
            if (granted.applied()) {
                target.method_7353(RpText.success("Dotation de " + JobType.staffName(assignment.nextCombatJob())
                        + " re\u00e7ue : " + granted.equipped() + " pi\u00e8ce(s) \u00e9quip\u00e9e(s), "
                        + granted.inserted() + " objet(s) rang\u00e9(s)."), false);
            }
        }
        if (assignment.objective() != null) {
            // The objective packet goes out before the chat line that names it.
            sendObjective(target, assignment.objective());
            target.method_7353(RpText.info("Objectif de m\u00e9tier : " + assignment.objective().title + "."), false);
        }
    }

    /**
     * Returns true only when the screen was sent. This requires a verified player with no
     * character and a successful game mode enforcement. The payload is empty.
     */
    public static boolean openCreation(class_3222 player) {
        if (player != null && OfficialServerAuth.isVerified(player)
                && RpDataManager.characterState(player) == RpDataManager.CharacterState.NO_CHARACTER) {
            if (!CharacterCreationGameModeManager.enforce(player)) {
                return false;
            }
            ServerPlayNetworking.send(player, OPEN_CREATION, new class_2540(Unpooled.buffer()));
            return true;
        }
        return false;
    }

    /**
     * Every field must match exactly and case-sensitively. A null profile never matches.
     */
    private static boolean matchesExistingCharacter(
            RpProfile profile,
            String firstName,
            String lastName,
            int age,
            String description,
            String additionalInformation) {
        return profile != null
                && profile.getFirstName().equals(firstName)
                && profile.getLastName().equals(lastName)
                && profile.getAge() == age
                && profile.getShortDescription().equals(description)
                && profile.getAdditionalInformation().equals(additionalInformation);
    }

    /**
     * For example, the suffix "title" gives "screen.renrenix_rp.character_creation.title".
     */
    private static String characterCreationKey(String suffix) {
        return "screen.renrenix_rp.character_creation." + suffix;
    }

    /**
     * Layout: success flag, message capped at 256 characters, then the request id echoed back
     * last. A null message is sent as an empty string.
     */
    private static void sendCharacterCreationResult(
            class_3222 player,
            long requestId,
            boolean success,
            String message) {
        class_2540 result = new class_2540(Unpooled.buffer());
        result.writeBoolean(success);
        result.method_10788(message == null ? "" : message, 256);
        result.writeLong(requestId);
        ServerPlayNetworking.send(player, CHARACTER_CREATION_RESULT, result);
    }

    /**
     * Decides which first-connection step to show, if any. Nothing happens until the player is
     * verified, the character state is loaded and a profile is present.
     */
    public static void continueFirstConnection(class_3222 player) {
        if (player != null && OfficialServerAuth.isVerified(player)) {
            RpDataManager.CharacterState characterState = RpDataManager.characterState(player);
            RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
            if (characterState != RpDataManager.CharacterState.NOT_LOADED && profile != null) {
                ensureFirstGuildObjective(player, profile);
                boolean skinRpEnabled = SkinRpFeature.isCreatorGuiEnabled();
                // When the skin creator GUI is disabled, the skin counts as validated, so the flow
                // never stops on the skin step.
                boolean skinRpValidated = !skinRpEnabled
                        || SkinRpManager.get(player.method_5682(), player.method_5667()).hasAppearance();
                FirstConnectionFlow.Step step = FirstConnectionFlow.next(
                        characterState == RpDataManager.CharacterState.EXISTS, skinRpEnabled, skinRpValidated,
                        profile.isFirstIntroductionCompleted());
                switch (step) {
                    case CHARACTER_CREATION:
                        openCreation(player);
                        break;
                    case SKIN_RP_CREATION:
                        SkinRpPackets.ensureFirstCreation(player);
                        break;
                    case INTRODUCTION:
                        // Calling this again while the introduction is already running does not
                        // open it a second time.
                        if (!isIntroductionRunning(player)) {
                            openIntroduction(player);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The target's profile is sent to the viewer, who may be someone else. The created and
     * ownership flags are written before the journal, and the reader uses them to know whether a
     * journal block follows.
     */
    public static void openProfile(class_3222 viewer, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        class_2540 data = new class_2540(Unpooled.buffer());
        boolean created = profile.isFirstJoinCompleted();
        data.writeBoolean(created);
        data.method_10814(profile.getFirstName());
        data.method_10814(profile.getLastName());
        data.writeInt(profile.getAge());
        data.method_10814(profile.getShortDescription());
        data.method_10814(profile.getRpTitle());
        data.method_10814(profile.getVisibleOccupation());
        data.method_10814(profile.getFormattedCode());
        data.method_10814(profile.getGuildRank());
        data.writeInt(profile.getReputation());
        data.method_10814(profile.getReputationTitle());
        // Ownership is decided by comparing method_5667 of the viewer and the target, not by
        // comparing the player objects.
        boolean ownProfile = viewer.method_5667().equals(target.method_5667());
        data.writeBoolean(ownProfile);
        // The journal is only sent to the profile's owner
        if (created && ownProfile) {
            writeJournalData(data, target, profile);
        }
        ServerPlayNetworking.send(viewer, OPEN_PROFILE, data);
    }

}
