/*
 * Runs a read-only consistency check over the mod's stored data and returns a Report listing every
 * problem it found. It first checks that each stored JSON file parses and that the schema version
 * is 3, then adds catalog issues. It then walks profiles, NPCs, properties, factions, jails, mob
 * zones, loadouts and pending job changes in that order. Each pass fills ID sets or the
 * player-code map that later passes use to spot dangling references, so the order of the passes
 * matters. All problems go into one shared list through error and warning, and are counted at the
 * end.
 */
package fr.renrenix.rp.data;

import com.google.gson.JsonParser;

import fr.renrenix.rp.jobs.JobType;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Analyse locale des données persistantes d'Renrenix.
 * Toutes les vérifications sont en lecture seule et bornées au stockage serveur du mod.
 */
public final class RenrenixDiagnosticManager {
    /**
     * There are only two severities, so the warning count in run can be taken as the total minus
     * the errors.
     */
    public enum Severity { ERROR, WARNING }

    /**
     * The code is a fixed upper-case key for the kind of problem, and the message names the record
     * it concerns.
     */
    public record Issue(Severity severity, String code, String message) {
    }

    /**
     * The entity counts come from the stored data. The errors and warnings fields always add up to
     * issues.size().
     */
    public record Report(
            String generatedAt,
            int profiles,
            int npcs,
            int properties,
            int factions,
            int jails,
            int jsonFiles,
            int errors,
            int warnings,
            List<Issue> issues
    ) {
        /**
         * Warnings alone still count as healthy, so a report with only WARNING issues returns
         * true.
         */
        public boolean healthy() {
            return errors == 0;
        }
    }

    private RenrenixDiagnosticManager() {
    }

