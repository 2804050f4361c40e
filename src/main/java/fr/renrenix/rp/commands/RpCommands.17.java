package fr.renrenix.rp.commands;
import com.mojang.brigadier.context.CommandContext;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RenrenixBackupManager;
import fr.renrenix.rp.data.RenrenixDiagnosticManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.DataSchemaManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.ProgressionManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RankUnlockMessageManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class RpCommands {

    private static int listRenrenixBackups(class_2168 source) {
        var backups = RenrenixBackupManager.list(source.method_9211());
        reply(source, RpText.header("Sauvegardes Renrenix"));
        if (backups.isEmpty()) {
            reply(source, RpText.readable("Aucune sauvegarde disponible.", class_124.field_1080));
            return 1;
        }
        for (var backup : backups) {
            reply(source, RpText.field(backup.id(), backup.files() + " fichier(s) — " + formatBytes(backup.totalBytes()) + " — " + backup.reason()));
        }
        // Returns the backup count, or 1 when there are none, so an empty list is not reported as
        // a failure.
        return backups.size();
    }

    private static int verifyRenrenixBackup(class_2168 source, String id) {
        var result = RenrenixBackupManager.verify(source.method_9211(), id);
        reply(source, result.success() ? RpText.success(result.message() + " " + formatBytes(result.totalBytes()) + ".") : RpText.error(result.message()));
        // At most 10 verification errors are shown, to keep chat readable.
        result.errors().stream().limit(10).forEach(error -> reply(source, RpText.error(error)));
        return result.success() ? 1 : 0;
    }

    /**
     * Only verifies the backup and prints the confirmation command. Nothing is scheduled until the
     * "confirmer" form calls requestRenrenixRestore.
     */
    private static int warnRenrenixRestore(class_2168 source, String id) {
        var result = RenrenixBackupManager.verify(source.method_9211(), id);
        if (!result.success()) {
            reply(source, RpText.error("Restauration impossible : " + result.message()));
            return 0;
        }
        reply(source, RpText.warning("Cette restauration remplacera les données Renrenix actuelles au prochain redémarrage."));
        reply(source, RpText.warning("Confirmez avec : /renrenix sauvegarde restaurer " + id + " confirmer"));
        return 1;
    }

    private static int requestRenrenixRestore(class_2168 source, String id) {
        var result = RenrenixBackupManager.requestRestore(source.method_9211(), id, source.method_9214());
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Logged only when the request was accepted. Per the message, the restore happens at
            // the next start.
            staffLog(source, "renrenix sauvegarde restaurer " + id + " au prochain demarrage");
        }
        return result.success() ? 1 : 0;
    }

    private static int runRenrenixDiagnostic(class_2168 source) {
        var report = RenrenixDiagnosticManager.run(source.method_9211());
        reply(source, RpText.header("Diagnostic Renrenix"));
        reply(source, RpText.field("Registres",
                report.profiles() + " profils, " + report.npcs() + " PNJ, " + report.properties()
                        + " propriétés, " + report.factions() + " mini-guildes, " + report.jails() + " cellules"));
        reply(source, RpText.field("Fichiers JSON", Integer.toString(report.jsonFiles())));
        reply(source, RpText.field("Résultat", report.errors() + " erreur(s), " + report.warnings() + " avertissement(s)"));
        if (report.issues().isEmpty()) {
            reply(source, RpText.success("Aucune incohérence détectée."));
        } else {
            // Shows at most 30 issues. The count of the rest is printed after them.
            for (var issue : report.issues().stream().limit(30).toList()) {
                reply(source, issue.severity() == RenrenixDiagnosticManager.Severity.ERROR
                        ? RpText.error("[" + issue.code() + "] " + issue.message())
                        : RpText.warning("[" + issue.code() + "] " + issue.message()));
            }
            if (report.issues().size() > 30) {
                reply(source, RpText.warning((report.issues().size() - 30) + " problème(s) supplémentaire(s) non affiché(s)."));
            }
        }
        staffLog(source, "renrenix diagnostic erreurs=" + report.errors() + " avertissements=" + report.warnings());
        // The result comes from report.healthy(), not from the issue list, so warnings alone may
        // still return 1.
        return report.healthy() ? 1 : 0;
    }

    private static int runRenrenixHealth(class_2168 source) {
        RenrenixHealthManager.Snapshot health = RenrenixHealthManager.snapshot(source.method_9211());
        ContentCatalogManager.Summary catalog = health.catalog();
        int schemaVersion = DataSchemaManager.currentVersion(source.method_9211());
        reply(source, RpText.header("Santé d'Renrenix"));
        reply(source, RpText.field("Serveur", String.format(Locale.ROOT, "%.1f TPS · %.2f ms par tick", health.tps(), health.averageTickMs())));
        reply(source, RpText.field("Mémoire", formatBytes(health.usedMemory()) + " utilisés · " + formatBytes(health.committedMemory()) + " réservés · maximum " + formatBytes(health.maxMemory()) + " (" + Math.round(health.memoryUsageRatio() * 100.0D) + " %)"));
        reply(source, RpText.field("Joueurs", health.onlinePlayers() + " en ligne · " + health.storedProfiles() + " profils sauvegardés"));
        reply(source, RpText.field("Monde RP", health.npcs() + " PNJ · " + health.properties() + " propriétés · " + health.mobZones() + " zones de mobs · " + health.allowedMobZones() + " autorisations"));
        reply(source, RpText.field("Traversées", health.activeCrossings() + " active(s) · " + health.activeTravelers() + " voyageur(s)"));
        // The "/3" is a fixed text, not read from DataSchemaManager.
        reply(source, RpText.field("Données", "schéma v" + schemaVersion + "/3 · " + health.jsonCacheEntries() + " entrée(s) JSON en cache"));
        reply(source, RpText.field("Catalogue", catalog.quests() + " quêtes · " + catalog.spells() + " sorts · " + catalog.dialogues() + " dialogues · " + catalog.rewards() + " récompenses"));
        // Any single alert makes the command return 0: memory at or above 85 % of the maximum, TPS
        // below 18, or at least one catalog issue. Example: a ratio of 0.853 displays as 85 % and
        // triggers the memory alert.
        boolean warning = false;
        if (health.memoryUsageRatio() >= 0.85D) {
            reply(source, RpText.warning("La mémoire Java dépasse 85 %. Un diagnostic est recommandé."));
            warning = true;
        }
        if (health.tps() < 18.0D) {
            reply(source, RpText.warning("Le serveur est ralenti : TPS inférieur à 18."));
            warning = true;
        }
        if (catalog.issues() > 0) {
            reply(source, RpText.warning(catalog.issues() + " incohérence(s) dans le catalogue. Utilisez /renrenix diagnostic."));
            warning = true;
        }
        if (!warning) {
            reply(source, RpText.success("Aucune alerte de santé détectée."));
        }
        return warning ? 0 : 1;
    }

    private static int createCatalogQuest(class_2168 source, String catalogId) {
        ContentCatalogManager.QuestCreationResult result = ContentCatalogManager.createQuest(source.method_9211(), catalogId, actor(source));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Logged only on success, with the id of the created quest.
            staffLog(source, "renrenix catalogue quete creer id=" + catalogId + " quete=" + result.questId());
            return 1;
        }
        return 0;
    }

    /**
     * Binary units with Locale.ROOT, so the decimal separator is always a dot. Examples: 1023
     * gives "1023 o", 1536 gives "1.5 Kio", 3145728 gives "3.0 Mio". There is no larger unit, so
     * gigabyte values stay in Mio.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " o";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f Kio", bytes / 1024.0D);
        }
        return String.format(Locale.ROOT, "%.1f Mio", bytes / 1_048_576.0D);
    }

    private static int spawnDebugCorpse(class_2168 source, String name) {
        class_3222 staff = getPlayerOrNull(source);
        // Console and other non-player sources are refused with an error and return 0.
        if (staff == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        DeathManager.spawnDebugCorpse(staff, name);
        staffLog(source, "renrenix cadavre " + name);
        return 1;
    }

    private static int removeNearestDebugCorpse(class_2168 source) {
        class_3222 staff = getPlayerOrNull(source);
        if (staff == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        // False means no nearby test corpse was found. Nothing is logged in that case.
        if (!DeathManager.removeNearestDebugCorpse(staff)) {
            reply(source, RpText.error("Aucun cadavre de test proche à retirer."));
            return 0;
        }
        reply(source, RpText.success("Cadavre de test retiré."));
        staffLog(source, "renrenix cadavre retirer");
        return 1;
    }

    private static int clearDebugCorpses(class_2168 source) {
        int count = DeathManager.clearDebugCorpses(source.method_9211());
        reply(source, RpText.success(count + " cadavre(s) de test retiré(s)."));
        staffLog(source, "renrenix cadavre nettoyer count=" + count);
        // Never below 1, so clearing when there are no test corpses still counts as success.
        return Math.max(1, count);
    }

    /**
     * Check order matters. Rank syntax comes first, then the online target, then the guild card,
     * then actor permissions, then direction and step size, and only then any change. Each refusal
     * replies and returns 0 before the profile is touched.
     */
    private static int setRank(class_2168 source, int code, String rank, boolean up) {
        if (!GuildRank.isValid(rank)) {
            reply(source, RpText.error("Rang invalide. Rangs valides : G, F, E, D, C, B, A, S, S+"));
            return 0;
        }
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!profile.hasGuildCard()) {
            reply(source, RpText.error("Ce joueur n'a pas de plaquette de guilde."));
            return 0;
        }

        String targetRank = GuildRank.normalize(rank);
        String currentRank = profile.getGuildRank();
        RenrenixConfig.GuildProgressionSettings progressionSettings = RenrenixConfig.get(source.method_9211()).guildProgression;
        boolean staffOverride = RenrenixPermissions.isStaff(source);
        // Staff skip the job-based checks below and the single-step rules further down, but still
        // have to move in the direction of the command.
        if (!staffOverride) {
            class_3222 actorPlayer = CommandSupport.getPlayerOrNull(source);
            if (actorPlayer == null) {
                reply(source, RpText.error("Cette action doit etre effectuee en jeu."));
                return 0;
            }
            // Refuses a change to the actor's own rank by comparing the two players' identifiers
            // rather than their names.
            if (actorPlayer.method_5667().equals(target.method_5667())) {
                reply(source, RpText.error("Vous ne pouvez pas modifier votre propre rang."));
                return 0;
            }
            String actorJob = RpDataManager.get(actorPlayer).getJob();
            String targetJob = profile.getJob();
            if ("maitreguilde".equals(targetJob)) {
                reply(source, RpText.error("Le Maitre de Guilde ne peut pas etre modifie par cette commande."));
                return 0;
            }
            if ("officierguilde".equals(actorJob) && "officierguilde".equals(targetJob)) {
                reply(source, RpText.error("Un Officier ne peut pas modifier un autre Officier."));
                return 0;
            }
        }

        // Direction is checked for everyone, staff included: /rankup rejects equal or lower ranks,
        // and /rankdown does the same in reverse below.
        if (up && !GuildRank.isPromotion(currentRank, targetRank)) {
            reply(source, RpText.error("/rankup peut uniquement augmenter le rang actuel (" + currentRank + ")."));
            return 0;
        }
        if (up && !staffOverride) {
            GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(profile, progressionSettings);
            // A non-staff promotion must name exactly the rank that eligibility computes, so ranks
            // cannot be skipped even when the requested rank is higher.
            if (!targetRank.equals(eligibility.targetRank())) {
                reply(source, RpText.error("La promotion de Guilde doit viser le rang suivant : " + eligibility.targetRank() + "."));
                return 0;
            }
            if (!GuildProgressionManager.isReadyForManualPromotion(profile, targetRank, progressionSettings)) {
                reply(source, RpText.error("Dossier de promotion non prêt : " + eligibility.validatedQuests() + "/" + eligibility.requiredQuests()
                        + " quêtes, réputation " + eligibility.reputation() + "/" + eligibility.requiredReputation()
                        + ", revue=" + profile.getPromotionReviewStatus() + "."));
                return 0;
            }
        }
        if (!up && !GuildRank.isDemotion(currentRank, targetRank)) {
            reply(source, RpText.error("/rankdown peut uniquement baisser le rang actuel (" + currentRank + ")."));
            return 0;
        }
        if (!up && !staffOverride) {
            GuildRank current = GuildRank.fromString(currentRank);
            // The only allowed non-staff demotion is the rank declared just before the current
            // one. An unrecognised current rank, or one already at the first position, gives null
            // and the demotion is refused.
            GuildRank expected = current == null || current.ordinal() == 0 ? null : GuildRank.values()[current.ordinal() - 1];
            if (expected == null || !targetRank.equals(expected.id())) {
                reply(source, RpText.error("La retrogradation de Guilde doit viser le rang precedent : " + (expected == null ? currentRank : expected.id()) + "."));
                return 0;
            }
        }

        // Captured before any change so that a failed save can put the in-memory profile back to
        // this state. Every mutation between here and the save must be covered by this snapshot,
        // or a failed save leaves it applied in memory.
        RpProfile.GuildProgressionMutationState beforeMutation = profile.guildProgressionMutationState();
        profile.setGuildRank(targetRank);
        if (up) {
            GuildProgressionManager.recordManualPromotion(profile, targetRank, progressionSettings, System.currentTimeMillis());
        } else {
            profile.recordManualDemotion();
        }
        profile.addPromotionHistory(actor(source), up ? "promu" : "rétrogradé", currentRank, targetRank);
        // Saved before the cards are synced, the target is told, or the change is logged, so a
        // failed save leaves no visible trace of a rank change that was not persisted.
        boolean saved = RpDataManager.save(target);
        if (!saved) {
            profile.restoreGuildProgressionMutationState(beforeMutation);
            reply(source, RpText.error("Changement de rang annulé : le dossier n'a pas pu être sauvegardé."));
            return 0;
        }
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        if (up) {
            reply(source, RpText.success(name + " est promu au rang " + targetRank + "."));
            target.method_7353(RpText.success("Vous êtes promu au rang " + targetRank + "."), false);
            RankUnlockMessageManager.notifyPromotion(target, targetRank);
            staffLog(source, "rankup " + name + " " + currentRank + " -> " + targetRank + " staffOverride=" + staffOverride);
        } else {
            reply(source, RpText.success(name + " est rétrogradé au rang " + targetRank + "."));
            target.method_7353(RpText.error("Vous êtes rétrogradé au rang " + targetRank + "."), false);
            staffLog(source, "rankdown " + name + " " + currentRank + " -> " + targetRank + " staffOverride=" + staffOverride);
        }
        return 1;
    }

    private static boolean isAllowedJob(class_2168 source, String job) {
        // This method replies with the error itself, so callers should only return on false.
        if (!JobType.isValid(job)) {
            reply(source, RpText.error("Métier invalide."));
            return false;
        }
        if (!RenrenixPermissions.canUseSensitiveJob(source, job)) {
            reply(source, RpText.error("Seul le staff peut utiliser ce métier."));
            return false;
        }
        return true;
    }

    private record WeatherPreset(String label, int clearTicks, int rainTicks, boolean raining, boolean thundering) {
    }

    private record CalendarPreset(String title, String message) {
    }

    private static boolean moneyModuleEnabled(class_2168 source) {
        return CommandSupport.moneyModuleEnabled(source);
    }

    private static boolean npcModuleEnabled(class_2168 source) {
        return CommandSupport.npcModuleEnabled(source);
    }

    private static class_3222 findOnlineByCode(class_2168 source, int code) {
        return CommandSupport.findOnlineByCode(source, code);
    }

    private static class_3222 findOnlinePlayerOrCode(class_2168 source, String value) {
        // Exact name lookup first, so a player whose name is all digits is found by name before
        // any code lookup. A value that is not an integer ends in the error reply and null, and
        // the caller should not reply again.
        class_3222 target = source.method_9211().method_3760().method_14566(value);
        if (target != null) {
            return target;
        }
        try {
            target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            target = null;
        }
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce pseudo ou ce code."));
        }
        return target;
    }

    private static class_3222 commandPlayer(class_2168 source) {
        return CommandSupport.commandPlayer(source);
    }

    private static DungeonSelectionManager.Selection requireDungeonSelection(class_2168 source) {
        return CommandSupport.requireDungeonSelection(source);
    }

    private static class_3222 getPlayerOrNull(class_2168 source) {
        return CommandSupport.getPlayerOrNull(source);
    }

    private static void reply(class_2168 source, class_2561 message) {
        CommandSupport.reply(source, message);
    }

    private static class_3222 findOnlinePlayer(MinecraftServer server, String name) {
        // Trimmed, case-insensitive exact match. The first match in the online list wins. A null
        // name is treated as an empty string.
        String cleanName = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_5477().getString().toLowerCase(Locale.ROOT).equals(cleanName)) {
                return player;
            }
        }
        return null;
    }

    private static String signed(int value) {
        // Zero has no sign: 5 gives "+5", 0 gives "0", -3 gives "-3".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    private static String salarySilverEquivalent(int salaryGold) {
        return CommandSupport.salarySilverEquivalent(salaryGold);
    }

    private static String formatMasteredJobs(RpProfile profile) {
        List<String> jobs = profile.getMasteredJobs().stream()
                .map(JobType::visibleName)
                .toList();
        return ProgressionManager.compactList(jobs, "Aucun");
    }

    private static String compactProgressionEntry(String entry) {
        // Null or blank entries show as "Aucune".
        if (entry == null || entry.isBlank()) return "Aucune";
        String compact = entry.trim();
        int dateSeparator = compact.indexOf(" - ");
        // The prefix is dropped only when text follows " - ". A trailing " - " keeps the whole
        // entry.
        if (dateSeparator >= 0 && dateSeparator + 3 < compact.length()) {
            compact = compact.substring(dateSeparator + 3).trim();
        }
        int detailsSeparator = compact.indexOf(" | ");
        if (detailsSeparator >= 0) {
            compact = compact.substring(0, detailsSeparator).trim();
        }
        // The result is capped at 72 characters: longer text keeps 69 characters plus "...".
        // Example: "x - Quête finie | détails" becomes "Quête finie".
        return compact.length() <= 72 ? compact : compact.substring(0, 69) + "...";
    }

    private static String formatPos(class_243 pos) {
        return CommandSupport.formatPos(pos);
    }

    private static String housingText(class_3222 player) {
        String inn = InnRoomManager.housingText(player);
        // A room at the inn takes priority. The property text is used only when the inn text is
        // exactly this sentinel string, so a change in InnRoomManager's wording would hide
        // properties.
        if (!"Aucun logement actif".equals(inn)) return inn;
        return PropertyManager.housingText(player);
    }

    private static String cleanChat(CommandContext<class_2168> context, String argument) {
        return CommandSupport.cleanChat(context, argument);
    }

    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        CommandSupport.giveOrDrop(player, stack);
    }

    private static boolean requireCreated(class_3222 player, RpProfile profile) {
        return CommandSupport.requireCreated(player, profile);
    }

    private static boolean requireCreated(class_2168 source, RpProfile profile) {
        return CommandSupport.requireCreated(source, profile);
    }

    private static void staffLog(class_2168 source, String action) {
        CommandSupport.staffLog(source, action);
    }

    private static <T> List<T> paged(class_2168 source, List<T> values, int requestedPage, int pageSize, String title, String command) {
        return CommandSupport.paged(source, values, requestedPage, pageSize, title, command);
    }

    private static String actor(class_2168 source) {
        return CommandSupport.actor(source);
    }
}
