package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.AccessZoneMode;
import fr.renrenix.rp.data.RenrenixBackupManager;
import fr.renrenix.rp.data.RenrenixMobDropManager;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.JobSpawnManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.PendingJobChangeManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.magic.MagicRules;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class RpCommands {
    /**
     * These are local aliases for the shared suggestion providers used by the code and job
     * arguments.
     */
    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    private static final SuggestionProvider<class_2168> CODE_SUGGESTIONS = CommandSuggestions.CODE_SUGGESTIONS;

    /**
     * Returns the number of zones listed, or 1 when there are none, so an empty list still counts
     * as a successful run.
     */
    private static int listAccessZones(class_2168 source) {
        List<AccessZoneManager.AccessZone> zones = AccessZoneManager.list(source.method_9211());
        if (zones.isEmpty()) {
            reply(source, RpText.info("Aucun quartier RP configuré."));
            return 1;
        }
        for (AccessZoneManager.AccessZone zone : zones) {
            reply(source, RpText.info(zone.format()));
        }
        return zones.size();
    }

    private static int createAccessZone(
        class_2168 source,
        String rank,
        int reputation,
        String name
    ) {
        if (!GuildRank.isValid(rank)) {
            reply(source, RpText.error(
                    "Rang invalide. Rangs valides : " + String.join(", ", GuildRank.IDS) + "."));
            return 0;
        }

        // The name is cut to 48 characters before the text check. That check then also enforces
        // the 48-character limit.
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            reply(source, RpText.error("Nom de quartier invalide ou trop long."));
            return 0;
        }

        // The rank and name are checked before the selection is looked up, so an invalid command
        // never reads the selection. Any failure returns 0 before a zone is created.
        DungeonSelectionManager.Selection selection = requireDungeonSelection(source);
        if (selection == null) return 0;

        AccessZoneManager.AccessZone zone = AccessZoneManager.create(
                source.method_9225(),
                cleanName,
                selection.first(),
                selection.second(),
                rank,
                reputation
        );
        // A null result means the zone could not be saved, and no zone exists afterwards.
        if (zone == null) {
            reply(source, RpText.error(
                    "Impossible de sauvegarder le quartier RP. Aucune zone n'a été créée."));
            return 0;
        }
        reply(source, RpText.success("Quartier RP créé : " + zone.format()));
        staffLog(source, "quartier create #" + zone.id + " " + cleanName + " rang " + zone.minRank + " reputation " + zone.minReputation);
        return 1;
    }

    private static int setAccessZonePermit(
        class_2168 source,
        int id,
        String permit
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setPermit(
                source.method_9211(),
                id,
                RpValidation.trim(permit, 48)
        );
        return feedbackAccessZoneRequirement(source, zone, "permis");
    }

    private static int setAccessZoneMode(
        class_2168 source,
        int id,
        String value
    ) {
        // The mode is checked before the zone is looked up. A zone that exists but still returns
        // null means the save failed, which is reported apart from an unknown id.
        AccessZoneMode mode = AccessZoneMode.fromCommand(value);
        if (mode == null) {
            reply(source, RpText.error(
                    "Mode invalide. Modes valides : " + String.join(", ", AccessZoneMode.commandIds()) + "."));
            return 0;
        }
        if (!AccessZoneManager.exists(source.method_9211(), id)) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }
        AccessZoneManager.AccessZone zone = AccessZoneManager.setMode(source.method_9211(), id, mode);
        if (zone == null) {
            reply(source, RpText.error(
                    "Impossible de sauvegarder le nouveau mode. Le quartier reste inchangé."));
            return 0;
        }
        reply(source, RpText.success("Mode du quartier mis à jour : " + zone.format()));
        staffLog(source, "quartier mode #" + zone.id + " " + mode.storageId());
        return 1;
    }

    private static int setAccessZoneMastery(
        class_2168 source,
        int id,
        String job
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setMastery(
                source.method_9211(),
                id,
                JobType.normalize(job)
        );
        return feedbackAccessZoneRequirement(source, zone, "maitrise");
    }

    private static int setAccessZoneDungeons(
        class_2168 source,
        int id,
        int amount
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setDungeonRequirement(
                source.method_9211(),
                id,
                amount
        );
        return feedbackAccessZoneRequirement(source, zone, "donjons");
    }

    private static int setAccessZoneCriminalBlock(
        class_2168 source,
        int id,
        boolean enabled
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setCriminalRecordBlock(
                source.method_9211(),
                id,
                enabled
        );
        return feedbackAccessZoneRequirement(source, zone, "casier");
    }

    private static int setAccessZoneFaction(
        class_2168 source,
        int id,
        int factionId,
        String mode
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setFactionRequirement(
                source.method_9211(),
                id,
                factionId,
                mode
        );
        return feedbackAccessZoneRequirement(source, zone, "faction");
    }

    /**
     * This is the shared reply for the permit, mastery, dungeon, criminal record and faction
     * setters. A null zone is always reported as not found. The type label appears both in the
     * reply and in the audit line.
     */
    private static int feedbackAccessZoneRequirement(
        class_2168 source,
        AccessZoneManager.AccessZone zone,
        String type
    ) {
        if (zone == null) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Condition de quartier mise à jour (" + type + ") : " + zone.format()));
        staffLog(source, "quartier requirement " + type + " #" + zone.id);
        return 1;
    }

    /**
     * The audit line is written only when the delete succeeds.
     */
    private static int deleteAccessZone(class_2168 source, int id) {
        if (!AccessZoneManager.delete(source.method_9211(), id)) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }

        reply(source, RpText.success("Quartier RP supprimé : #" + id + "."));
        staffLog(source, "quartier delete #" + id);
        return 1;
    }

    /**
     * "guide" and "aide" are aliases that open the same guide.
     */
    private static void registerGuide(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("guide").executes(context -> openPlayerGuide(context.getSource())));
        dispatcher.register(class_2170.method_9247("aide").executes(context -> openPlayerGuide(context.getSource())));
    }

    /**
     * The player lookup can throw CommandSyntaxException, which Brigadier reports to the sender
     * instead of opening the guide.
     */
    private static int openPlayerGuide(class_2168 source) throws CommandSyntaxException {
        RenrenixPackets.openPlayerGuide(source.method_9207());
        return 1;
    }

    /**
     * The root node needs staff permission. Some subcommands add a stricter check on top of it,
     * such as administrator or staff panel access.
     */
    private static void registerRenrenix(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("renrenix")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("reload").executes(context -> {
                    // The reloads run in this fixed order, and one audit entry covers all of them.
                    RenrenixConfig.reload(context.getSource().method_9211());
                    ContentCatalogManager.reload(context.getSource().method_9211());
                    MagicRules.reload(context.getSource().method_9211());
                    RegenerativeMiningManager.reload(context.getSource().method_9211());
                    RenrenixMobDropManager.reload(context.getSource().method_9211());
                    StaffAuditLogger.log(context.getSource().method_9211(), "monde", context.getSource().method_9214(), "ressources reload global");
                    reply(context.getSource(), RpText.success("Configuration Renrenix rechargée."));
                    return 1;
                }))
                .then(class_2170.method_9247("save").executes(context -> {
                    // Saves player data first, then the current configuration.
                    RpDataManager.saveAll(context.getSource().method_9211());
                    RenrenixConfig.saveCurrent(context.getSource().method_9211());
                    reply(context.getSource(), RpText.success("Données Renrenix sauvegardées."));
                    return 1;
                }))
                .then(RenrenixInspectCommands.command())
                .then(class_2170.method_9247("diagnostic")
                    .requires(RenrenixPermissions::isAdministrator)
                    .executes(context -> runRenrenixDiagnostic(context.getSource())))
                .then(class_2170.method_9247("health").executes(context -> runRenrenixHealth(context.getSource())))
                .then(class_2170.method_9247("panel")
                    .requires(RenrenixPermissions::canUseStaffPanel)
                    .executes(context -> {
                        RenrenixPackets.openStaffHub(context.getSource().method_9207());
                        return 1;
                    })
                    .then(class_2170.method_9247("justice").executes(context -> {
                        RenrenixPackets.openStaffJusticeBoard(context.getSource().method_9207());
                        return 1;
                    })))
                .then(class_2170.method_9247("content")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("quest").then(class_2170.method_9244("id", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(ContentCatalogManager.enabledQuestIds(context.getSource().method_9211()), builder))
                        .executes(context -> createCatalogQuest(context.getSource(), StringArgumentType.getString(context, "id"))))))
                .then(class_2170.method_9247("sauvegarde")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("creer")
                        .executes(context -> createRenrenixBackup(context.getSource(), "Sauvegarde manuelle"))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                            .executes(context -> createRenrenixBackup(context.getSource(), StringArgumentType.getString(context, "raison")))))
                    .then(class_2170.method_9247("liste").executes(context -> listRenrenixBackups(context.getSource())))
                    .then(class_2170.method_9247("verifier")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                            .suggests((context, builder) -> class_2172.method_9264(RenrenixBackupManager.list(context.getSource().method_9211()).stream().map(RenrenixBackupManager.BackupInfo::id), builder))
                            .executes(context -> verifyRenrenixBackup(context.getSource(), StringArgumentType.getString(context, "id")))))
                    .then(class_2170.method_9247("restaurer")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                            .suggests((context, builder) -> class_2172.method_9264(RenrenixBackupManager.list(context.getSource().method_9211()).stream().map(RenrenixBackupManager.BackupInfo::id), builder))
                            .executes(context -> warnRenrenixRestore(context.getSource(), StringArgumentType.getString(context, "id")))
                            .then(class_2170.method_9247("confirmer")
                                .executes(context -> requestRenrenixRestore(context.getSource(), StringArgumentType.getString(context, "id")))))))
                .then(class_2170.method_9247("metier")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("differer")
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                            .suggests(CODE_SUGGESTIONS)
                            .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> scheduleOfflineJob(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "code"),
                                    StringArgumentType.getString(context, "job")
                                )))))
                    .then(class_2170.method_9247("annuler")
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                            .suggests(CODE_SUGGESTIONS)
                            .executes(context -> cancelOfflineJob(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code")
                            ))))
                    .then(class_2170.method_9247("liste").executes(context -> listOfflineJobs(context.getSource()))))
                .then(class_2170.method_9247("cadavre")
                    .executes(context -> spawnDebugCorpse(context.getSource(), "Ragdoll de Test"))
                    .then(class_2170.method_9247("retirer").executes(context -> removeNearestDebugCorpse(context.getSource())))
                    .then(class_2170.method_9247("nettoyer").executes(context -> clearDebugCorpses(context.getSource())))
                    .then(class_2170.method_9247("clear").executes(context -> clearDebugCorpses(context.getSource())))
                    .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                        .executes(context -> spawnDebugCorpse(context.getSource(), StringArgumentType.getString(context, "nom")))))
                .then(class_2170.method_9247("info").then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> {
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    RpProfile profile = RpDataManager.get(target);
                    long balance = MoneyManager.getBalance(target);

                    class_5250 info = RpText.header("Renrenix Info")
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Joueur", target.method_5477().getString()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("RP", profile.getDisplayName(target.method_5477().getString())))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.codeField("Code", profile.getFormattedCode()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Métier", profile.getVisibleOccupation()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Rang", profile.getGuildRank()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Plaquette", profile.hasGuildCard() ? "Oui" : "Non"))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.codeField("Monnaie", String.valueOf(balance)))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Réputation", profile.getReputation() + " (" + profile.getReputationTitle() + ")"));
                    JusticeManager.CriminalRecord record = JusticeManager.getRecord(context.getSource().method_9211(), target.method_5667());
                    // The Justice line is added only when the player has a criminal record.
                    if (record != null) {
                        info.method_10852(class_2561.method_43470("\n"))
                            .method_10852(RpText.field("Justice", record.summary()));
                    }

                    reply(context.getSource(), info);

                    // Only the five most recent entries of each history are shown
                    List<String> history = profile.getPromotionHistory();
                    int start = Math.max(0, history.size() - 5);
                    for (int i = start; i < history.size(); i++) {
                        String entry = history.get(i);
                        reply(context.getSource(), RpText.staff("Historique : " + entry));
                    }
                    List<String> questHistory = profile.getQuestHistory();
                    int questStart = Math.max(0, questHistory.size() - 5);
                    for (int i = questStart; i < questHistory.size(); i++) {
                        String entry = questHistory.get(i);
                        reply(context.getSource(), RpText.staff("Quête : " + entry));
                    }

                    return 1;
                })))
        );
    }

    /**
     * Applies a job change to the player with this code. If the player is online, the change takes
     * effect now. Otherwise it is queued and written to the stored profile. Returns 1 on success
     * and 0 on any refusal.
     */
    private static int scheduleOfflineJob(class_2168 source, int code, String rawJob) {
        if (!JobType.isValid(rawJob)) {
            reply(source, RpText.error("Métier invalide."));
            return 0;
        }

        String nextJob = JobType.normalize(rawJob);
        class_3222 online = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (online != null) {
            RpProfile profile = RpDataManager.get(online);
            String previousJob = profile.getJob();
            // Choosing the job the player already has is refused with a warning. Nothing is saved,
            // synced or logged.
            if (previousJob.equals(nextJob)) {
                reply(source, RpText.warning("Ce joueur possède déjà ce métier."));
                return 0;
            }

            // The new job is set and saved before the guild cards are synced, because the sync is
            // given this profile. The previous job was read before this line, so the loadout
            // transition still sees the old job.
            profile.setJob(nextJob);
            RpDataManager.save(online);
            GuildCardItem.syncOwnedCards(online, profile);
            JobLoadoutManager.TransitionResult transition = JobLoadoutManager.transition(
                    online,
                    previousJob,
                    nextJob
            );
            // The teleport and the player message come after the loadout transition, so the player
            // lands at the new job's spawn with the new loadout.
            JobSpawnManager.teleportToJobSpawn(online, nextJob);
            online.method_7353(
                RpText.success("Votre métier est maintenant : "
                    + JobType.assignmentNameForPlayer(nextJob) + "."),
                false
            );
            // The reclaimed item count is added to the staff reply only when at least one item was
            // taken back.
            reply(source, RpText.success(
                    "Métier appliqué immédiatement au joueur connecté."
                            + (transition.reclaimed().items() > 0
                                ? " Ancienne dotation récupérée : "
                                    + transition.reclaimed().items() + " objet(s)."
                                : "")));
            staffLog(source, "renrenix metier appliquer " + code + " -> " + nextJob);
            return 1;
        }

        RpProfile profile = RpDataManager.findProfileByCode(source.method_9211(), code).orElse(null);
        if (profile == null) {
            // The code is zero-padded to four digits. For example, 42 is shown as "0042", which
            // matches the 1–9999 range the command accepts.
            reply(source, RpText.error(
                    "Aucun profil connu avec le code " + String.format(Locale.ROOT, "%04d", code) + "."));
            return 0;
        }

        String previousJob = profile.getJob();
        // The queued change is recorded before the stored profile is rewritten. The job read above
        // is still the old one, and it is kept as the change's previous job.
        PendingJobChangeManager.Result scheduled = PendingJobChangeManager.schedule(
                source.method_9211(),
                code,
                previousJob,
                nextJob,
                source.method_9214()
        );
        if (!scheduled.success()) {
            reply(source, RpText.error(scheduled.message()));
            return 0;
        }

        // Rolls back the queued change if the stored profile cannot be written, so no pending
        // change is left without a matching stored job.
        if (!RpDataManager.updateProfileByCode(source.method_9211(), code, stored -> stored.setJob(nextJob))) {
            PendingJobChangeManager.cancel(source.method_9211(), code);
            reply(source, RpText.error("Impossible de mettre à jour le profil hors ligne."));
            return 0;
        }

        reply(source, RpText.success(scheduled.message()
                + " La dotation et la plaquette seront synchronisées à la prochaine connexion."));
        staffLog(source, "renrenix metier differer " + code + " " + previousJob + " -> " + nextJob);
        return 1;
    }

    /**
     * The audit line is written only when the cancel succeeds. The return value follows the same
     * result.
     */
    private static int cancelOfflineJob(class_2168 source, int code) {
        PendingJobChangeManager.Result result = PendingJobChangeManager.cancel(source.method_9211(), code);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "renrenix metier annuler " + code);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The header is always sent. Returns the number of pending changes, or 1 when none are
     * waiting.
     */
    private static int listOfflineJobs(class_2168 source) {
        List<PendingJobChangeManager.PendingView> pending = PendingJobChangeManager.list(source.method_9211());
        reply(source, RpText.header("Changements de métier différés"));
        if (pending.isEmpty()) {
            reply(source, RpText.readable("Aucun changement en attente.", class_124.field_1080));
            return 1;
        }
        for (PendingJobChangeManager.PendingView change : pending) {
            reply(source, RpText.field(
                    String.format(Locale.ROOT, "%04d", change.playerCode()),
                    JobType.staffName(change.previousJob()) + " vers "
                            + JobType.staffName(change.nextJob()) + " — demandé par " + change.actor()
            ));
        }
        return pending.size();
    }

    /**
     * The audit line, which includes the backup id and the reason, is written only when the backup
     * is created.
     */
    private static int createRenrenixBackup(class_2168 source, String reason) {
        RenrenixBackupManager.BackupResult result = RenrenixBackupManager.create(source.method_9211(), reason);
        reply(source, result.success()
                ? RpText.success(result.message() + " " + result.files() + " fichier(s), "
                    + formatBytes(result.totalBytes()) + ".")
                : RpText.error(result.message()));
        if (result.success()) staffLog(source, "renrenix sauvegarde creer " + result.id() + " raison=" + reason);
        return result.success() ? 1 : 0;
    }
}