    /**
     * Builds the full report. It never writes, so it can be called at any time and returns a new
     * Report on each call.
     */
    public static Report run(MinecraftServer server) {
        List<Issue> issues = new ArrayList<>();
        int jsonFiles = inspectJsonFiles(server, issues);
        int schemaVersion = DataSchemaManager.currentVersion(server);
        // A version below 3 is an error, because the data needs a migration. A version above 3 is
        // only a warning, because the data is newer than this mod supports.
        if (schemaVersion < 3) {
            error(issues, "SCHEMA_DONNEES", "Version des données v" + schemaVersion
                    + " : migration requise vers la v3.");
        } else if (schemaVersion > 3) {
            warning(issues, "SCHEMA_DONNEES_FUTUR", "Version des données v" + schemaVersion
                    + " plus récente que la v3"
                    + " prise en charge par ce mod. Les données ne seront pas rétrogradées.");
        }
        for (String catalogIssue : ContentCatalogManager.validationIssues(server)) {
            warning(issues, "CATALOGUE_CONTENU", catalogIssue);
        }

        List<RpDataManager.StoredProfile> profiles = RpDataManager.listProfiles(server);
        // Maps each positive player code to the first profile UUID seen with it. Later passes use
        // this map to check references to owners, guild leaders, members and pending changes.
        Map<Integer, UUID> playerCodes = new HashMap<>();
        for (RpDataManager.StoredProfile stored : profiles) {
            RpProfile profile = stored.profile();
            int code = profile.getPlayerCode();
            // A code above 9999 is flagged but is still put into playerCodes below. References to
            // it therefore do not also raise missing-owner warnings.
            if (code > 9999) {
                error(issues, "PROFIL_CODE_HORS_BORNES", "Profil " + stored.uuid() + " : code " + code
                        + " hors de 0001–9999. Migration coordonnée requise ; identité et références conservées.");
            }
            // A profile that has not finished first join may have code 0 without error, and it is
            // then kept out of playerCodes.
            if (profile.isFirstJoinCompleted() && code <= 0) {
                error(issues, "PROFIL_CODE", "Profil " + stored.uuid() + " créé sans code joueur.");
            }
            if (code > 0) {
                // putIfAbsent keeps the first owner of a code. For example, if two profiles both
                // hold code 42, the second one produces "Code 0042 used by <first> and <second>".
                UUID previous = playerCodes.putIfAbsent(code, stored.uuid());
                if (previous != null && !previous.equals(stored.uuid())) {
                    error(issues, "CODE_DOUBLE", "Code " + String.format("%04d", code)
                            + " utilisé par " + previous + " et " + stored.uuid() + ".");
                }
            }
            if (!JobType.isValid(profile.getJob())) {
                error(issues, "METIER_INVALIDE", "Métier invalide pour le code "
                        + String.format("%04d", code) + ".");
            }
            if (profile.isFirstJoinCompleted() && (profile.getFirstName().isBlank() || profile.getLastName().isBlank())) {
                warning(issues, "NOM_MANQUANT", "Nom RP incomplet pour le code "
                        + String.format("%04d", code) + ".");
            }
        }

        // Properties are loaded here but checked only after the NPC loop, because the property
        // check needs the complete npcIds set.
        List<PropertyManager.Property> properties = PropertyManager.list(server);
        Set<Integer> propertyIds = new HashSet<>();
        Set<Integer> npcIds = new HashSet<>();
        for (NpcManager.Npc npc : NpcManager.list(server)) {
            // add returns false for an ID already seen, so one check covers both non-positive and
            // duplicate IDs. The same pattern is used for properties, factions and jails.
            if (npc.id <= 0 || !npcIds.add(npc.id)) {
                error(issues, "PNJ_ID", "Identifiant de PNJ invalide ou dupliqué : #" + npc.id + ".");
            }
            if (!worldExists(server, npc.world)) {
                error(issues, "PNJ_MONDE", "PNJ #" + npc.id + " placé dans un monde inconnu : " + npc.world + ".");
            }
            if (npc.entityUuid == null || npc.entityUuid.isBlank()) {
                warning(issues, "PNJ_ENTITE", "PNJ #" + npc.id + " sans entité associée.");
            } else {
                // The value is parsed only to test its format. A blank or null entityUuid was
                // already handled above as a warning.
                try { UUID.fromString(npc.entityUuid); }
                catch (IllegalArgumentException exception) {
                    error(issues, "PNJ_UUID", "UUID invalide pour le PNJ #" + npc.id + ".");
                }
            }
        }
        for (PropertyManager.Property property : properties) {
            if (property.id <= 0 || !propertyIds.add(property.id)) {
                error(issues, "PROPRIETE_ID", "Identifiant de propriété invalide ou dupliqué : #" + property.id + ".");
            }
            if (!worldExists(server, property.world)) {
                error(issues, "PROPRIETE_MONDE", "Propriété #" + property.id + " dans un monde inconnu.");
            }
            // Property zones need strictly larger second corners, so a zone with zero thickness on
            // any axis is an error. Jail and mob-zone bounds below accept equal minimum and
            // maximum values.
            if (property.zoneDefined && (property.x2 <= property.x1 || property.y2 <= property.y1
                    || property.z2 <= property.z1)) {
                error(issues, "PROPRIETE_ZONE", "Zone incorrecte pour la propriété #" + property.id + ".");
            }
            // An owner code of 0 or less means no owner and is skipped.
            if (property.ownerCode > 0 && !playerCodes.containsKey(property.ownerCode)) {
                warning(issues, "PROPRIETE_PROPRIETAIRE", "Propriété #" + property.id
                        + " liée au code joueur absent " + String.format("%04d", property.ownerCode) + ".");
            }
            if (property.npcId > 0 && !npcIds.contains(property.npcId)) {
                warning(issues, "PROPRIETE_PNJ", "Propriété #" + property.id
                        + " liée au PNJ inexistant #" + property.npcId + ".");
            }
        }

        List<FactionManager.Faction> factions = FactionManager.list(server);
        // All faction IDs are collected in a first pass so that the relation checks in the second
        // pass can accept targets that appear later in the list.
        Set<Integer> factionIds = new HashSet<>();
        for (FactionManager.Faction faction : factions) {
            if (faction.id <= 0 || !factionIds.add(faction.id)) {
                error(issues, "GUILDE_ID", "Identifiant de mini-guilde invalide ou dupliqué : #" + faction.id + ".");
            }
        }
        for (FactionManager.Faction faction : factions) {
            // Unlike the owner and member checks, a missing or unknown leader is an error rather
            // than a warning.
            if (faction.leaderCode <= 0 || !playerCodes.containsKey(faction.leaderCode)) {
                error(issues, "GUILDE_CHEF", "Mini-guilde #" + faction.id + " sans chef valide.");
            }
            if (faction.propertyId > 0 && !propertyIds.contains(faction.propertyId)) {
                warning(issues, "GUILDE_PROPRIETE", "Mini-guilde #" + faction.id
                        + " liée à la propriété inexistante #" + faction.propertyId + ".");
            }
            for (FactionManager.Member member : faction.members) {
                if (!playerCodes.containsKey(member.code)) {
                    warning(issues, "GUILDE_MEMBRE", "Mini-guilde #" + faction.id
                            + " contenant le code absent " + String.format("%04d", member.code) + ".");
                }
            }
            inspectRelations(faction.id, faction.alliedFactionIds, factionIds, "alliance", issues);
            inspectRelations(faction.id, faction.rivalFactionIds, factionIds, "rivalité", issues);
            inspectRelations(faction.id, faction.allianceRequests, factionIds, "demande d'alliance", issues);
        }

        Set<Integer> jailIds = new HashSet<>();
        for (JusticeManager.JailZone jail : JusticeManager.listJails(server)) {
            if (jail.id <= 0 || !jailIds.add(jail.id)) {
                error(issues, "PRISON_ID", "Identifiant de cellule invalide ou dupliqué : #" + jail.id + ".");
            }
            if (!worldExists(server, jail.world)) {
                error(issues, "PRISON_MONDE", "Cellule #" + jail.id + " dans un monde inconnu.");
            }
            if (jail.maxX < jail.minX || jail.maxY < jail.minY || jail.maxZ < jail.minZ) {
                error(issues, "PRISON_ZONE", "Zone incorrecte pour la cellule #" + jail.id + ".");
            }
        }

        inspectMobZones(server, issues);
        for (JobLoadoutManager.JobLoadoutView loadout : JobLoadoutManager.list(server)) {
            if (loadout.enabled() && loadout.armor().isEmpty() && loadout.items().isEmpty()) {
                warning(issues, "DOTATION_VIDE", "Dotation active mais vide pour "
                        + JobType.staffName(loadout.job()) + ".");
            }
        }
        for (PendingJobChangeManager.PendingView pending : PendingJobChangeManager.list(server)) {
            if (!playerCodes.containsKey(pending.playerCode())) {
                error(issues, "METIER_DIFFERE", "Changement différé lié au code absent "
                        + String.format("%04d", pending.playerCode()) + ".");
            }
        }

        // The counts below call NpcManager.list and JusticeManager.listJails again, not the lists
        // iterated above. The issue list is copied with List.copyOf, so the returned report cannot
        // be changed through it.
        int errors = (int) issues.stream().filter(issue -> issue.severity == Severity.ERROR).count();
        int warnings = issues.size() - errors;
        return new Report(InstantHolder.now(), profiles.size(), NpcManager.list(server).size(),
                properties.size(), factions.size(), JusticeManager.listJails(server).size(),
                jsonFiles, errors, warnings, List.copyOf(issues));
    }

    /**
     * Returns the number of .json files found outside the backups folder, including files that
     * fail to parse. It returns 0 when the data folder does not exist yet.
     */
    private static int inspectJsonFiles(MinecraftServer server, List<Issue> issues) {
        Path root = server.method_27050(class_5218.field_24188).resolve("renrenix-rp");
        if (!Files.isDirectory(root)) {
            warning(issues, "DOSSIER_DONNEES", "Le dossier de données Renrenix n'existe pas encore.");
            return 0;
        }
        int count = 0;
        try (Stream<Path> paths = Files.walk(root)) {
            // The path.startsWith check excludes the whole backups subtree under the data root.
            List<Path> files = paths.filter(path -> Files.isRegularFile(path))
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .filter(path -> !path.startsWith(root.resolve("backups")))
                    .toList();
            for (Path file : files) {
                count++;
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // The parsed result is thrown away. Only success or failure matters, and any
                    // runtime parse exception is reported as unreadable JSON.
                    JsonParser.parseReader(reader);
                } catch (IOException | RuntimeException exception) {
                    error(issues, "JSON_INVALIDE", "JSON illisible : " + root.relativize(file) + ".");
                }
            }
        } catch (IOException exception) {
            // If the walk itself fails, the count stays 0, because counting happens only after the
            // file list has been built.
            error(issues, "LECTURE_DONNEES", "Impossible de parcourir les données Renrenix.");
        }
        return count;
    }

    private static void inspectMobZones(MinecraftServer server, List<Issue> issues) {
        for (MobZoneManager.Zone zone : MobZoneManager.list(server)) {
            if (!entityExists(zone.mob)) {
                error(issues, "ZONE_MOB", "Zone de mobs #" + zone.id + " avec entité inconnue : " + zone.mob + ".");
            }
            if (!worldExists(server, zone.world)) {
                error(issues, "ZONE_MONDE", "Zone de mobs #" + zone.id + " dans un monde inconnu.");
            }
            if (zone.maxX < zone.minX || zone.maxY < zone.minY || zone.maxZ < zone.minZ) {
                error(issues, "ZONE_LIMITES", "Limites incorrectes pour la zone de mobs #" + zone.id + ".");
            }
            // The spawn point is checked only when it is defined, and only against the zone's
            // inclusive bounds.
            if (zone.spawnDefined && (zone.spawnX < zone.minX || zone.spawnX > zone.maxX
                    || zone.spawnY < zone.minY || zone.spawnY > zone.maxY
                    || zone.spawnZ < zone.minZ || zone.spawnZ > zone.maxZ)) {
                warning(issues, "ZONE_SPAWN", "Point d'apparition hors zone pour la zone de mobs #" + zone.id + ".");
            }
        }
        // Allowed-spawn entries are checked only for an existing mob and world. No bounds are
        // checked for them.
        for (MobZoneManager.AllowedSpawnZone zone : MobZoneManager.listAllowedSpawns(server)) {
            if (!entityExists(zone.mob)) {
                error(issues, "APPARITION_MOB", "Autorisation d'apparition #" + zone.id
                        + " avec entité inconnue : " + zone.mob + ".");
            }
            if (!worldExists(server, zone.world)) {
                error(issues, "APPARITION_MONDE", "Autorisation d'apparition #" + zone.id + " dans un monde inconnu.");
            }
        }
    }

    private static boolean entityExists(String rawId) {
        // A null raw ID is replaced by an empty string before parsing. A null parse result counts
        // as not existing.
        class_2960 id = class_2960.method_12829(rawId == null ? "" : rawId);
        return id != null && class_7923.field_41177.method_10250(id);
    }

    private static boolean worldExists(MinecraftServer server, String rawId) {
        class_2960 id = class_2960.method_12829(rawId == null ? "" : rawId);
        // The world exists only if the server returns a non-null result for the key built from the
        // parsed ID.
        return id != null && server.method_3847(class_5321.method_29179(class_7924.field_41223, id)) != null;
    }

    private static void inspectRelations(int sourceId, List<Integer> targets, Set<Integer> factionIds,
                                         String relation, List<Issue> issues) {
        // A null relation list is treated as empty.
        if (targets == null) return;
        for (Integer target : targets) {
            // Null is tested first so that the Integer can be compared with sourceId by value. A
            // faction that points to itself is flagged as well.
            if (target == null || target == sourceId || !factionIds.contains(target)) {
                warning(issues, "GUILDE_RELATION", "Mini-guilde #" + sourceId
                        + " avec " + relation + " invalide vers #" + target + ".");
            }
        }
    }

    private static void error(List<Issue> issues, String code, String message) {
        issues.add(new Issue(Severity.ERROR, code, message));
    }

    private static void warning(List<Issue> issues, String code, String message) {
        issues.add(new Issue(Severity.WARNING, code, message));
    }

    /**
     * Gives the ISO-8601 instant string used as the report's generatedAt value.
     */
    private static final class InstantHolder {
        private static String now() {
            return Instant.now().toString();
        }
    }
}
