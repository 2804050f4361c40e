/*
 * Keeps the role-play NPC records in a JSON file under the world save and keeps each active record
 * tied to one spawned RenrenixNpcEntity through its stored entity UUID. Each change loads NpcData
 * through SafeJsonStorage, edits the in-memory Npc, and saves; when the save fails, most paths
 * copy a snapshot back and return null or false, and world entities are touched only after a
 * successful save. A UUID is dropped only once its entity has been removed, or its absence is
 * proven in a loaded chunk at its last known location, which the retired-location fields remember.
 * Managed edits are split into stage, then commit or rollback. The class also builds dialogue and
 * reputation text and keeps an in-memory per-player reaction cooldown.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.entity.NpcPhysicsPolicy;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor blocks instances, and every public entry point
 * reloads the data from storage instead of keeping its own copy.
 */
public final class NpcManager {
    /**
     * Pretty-printing Gson instance handed to SafeJsonStorage for both reading and writing
     * npcs.json, so the file on disk stays indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Upper bound applied through clean by setDialogue and Npc.normalize; a 620-character dialogue
     * keeps only its first 500 characters.
     */
    private static final int DIALOGUE_MAX_LENGTH = 500;

    // Anti-spam des reactions reputation, par (joueur, PNJ). Non persiste.
    private static final long REPUTATION_REACTION_COOLDOWN_MS = 8_000L;
    /**
     * Keys are built as player method_5845 text, a colon, then the NPC id; values are the last
     * reaction time in epoch milliseconds. Entries leave only through forget, clearRuntime or
     * pruneRuntime.
     */
    private static final Map<String, Long> REPUTATION_REACTION_COOLDOWNS = new HashMap<>();

    /**
     * The order of these six slots is the index contract: getEquipmentStacks returns stacks in
     * this order and setEquipmentStacks reads inventory slot 0 into the first entry, slot 1 into
     * the second, and so on, so reordering the list remaps stored equipment.
     */
    public static final List<class_1304> EQUIPMENT_SLOTS = List.of(
            class_1304.field_6169,
            class_1304.field_6174,
            class_1304.field_6172,
            class_1304.field_6166,
            class_1304.field_6173,
            class_1304.field_6171
    );

    /**
     * normalizeRole accepts only these keys and maps anything else to "decor"; defaultJob and
     * nameColor switch on the same strings, so a new role needs matching cases there.
     */
    public static final List<String> ROLES = List.of(
            "guilde", "gestionguilde", "personnelguilde", "pnjguildsecours", "pnjalchimistesecours", "quetes",
            "vendeur", "acheteur", "boutique", "magie", "banque", "coffrebanque",
            "justice", "auberge", "batelier", "scribe", "calendrier", "propriete", "decor",
            "alchimiste", "fermier", "archer", "chaman"
    );

    /**
     * Job keys exposed to callers; defaultJob returns these for most roles, while setJob and
     * normalize only clean, lowercase and underscore the text.
     */
    public static final List<String> JOBS = List.of(
            "donneur_quetes", "vendeur_poisson", "vendeur_viande", "marchand", "boutiquier", "banquier",
            "marchand_magique", "garde", "aubergiste", "batelier_a", "batelier_b", "scribe", "chroniqueur",
            "gestionnaire_guilde", "intendant_guilde", "secours_guilde", "secours_alchimiste",
            "gestionnaire_propriete", "gestionnaire_miniguilde", "forgeron", "alchimiste", "fermier", "archer",
            "mage", "chaman"
    );

    /**
     * normalizeModel falls back to "classic" for any value outside this list.
     */
    public static final List<String> MODELS = List.of("classic", "slim");
    /**
     * normalizePose falls back to "neutre" for any value outside this list.
     */
    public static final List<String> POSES = List.of("neutre", "accueil", "garde", "marchand", "scribe", "assis");

    private NpcManager() {
    }

    /**
     * The trailing colon keeps player "ab" from matching keys of player "abc", since "abc:5" does
     * not start with "ab:".
     */
    public static void forget(class_3222 player) {
        String prefix = player.method_5845() + ":";
        REPUTATION_REACTION_COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Drops every cooldown entry at once; afterwards the next reaction for any pair passes,
     * because a missing key reads as time 0.
     */
    public static void clearRuntime() {
        REPUTATION_REACTION_COOLDOWNS.clear();
    }

    /**
     * Cutoff is five minutes back: with now at 1,300,001 an entry stamped 1,000,000 is removed.
     * Pruned entries are far past the 8,000 ms cooldown, so dropping them changes no later
     * cooldown check.
     */
    public static void pruneRuntime(long now) {
        long cutoff = now - 300_000L;
        REPUTATION_REACTION_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    /**
     * Same as the five-argument create with an empty service key, which normalizeServiceKey keeps
     * empty.
     */
    public static Npc create(class_3218 level, class_243 position, String role, String name) {
        return create(level, position, role, name, "");
    }

    /**
     * Three steps in order: save the record inactive without a UUID, mark it active and spawn,
     * then save again with the new UUID. A null result means one step failed: either nothing was
     * kept, the record stays saved inactive, or persistSpawnIdentifier reverted the spawn.
     */
    public static Npc create(class_3218 level, class_243 position, String role, String name, String serviceKey) {
        NpcData data = load(level.method_8503());

        Npc npc = new Npc();
        // nextId advances the in-memory counter even when the following save fails and the record
        // is dropped again.
        npc.id = data.nextId();
        npc.name = clean(name, 48, "PNJ Sans Nom");
        npc.role = normalizeRole(role);
        npc.job = defaultJob(npc.role);
        npc.serviceKey = normalizeServiceKey(serviceKey);
        npc.world = level.method_27983().method_29177().toString();
        npc.x = position.field_1352;
        npc.y = position.field_1351;
        npc.z = position.field_1350;
        npc.createdAt = Instant.now().toString();
        npc.active = false;
        npc.entityUuid = "";

        data.npcs.add(npc);
        // Le PNJ est sauvegarde inactif avant tout spawn : un echec ne laisse pas d'entite orpheline.
        if (!save(level.method_8503(), data)) {
            // Taking the record back out keeps the loaded list in line with the file; save has
            // already called SafeJsonStorage.invalidate on failure.
            data.npcs.remove(npc);
            return null;
        }
        // Active is set only after the inactive record is durable, because spawnNpcEntity returns
        // null for an inactive Npc.
        npc.active = true;
        class_1297 spawned = spawnNpcEntity(level, npc);
        if (spawned == null) {
            // Spawn failed: the record goes back to inactive with no UUID, which is the state the
            // first save wrote, so this save's result does not change the null return.
            npc.active = false;
            clearEntityIdentity(npc);
            save(level.method_8503(), data);
            return null;
        }
        // On save failure persistSpawnIdentifier calls method_31472 on the new entity, clears the
        // identity and returns the record reloaded from disk, which then fails the checks below.
        Npc persisted = persistSpawnIdentifier(level.method_8503(), data, npc, spawned);
        // Le repli peut supprimer tout de suite une nouvelle entite qui n'aurait
        // jamais recu son identifiant final.
        return persisted != null && persisted.isActive()
                && persisted.entityUuid != null && !persisted.entityUuid.isBlank()
                ? persisted : null;
    }

    /**
     * Synchronized on the class, like commit and rollback, so these three never interleave. An id
     * found in the data yields an unsaved candidate plus a snapshot of the old record; id 0, a
     * negative id or an unknown id creates a new record that is saved at once, inactive and
     * without a UUID. Either way the mutation carries an inactive staged copy for commitManagedNpc
     * or rollbackManagedNpc.
     */
    public static synchronized ManagedNpcMutation stageInactiveManagedNpc(class_3218 level, class_243 position,
                                                                          int existingNpcId, String role,
                                                                          String job, String name,
                                                                          String serviceKey) {
        if (level == null || position == null) {
            return ManagedNpcMutation.failed();
        }
        MinecraftServer server = level.method_8503();
        NpcData data = load(server);
        // Both a non-positive id and an id with no record lead to the creation path below.
        Npc npc = existingNpcId <= 0 ? null : find(data, existingNpcId);
        boolean created = npc == null;
        // Snapshot used by rollback to put the record back exactly as it was before staging.
        Npc previous = created ? null : copyNpc(npc);
        if (created) {
            npc = new Npc();
            npc.id = data.nextId();
            npc.name = clean(name, 48, "PNJ Sans Nom");
            npc.createdAt = Instant.now().toString();
            data.npcs.add(npc);
        }
        if (!created) {
            // PNJ existant : le candidat reste en memoire, rien n'est sauvegarde avant le commit.
            Npc candidate = copyNpc(npc);
            candidate.role = normalizeRole(role);
            // Blank job text falls back to the default job of the new role; " Garde Nord " becomes
            // "garde_nord". Only spaces become underscores, not tabs.
            candidate.job = clean(job, 32, defaultJob(candidate.role)).toLowerCase(Locale.ROOT).replace(' ', '_');
            candidate.serviceKey = normalizeServiceKey(serviceKey);
            candidate.world = level.method_27983().method_29177().toString();
            candidate.x = position.field_1352; candidate.y = position.field_1351; candidate.z = position.field_1350;
            // The candidate carries no UUID; commitManagedNpc puts the record's current UUID back
            // if one is set, so the old entity stays traceable.
            candidate.active = false; candidate.entityUuid = "";
            return ManagedNpcMutation.staged(server, npc.id, false, previous, candidate);
        }
        // Only a new record reaches this point, and it is written to disk before the mutation is
        // returned.
        npc.role = normalizeRole(role);
        npc.job = clean(job, 32, defaultJob(npc.role)).toLowerCase(Locale.ROOT).replace(' ', '_');
        npc.serviceKey = normalizeServiceKey(serviceKey);
        npc.world = level.method_27983().method_29177().toString();
        npc.x = position.field_1352; npc.y = position.field_1351; npc.z = position.field_1350;
        npc.active = false; npc.entityUuid = "";
        if (!save(server, data)) {
            if (created) data.npcs.remove(npc); else restoreNpc(npc, previous);
            return ManagedNpcMutation.failed();
        }
        // A copy is staged so later edits to the live record cannot change what commit will write.
        return ManagedNpcMutation.staged(server, npc.id, created, previous, copyNpc(npc));
    }

    /**
     * Needs a successful, unfinished mutation and a record that still exists. The staged values,
     * always inactive, overwrite the record; the old UUID is kept with its retired location until
     * its entity is handled. Commit spawns nothing. A false return after the first save leaves
     * finished unset, so commit can be called again.
     */
    public static synchronized boolean commitManagedNpc(ManagedNpcMutation mutation) {
        if (mutation == null || !mutation.success || mutation.finished) return false;
        NpcData data = load(mutation.server);
        Npc current = find(data, mutation.npcId);
        if (current == null || mutation.staged == null) return false;
        // Looked up before the overwrite, while the record still names the entity's old world.
        class_1297 previousEntity = findEntity(mutation.server, current);
        Npc before = copyNpc(current); Npc durableStage = copyNpc(mutation.staged);
        // durableStage gets the current UUID and, through rememberRetiredEntityLocation, the old
        // world and coordinates, so a later absence check looks where that entity actually was.
        if (current.entityUuid != null && !current.entityUuid.isBlank()) {
            // L'ancien UUID reste connu jusqu'a la suppression de son entite.
            durableStage.entityUuid = current.entityUuid; rememberRetiredEntityLocation(durableStage, before);
        }
        restoreNpc(current, durableStage);
        // On failure the pre-commit values are restored and no entity in the world has been
        // touched.
        if (!save(mutation.server, data)) { restoreNpc(current, before); return false; }
        // The entity goes only after the new record is durable, so the file never loses a UUID
        // whose entity still stands.
        if (previousEntity != null) previousEntity.method_31472();
        if (previousEntity != null && current.entityUuid != null && !current.entityUuid.isBlank()) {
            clearEntityIdentity(current);
            if (!save(mutation.server, data)) return false;
        } else if (previousEntity == null && current.entityUuid != null && !current.entityUuid.isBlank()
                && isStoredEntityAbsenceProven(mutation.server, before)) {
            // Entite introuvable et absence prouvee : l'UUID peut etre oublie.
            clearEntityIdentity(current);
            if (!save(mutation.server, data)) return false;
        }
        mutation.finished = true; return true;
    }

    /**
     * Undoes a staged mutation. For a created record it removes the entity, or needs its absence
     * proven, then deletes the record; otherwise false and the record stays inactive. For an
     * existing record it saves the previous snapshot and then aligns the world with it: remove the
     * entity if inactive, re-place it if found, or respawn when no entity can be tied to the
     * record.
     */
    public static synchronized boolean rollbackManagedNpc(ManagedNpcMutation mutation) {
        if (mutation == null || !mutation.success || mutation.finished) return false;
        NpcData data = load(mutation.server);
        Npc current = find(data, mutation.npcId);
        if (mutation.created) {
            // The record is already gone, so there is nothing left to undo.
            if (current == null) { mutation.finished = true; return true; }
            if (current.entityUuid != null && !current.entityUuid.isBlank()) {
                class_1297 stagedEntity = findEntity(mutation.server, current);
                Npc beforeDelete = copyNpc(current);
                // Records where the staged entity was so a later absence check targets that chunk.
                rememberRetiredEntityLocation(current, beforeDelete);
                // Desactive avant purge ; si la sauvegarde échoue, aucune perte ne survient.
                current.active = false;
                if (!save(mutation.server, data)) { restoreNpc(current, beforeDelete); return false; }
                // L'entite absente n'autorise la purge que si sa localite est prouvee chargee.
                if (stagedEntity == null && !isStoredEntityAbsenceProven(mutation.server, current)) return false;
                if (stagedEntity != null) stagedEntity.method_31472();
                clearEntityIdentity(current);
                if (!save(mutation.server, data)) return false;
            }
            // Reached only once no UUID remains, so the removed record cannot leave an entity
            // without a record.
            data.npcs.remove(current);
            // On failure the record is appended at the end; list sorts by id, so order is restored
            // on read.
            if (!save(mutation.server, data)) { data.npcs.add(current); return false; }
            mutation.finished = true; return true;
        }
        if (current == null || mutation.previous == null) return false;
        // staged keeps the current values so a failed save can put them back in memory.
        Npc staged = copyNpc(current); restoreNpc(current, mutation.previous);
        if (!save(mutation.server, data)) { restoreNpc(current, staged); return false; }
        class_1297 previousEntity = findEntity(mutation.server, current);
        // With the previous snapshot inactive, any found entity is passed to method_31472 and
        // nothing is spawned.
        if (!current.isActive()) { if (previousEntity != null) previousEntity.method_31472(); }
        else if (previousEntity != null) { refreshNpcPose(previousEntity, current); applyProtection(previousEntity, current); }
        else if (current.entityUuid == null || current.entityUuid.isBlank()) {
            // If the previous world cannot be resolved, nothing is spawned and rollback still
            // reports success.
            class_3218 previousLevel = getLevel(mutation.server, current.world);
            // With a null spawn, persistSpawnIdentifier returns the record unchanged with a blank
            // UUID, so isPersistedActiveNpc is false and rollback returns false.
            if (previousLevel != null) { class_1297 spawned = spawnNpcEntity(previousLevel, current); if (!isPersistedActiveNpc(persistSpawnIdentifier(mutation.server, data, current, spawned))) return false; }
        } else if (isStoredEntityAbsenceProven(mutation.server, current)) {
            // An unproven absence skips this branch, leaving the UUID stored and the rollback
            // finished.
            clearEntityIdentity(current); if (!save(mutation.server, data)) return false;
            class_3218 previousLevel = getLevel(mutation.server, current.world);
            if (previousLevel != null) { class_1297 spawned = spawnNpcEntity(previousLevel, current); if (!isPersistedActiveNpc(persistSpawnIdentifier(mutation.server, data, current, spawned))) return false; }
        }
        mutation.finished = true; return true;
    }

    /**
     * Deletion runs in the same order as the other removals: save inactive with the retired
     * location, require the entity found or proven absent, call method_31472 and clear the UUID,
     * save, then drop the record and save. Trade data for the id is removed only after the record
     * removal is durable.
     */
    public static boolean delete(MinecraftServer server, int id) {
        NpcData data = load(server);
        Npc removed = null;
        for (Npc npc : data.npcs) {
            if (npc.id == id) {
                removed = npc;
                break;
            }
        }
        if (removed == null) return false;
        class_1297 existing = findEntity(server, removed);
        // L'identite n'est oubliee qu'apres confirmation d'absence ou purge de l'entite.
        if (removed.entityUuid != null && !removed.entityUuid.isBlank()) {
            Npc previous = copyNpc(removed);
            rememberRetiredEntityLocation(removed, previous);
            removed.active = false;
            if (!save(server, data)) { restoreNpc(removed, previous); return false; }
            // An entity missing from an unloaded chunk blocks deletion; the record stays saved
            // inactive with its UUID.
            if (existing == null && !isStoredEntityAbsenceProven(server, removed)) return false;
            // Only the method_31472 call depends on the entity being present; the identity clear
            // on the same line always runs.
            if (existing != null) existing.method_31472(); clearEntityIdentity(removed);
            if (!save(server, data)) return false;
        }
        int previousIndex = data.npcs.indexOf(removed); data.npcs.remove(removed);
        // The index is clamped to the current size: a record that sat at index 3 in a list now
        // holding 2 goes back at index 2.
        if (!save(server, data)) { data.npcs.add(Math.max(0, Math.min(previousIndex, data.npcs.size())), removed); return false; }
        // Une reference supprimee puis reprise par un autre PNJ ne doit rien heriter.
        NpcTradeManager.deleteForNpc(server, id);
        return true;
    }

    /**
     * Ids come from list, so the index is always built from ids in ascending order.
     */
    public static ManagementNumbers.Index managementNumbers(MinecraftServer server) {
        return ManagementNumbers.index(list(server).stream().map(npc -> npc.id).toList());
    }

    public static int managementNumber(MinecraftServer server, int stableId) {
        return managementNumbers(server).numberOf(stableId);
    }

    public static String managementLabel(MinecraftServer server, int stableId) {
        return managementNumbers(server).label(stableId);
    }

    /**
     * Zero and positive values are taken as stable ids and returned unchanged; negative values are
     * looked up in the management number index.
     */
    public static int resolveManagementReference(MinecraftServer server, int reference) {
        return reference >= 0 ? reference : managementNumbers(server).resolve(reference);
    }

    /**
     * Sorts the loaded list in place by id and returns that list itself, not a copy.
     */
    public static List<Npc> list(MinecraftServer server) {
        NpcData data = load(server);
        data.npcs.sort(Comparator.comparingInt(npc -> npc.id));
        return data.npcs;
    }

    /**
     * Ids are read once up front and each record is read again, since rebuild reloads and saves
     * between iterations. With five records of which three are repaired in place, one respawned
     * and one failing, the report is total 5, repairedInPlace 3, respawned 1, failed 1.
     */
    public static RecoveryReport recover(MinecraftServer server) {
        if (server == null) return new RecoveryReport(0, 0, 0, 0);
        List<Integer> ids = list(server).stream().map(npc -> npc.id).toList();
        int loaded = 0, respawned = 0, failed = 0;
        for (int id : ids) {
            Npc before = get(server, id);
            if (before == null) { failed++; continue; }
            RebuildResult result = rebuild(server, id);
            if (!result.success()) { failed++; continue; }
            if (result.respawned()) respawned++;
            else loaded++;
        }
        return new RecoveryReport(ids.size(), loaded, respawned, failed);
    }

    public record RecoveryReport(int total, int repairedInPlace, int respawned, int failed) {}

    public static Npc get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * A duplicate must share the world id and normalized role, have a name equal to the cleaned
     * name ignoring case, and lie within squared distance 0.0625 as given by method_1025; among
     * several the lowest id wins. A blank name compares as "PNJ Sans Nom".
     */
    public static Npc findPlacementDuplicate(MinecraftServer server, class_3218 level, class_243 position,
                                             String role, String name) {
        if (server == null || level == null || position == null) return null;
        String worldId = level.method_27983().method_29177().toString();
        String normalizedRole = normalizeRole(role);
        String normalizedName = clean(name, 48, "PNJ Sans Nom");
        return load(server).npcs.stream()
                .filter(candidate -> worldId.equals(candidate.world))
                .filter(candidate -> Objects.equals(normalizedRole, candidate.role))
                .filter(candidate -> normalizedName.equalsIgnoreCase(candidate.name))
                .filter(candidate -> new class_243(candidate.x, candidate.y, candidate.z).method_1025(position) <= 0.0625D)
                .min(Comparator.comparingInt(candidate -> candidate.id)).orElse(null);
    }

    /**
     * Checks run in a fixed order, and the first match decides the state text: missing input,
     * world not loaded, record inactive, no UUID, entity not found, then wrong world, wrong
     * position or unrenderable. For example an active record in a loaded chunk whose entity cannot
     * be found reports "entité absente (rebuild requis)" with visible "non".
     */
    public static RuntimeStatus runtimeStatus(MinecraftServer server, Npc npc) {
        if (server == null || npc == null) return new RuntimeStatus("introuvable", "non", "inconnu", false, false);
        class_3218 level = getLevel(server, npc.world);
        if (level == null) return new RuntimeStatus("dimension indisponible", "non", renderingMode(npc), false, false);
        class_2338 pos = class_2338.method_49637(npc.x, npc.y, npc.z);
        boolean chunkLoaded = level.method_22340(pos);
        if (!npc.isActive()) return new RuntimeStatus("désactivé", "non", renderingMode(npc), chunkLoaded, false);
        if (npc.entityUuid == null || npc.entityUuid.isBlank()) {
            return new RuntimeStatus("identité d'entité manquante", "non", renderingMode(npc), chunkLoaded, false);
        }
        class_1297 entity = findEntity(server, npc);
        // Without the entity, the chunk flag separates a real loss in a loaded chunk from a record
        // whose chunk is simply not loaded.
        if (entity == null) return new RuntimeStatus(chunkLoaded ? "entité absente (rebuild requis)" : "enregistré, chunk non chargé",
                chunkLoaded ? "non" : "à vérifier au chargement", renderingMode(npc), chunkLoaded, false);
        // Only a RenrenixNpcEntity whose method_5767 and method_31481 flags are both false counts
        // as renderable.
        boolean renderable = entity instanceof RenrenixNpcEntity && !entity.method_5767() && !entity.method_31481();
        boolean correctWorld = entity.method_37908() == level;
        // Un corps soumis a la gravite peut deriver de sa position enregistree ; sa presence vivante suffit.
        boolean gravityBody = NpcPhysicsPolicy.usesGravity(npc.noGravity, npc.role, npc.pose)
                && livePosition(server, npc) != null;
        // Same 0.0625 threshold as findPlacementDuplicate, compared against method_5649 of the
        // stored coordinates.
        boolean correctPosition = gravityBody || entity.method_5649(npc.x, npc.y, npc.z) <= 0.0625D;
        String state = !correctWorld
                ? "chargé dans une autre dimension (rebuild requis)"
                : !correctPosition
                ? "chargé à une position incohérente (rebuild requis)"
                : renderable ? "chargé" : "chargé mais rendu invalide";
        boolean visibleAtConfiguredPlace = renderable && correctWorld && correctPosition;
        return new RuntimeStatus(state, visibleAtConfiguredPlace ? "oui" : "non", renderingMode(npc), chunkLoaded, true);
    }

    /**
     * The key is normalized first, so " Forge Nord" finds a record stored as "forge_nord"; a blank
     * key returns null, and when several records share a key the lowest id wins.
     */
    public static Npc findByServiceKey(MinecraftServer server, String serviceKey) {
        String cleanKey = normalizeServiceKey(serviceKey);
        if (cleanKey.isBlank()) return null;
        return load(server).npcs.stream()
                .filter(npc -> cleanKey.equals(npc.serviceKey))
                .min(Comparator.comparingInt(npc -> npc.id))
                .orElse(null);
    }

    /**
     * Always returns exactly six stacks in EQUIPMENT_SLOTS order; an unknown id yields six
     * class_1799.field_8037 entries.
     */
    public static List<class_1799> getEquipmentStacks(MinecraftServer server, int id) {
        Npc npc = find(load(server), id);
        List<class_1799> stacks = new ArrayList<>(EQUIPMENT_SLOTS.size());
        for (class_1304 slot : EQUIPMENT_SLOTS) {
            stacks.add(npc == null ? class_1799.field_8037 : readEquipment(npc, slot));
        }
        return stacks;
    }

    /**
     * Inventory index i is stored under the key of EQUIPMENT_SLOTS entry i; a null or empty stack
     * removes that slot's entry. The inventory needs at least six slots, and the live entity is
     * updated only after a successful save.
     */
    public static boolean setEquipmentStacks(MinecraftServer server, int id, class_1263 inventory) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null || inventory == null || inventory.method_5439() < EQUIPMENT_SLOTS.size()) {
            return false;
        }

        Npc previous = copyNpc(npc);
        if (npc.equipment == null) {
            npc.equipment = new HashMap<>();
        }

        for (int index = 0; index < EQUIPMENT_SLOTS.size(); index++) {
            class_1304 slot = EQUIPMENT_SLOTS.get(index);
            class_1799 stack = inventory.method_5438(index);
            if (stack == null || stack.method_7960()) {
                npc.equipment.remove(slot.method_5923());
            } else {
                npc.equipment.put(slot.method_5923(), writeEquipment(stack));
            }
        }

        if (!save(server, data)) {
            restoreNpc(npc, previous);
            return false;
        }
        updateEntityData(server, npc);
        return true;
    }

    /**
     * Goes through the UUID index in NpcData, which rebuilds itself when missing.
     */
    public static Npc findByEntityUuid(MinecraftServer server, UUID entityUuid) {
        if (entityUuid == null) return null;
        NpcData data = load(server);
        return findByEntityUuid(data, entityUuid);
    }

    /**
     * Re-reads the record by id, so a stale Npc whose UUID or world no longer matches yields null.
     * The entity must be a living RenrenixNpcEntity whose getNpcId equals the record id and that
     * sits in the configured level; unlike findEntity, other worlds are not searched.
     */
    public static class_243 livePosition(MinecraftServer server, Npc npc) {
        if (server == null || npc == null || !npc.isActive()) return null;
        Npc current = get(server, npc.id);
        if (current == null || !current.isActive() || current.entityUuid == null || current.entityUuid.isBlank()
                || !Objects.equals(current.entityUuid, npc.entityUuid) || !Objects.equals(current.world, npc.world)) return null;
        class_3218 level = getLevel(server, current.world);
        if (level == null) return null;
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, which the catch
            // below turns into null.
            class_1297 entity = level.method_14190(UUID.fromString(current.entityUuid));
            if (!(entity instanceof RenrenixNpcEntity body) || body.method_31481() || !body.method_5805()
                    || body.getNpcId() != current.id || body.method_37908() != level) return null;
            return body.method_19538();
        } catch (IllegalArgumentException invalidIdentity) {
            return null;
        }
    }

    /**
     * A NaN, infinite or negative radius is refused, and only a live position counts, so an NPC
     * whose entity is not loaded is never near. The squared distance is compared with radius
     * squared: radius 3 allows up to 9.
     */
    public static boolean isNear(class_3222 player, Npc npc, double radius) {
        if (player == null || npc == null || !Double.isFinite(radius) || radius < 0.0) return false;
        if (!player.method_37908().method_27983().method_29177().toString().equals(npc.world)) return false;
        class_243 position = livePosition(player.method_5682(), npc);
        return position != null && player.method_5707(position) <= radius * radius;
    }

    /**
     * Returns false only when the entity belongs to no known record. A RenrenixNpcEntity naming a
     * known id but carrying an unregistered UUID is passed to method_31472. A known entity of an
     * inactive record is removed and its UUID cleared; a known entity of another type is replaced
     * by a new NPC entity where it stands; otherwise the entity is re-placed and reconfigured from
     * the record.
     */
    public static boolean protectKnownNpc(MinecraftServer server, class_1297 entity) {
        NpcData data = load(server);
        Npc npc = findByEntityUuid(data, entity.method_5667());
        if (npc == null && entity instanceof RenrenixNpcEntity renrenixNpc
                && renrenixNpc.getNpcId() > 0 && find(data, renrenixNpc.getNpcId()) != null) {
            // L'index peut etre en retard sur les donnees : il est reconstruit avant de conclure.
            data.rebuildEntityIndex();
            npc = findByEntityUuid(data, entity.method_5667());
        }
        if (npc == null) {
            if (entity instanceof RenrenixNpcEntity renrenixNpc
                    && renrenixNpc.getNpcId() > 0 && find(data, renrenixNpc.getNpcId()) != null) {
                // PNJ connu mais UUID non enregistre : l'identite stockee reste la source de verite.
                entity.method_31472();
                return true;
            }
            return false;
        }
        if (!npc.isActive()) {
            entity.method_31472();
            clearEntityIdentity(npc);
            if (!save(server, data)) SafeJsonStorage.invalidate(getFile(server));
            return true;
        }
        // Une entite generique portant l'identite du PNJ est remplacee par une entite PNJ a sa position.
        if (!(entity instanceof RenrenixNpcEntity) && entity.method_37908() instanceof class_3218 world) {
            // The record moves to the generic entity's current world and coordinates, so the
            // replacement spawns where that entity stood.
            Npc previous = copyNpc(npc); rememberRetiredEntityLocation(npc, previous);
            npc.active = false; npc.world = world.method_27983().method_29177().toString();
            npc.x = entity.method_23317(); npc.y = entity.method_23318(); npc.z = entity.method_23321();
            // On a failed save the record is restored and the generic entity is left in place,
            // reconfigured from the record.
            if (!save(server, data)) { restoreNpc(npc, previous); applyProtection(entity, npc); return true; }
            entity.method_31472(); clearEntityIdentity(npc);
            if (!save(server, data)) return true;
            npc.active = true;
            class_1297 spawned = spawnNpcEntity(world, npc);
            if (!isPersistedActiveNpc(persistSpawnIdentifier(server, data, npc, spawned))) return true;
            return true;
        }
        refreshNpcPose(entity, npc);
        applyProtection(entity, npc);
        return true;
    }

    /**
     * Enregistre le cooldown de reaction de reputation par (joueur, PNJ),
     * une fois la premiere connexion terminee.
     */
    public static void reactToReputation(class_3222 player, Npc npc) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return;

        // Example with the 8,000 ms cooldown: last reaction at 10,000 and now 15,000 gives 5,000
        // and returns early; at 18,000 the new time is stored.
        String key = player.method_5845() + ":" + npc.id;
        long now = System.currentTimeMillis();
        long last = REPUTATION_REACTION_COOLDOWNS.getOrDefault(key, 0L);
        if (now - last < REPUTATION_REACTION_COOLDOWN_MS) return;
        REPUTATION_REACTION_COOLDOWNS.put(key, now);
    }

    /**
     * Pattern shared by the setters below: load, find by id, snapshot, change, save, restore the
     * snapshot and return null on failure, then push the change to any live entity.
     */
    public static Npc rename(MinecraftServer server, int id, String name) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.name = clean(name, 48, "PNJ Sans Nom");
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityName(server, npc);
        return npc;
    }

    /**
     * A blank value is stored as empty, so importantNameOr falls back to its default title; no
     * live entity is updated here.
     */
    public static Npc setImportantName(MinecraftServer server, int id, String importantName) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.importantName = clean(importantName, 64, "");
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        return npc;
    }

    public static Npc setNameVisible(MinecraftServer server, int id, boolean visible) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.nameVisible = visible;
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Only the role changes; the stored job is kept even when it belonged to the old role.
     */
    public static Npc setRole(MinecraftServer server, int id, String role) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.role = normalizeRole(role);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    public static Npc setServiceKey(MinecraftServer server, int id, String serviceKey) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.serviceKey = normalizeServiceKey(serviceKey);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        return npc;
    }

    /**
     * Blank input falls back to "marchand", not to the role's default job as normalize does.
     */
    public static Npc setJob(MinecraftServer server, int id, String job) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.job = clean(job, 32, "marchand").toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Stores the trimmed reference cut to 2,048 characters; isValidSkinReference is a separate
     * check callers can run.
     */
    public static Npc setSkin(MinecraftServer server, int id, String skin) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.skin = normalizeSkinReference(skin);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    public static Npc setLegal(MinecraftServer server, int id, boolean legal) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.legal = legal;
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    public static Npc setDialogue(MinecraftServer server, int id, String dialogue) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.dialogue = clean(dialogue, DIALOGUE_MAX_LENGTH, "");
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    public static Npc setModel(MinecraftServer server, int id, String model) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.model = normalizeModel(model);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    public static Npc setPose(MinecraftServer server, int id, String pose) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.pose = normalizePose(pose);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Yaw is wrapped into the range -180 exclusive to 180 inclusive and pitch is clamped to plus
     * or minus 70, so a pitch of 85 is stored as 70.
     */
    public static Npc setRotation(MinecraftServer server, int id, float yaw, float pitch) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.yaw = normalizeYaw(yaw);
        npc.pitch = clamp(pitch, -70.0F, 70.0F);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Disabling saves inactive with the retired location, then removes the entity and saves the
     * cleared UUID. Enabling first retires an entity found in another world, re-places an entity
     * found in the configured world, and otherwise spawns a new one, but only after any stored
     * UUID has been proven absent. A null result means the record may be left inactive.
     */
    public static Npc setActive(MinecraftServer server, int id, boolean active) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        class_1297 existing = findEntity(server, npc);
        if (!active) {
            Npc previous = copyNpc(npc); rememberRetiredEntityLocation(npc, previous); npc.active = false;
            if (!save(server, data)) { restoreNpc(npc, previous); return null; }
            if (existing != null) existing.method_31472();
            if (existing != null && npc.entityUuid != null && !npc.entityUuid.isBlank()) {
                clearEntityIdentity(npc);
                // If the cleared UUID cannot be saved, the record as last written to disk is
                // returned: inactive, still holding its UUID.
                if (!save(server, data)) return find(load(server), id);
            }
            return npc;
        }
        class_3218 configuredWorld = getLevel(server, npc.world);
        // La dimension configuree l'emporte sur une entite presente dans un autre monde.
        if (existing != null && configuredWorld != null && existing.method_37908() != configuredWorld) {
            Npc previous = copyNpc(npc); rememberRetiredEntityLocation(npc, previous); npc.active = false;
            if (!save(server, data)) { restoreNpc(npc, previous); return null; }
            existing.method_31472(); clearEntityIdentity(npc);
            if (!save(server, data)) return null;
            existing = null;
        }
        if (existing != null) {
            // Reusing the found entity clears the retired location, since the stored UUID again
            // points at a live body.
            Npc previous = copyNpc(npc); npc.active = true; clearRetiredEntityLocation(npc);
            if (!save(server, data)) { restoreNpc(npc, previous); return null; }
            refreshNpcPose(existing, npc); applyProtection(existing, npc); return npc;
        }
        if (npc.entityUuid != null && !npc.entityUuid.isBlank()) {
            // Une absence dans un chunk non charge n'est pas une preuve de disparition.
            if (!isStoredEntityAbsenceProven(server, npc)) return null;
            clearEntityIdentity(npc);
            if (!save(server, data)) return null;
        }
        // An unresolvable configured world returns null with the record still inactive.
        class_3218 level = configuredWorld;
        if (level == null) return null;
        Npc previous = copyNpc(npc);
        // Same sequence as create: save inactive with no UUID, then activate and spawn, then
        // persist the new UUID.
        npc.active = false;
        clearEntityIdentity(npc);
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        npc.active = true;
        class_1297 spawned = spawnNpcEntity(level, npc);
        if (spawned == null) { npc.active = false; save(server, data); return null; }
        Npc persisted = persistSpawnIdentifier(server, data, npc, spawned);
        return persisted != null && persisted.isActive()
                && persisted.entityUuid != null && !persisted.entityUuid.isBlank()
                ? persisted : null;
    }

    /**
     * Uses the live entity position when available, otherwise the stored coordinates.
     * RenrenixSecurity.grantPosition receives the TELEPORT capability, the level, the destination,
     * 1.0 and 2,000 before method_14251 runs, and the player takes the NPC's stored yaw and pitch.
     */
    public static boolean teleportAdmin(class_3222 player, int id) {
        Npc npc = find(load(player.method_5682()), id);
        if (npc == null) return false;
        class_3218 level = getLevel(player.method_5682(), npc.world);
        if (level == null) return false;

        class_243 destination = livePosition(player.method_5682(), npc);
        // Position enregistree si l'entite n'est pas chargee.
        if (destination == null) {
            destination = new class_243(npc.x, npc.y, npc.z);
        }
        RenrenixSecurity.grantPosition(player, SecurityCapability.TELEPORT, "renrenix_rp:npc_admin",
                level, destination, 1.0D, 2_000L);
        player.method_14251(level, destination.field_1352, destination.field_1351, destination.field_1350, npc.yaw, npc.pitch);
        return true;
    }

    /**
     * Copies the player's yaw and pitch through setRotation, so a yaw of 270 is stored as -90.
     */
    public static Npc lookAt(class_3222 player, int id) {
        return setRotation(player.method_5682(), id, player.method_36454(), player.method_36455());
    }

    /**
     * Forces role "auberge" and job "aubergiste" along with the price; the price is clamped to 0
     * to 999,999, so -5 becomes 0.
     */
    public static Npc setInn(MinecraftServer server, int id, String coinType, int price) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.role = "auberge";
        npc.job = "aubergiste";
        npc.innCoinType = MoneyManager.normalizeCoinType(coinType);
        npc.innPrice = Math.max(0, Math.min(999_999, price));
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Any port other than "B" in any case becomes "A". The boat price is clamped to 1 to 999,999,
     * so 0 becomes 1.
     */
    public static Npc setBoat(MinecraftServer server, int id, String port, String coinType, int price) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        Npc previous = copyNpc(npc);
        npc.role = "batelier";
        npc.boatPort = "B".equalsIgnoreCase(port) ? "B" : "A";
        // Le port est aussi reflete par le metier.
        npc.job = "B".equals(npc.boatPort) ? "batelier_b" : "batelier_a";
        npc.boatCoinType = MoneyManager.normalizeCoinType(coinType);
        npc.boatPrice = Math.max(1, Math.min(999_999, price));
        if (!save(server, data)) { restoreNpc(npc, previous); return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Trims, then keeps at most 2,048 characters; null becomes empty.
     */
    public static String normalizeSkinReference(String skin) {
        String clean = skin == null ? "" : skin.trim();
        return clean.length() <= 2_048 ? clean : clean.substring(0, 2_048);
    }

    /**
     * An empty reference is valid; otherwise every character must be neither an ISO control
     * character, nor whitespace, nor the character 0x00A7.
     */
    public static boolean isValidSkinReference(String skin) {
        String clean = normalizeSkinReference(skin);
        return clean.isBlank() || clean.chars().noneMatch(character ->
                Character.isISOControl(character)
                        || Character.isWhitespace(character)
                        || character == 0x00A7);
    }

    /**
     * An entity already in the target level is moved in place after the new coordinates are saved.
     * Otherwise the record is saved inactive at the new place with the retired location, the old
     * entity is removed and its UUID cleared; a previously active NPC then respawns at the new
     * place once any leftover UUID is proven absent, otherwise the inactive record is returned.
     */
    public static Npc move(class_3218 level, int id, class_243 position) {
        NpcData data = load(level.method_8503());
        Npc npc = find(data, id);
        if (npc == null || position == null) return null;
        Npc previous = copyNpc(npc);
        class_1297 existing = findEntity(level.method_8503(), npc);
        // Seule une entite deja presente dans ce monde est deplacee sur place.
        boolean remainsInWorld = existing != null && existing.method_37908() == level;
        if (remainsInWorld) {
            npc.world = level.method_27983().method_29177().toString();
            npc.x = position.field_1352; npc.y = position.field_1351; npc.z = position.field_1350;
            if (!save(level.method_8503(), data)) { restoreNpc(npc, previous); return null; }
            refreshNpcPose(existing, npc); applyProtection(existing, npc); return npc;
        }
        rememberRetiredEntityLocation(npc, previous);
        npc.world = level.method_27983().method_29177().toString(); npc.x = position.field_1352; npc.y = position.field_1351; npc.z = position.field_1350;
        npc.active = false;
        if (!save(level.method_8503(), data)) { restoreNpc(npc, previous); return null; }
        if (existing != null) existing.method_31472();
        if (existing != null && npc.entityUuid != null && !npc.entityUuid.isBlank()) { clearEntityIdentity(npc);
            // If the cleared UUID cannot be saved, the record as last written to disk is returned.
            if (!save(level.method_8503(), data)) return find(load(level.method_8503()), id);
        }
        // A previously inactive NPC stays inactive at its new position.
        if (!previous.isActive()) return npc;
        // Ancienne entite introuvable : l'UUID n'est oublie que si son absence est prouvee.
        if (npc.entityUuid != null && !npc.entityUuid.isBlank()) {
            if (!isStoredEntityAbsenceProven(level.method_8503(), npc)) return npc;
            clearEntityIdentity(npc);
            if (!save(level.method_8503(), data)) return null;
        }
        npc.active = true;
        class_1297 spawned = spawnNpcEntity(level, npc);
        if (spawned == null) { npc.active = false; save(level.method_8503(), data); return null; }
        Npc persisted = persistSpawnIdentifier(level.method_8503(), data, npc, spawned);
        return persisted != null && persisted.isActive()
                && persisted.entityUuid != null && !persisted.entityUuid.isBlank()
                ? persisted : null;
    }

    /**
     * A full off-then-on cycle through setActive; a failure to disable returns null before any
     * spawn is attempted.
     */
    public static Npc respawn(MinecraftServer server, int id) {
        Npc current = get(server, id);
        if (current == null) return null;
        // Charge les chunks de l'identite pour que l'ancienne entite puisse etre trouvee.
        loadIdentityChunks(server, current);
        Npc disabled = setActive(server, id, false);
        if (disabled == null) return null;
        return setActive(server, id, true);
    }

    public record RebuildResult(Npc npc, boolean respawned, boolean success) {
        /**
         * Shared result for an unknown id: no record, no respawn, no success.
         */
        private static final RebuildResult NOT_FOUND = new RebuildResult(null, false, false);
    }

    public record RuntimeStatus(String state, String visible, String rendering, boolean chunkLoaded, boolean entityLoaded) {
        /**
         * The first matching rule wins: visible "oui", then the "désactivé" or "dimension
         * indisponible" prefixes, then neither chunk nor entity loaded, and finally the rebuild
         * hint for every other case.
         */
        public String diagnostic(int npcId) {
            if ("oui".equals(visible)) return "OK — entité chargée et visible";
            if (state.startsWith("désactivé")) return "Désactivation volontaire — /pnj activer " + npcId;
            if (state.startsWith("dimension indisponible")) return "Dimension absente — vérifiez le champ monde dans npcs.json";
            if (!chunkLoaded && !entityLoaded) return "Chunk non chargé — /pnj teleport " + npcId + " pour vérifier, /pnj rebuild " + npcId + " pour réparer";
            return "Réparation sûre — /pnj rebuild " + npcId;
        }
    }

    /** Repare sur place une entite valide ; sinon la recree via respawn. */
    public static RebuildResult rebuild(MinecraftServer server, int id) {
        // Loads the identity chunks and re-reads the record so any entity there can be found. An
        // inactive record goes through setActive false to remove a stray entity; an active one
        // with a RenrenixNpcEntity in its configured world is repaired in place; anything else
        // goes through respawn, and the result tells which path ran.
        Npc npc = get(server, id);
        if (npc == null) return RebuildResult.NOT_FOUND;
        loadIdentityChunks(server, npc);
        // Relecture apres chargement des chunks.
        npc = get(server, id);
        if (!npc.isActive()) {
            Npc cleaned = setActive(server, id, false);
            return cleaned == null ? new RebuildResult(npc, false, false)
                    : new RebuildResult(cleaned, false, true);
        }
        class_1297 existing = findEntity(server, npc);
        class_3218 configured = getLevel(server, npc.world);
        if (npc.isActive() && existing instanceof RenrenixNpcEntity && configured != null && existing.method_37908() == configured) {
            refreshNpcPose(existing, npc); applyProtection(existing, npc);
            return new RebuildResult(npc, false, true);
        }
        Npc rebuilt = respawn(server, id);
        return rebuilt == null ? new RebuildResult(npc, false, false)
                : new RebuildResult(rebuilt, true, true);
    }

    public static boolean isValidRole(String role) {
        return ROLES.contains(normalizeRole(role));
    }

    /**
     * Trims and lowercases before the lookup: " Vendeur " gives "vendeur", "forgeron" gives
     * "decor", null gives "decor".
     */
    public static String normalizeRole(String role) {
        String normalized = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        return ROLES.contains(normalized) ? normalized : "decor";
    }

    /**
     * Expects a non-null role, since a switch on a null String throws NullPointerException; every
     * caller here passes a normalizeRole result. Roles without a case, such as "decor", map to
     * "decor".
     */
    private static String defaultJob(String role) {
        return switch (role) {
            case "guilde" -> "donneur_quetes";
            case "gestionguilde" -> "gestionnaire_guilde";
            case "personnelguilde" -> "intendant_guilde";
            case "pnjguildsecours" -> "secours_guilde";
            case "pnjalchimistesecours" -> "secours_alchimiste";
            case "quetes" -> "donneur_quetes";
            case "vendeur" -> "marchand";
            case "acheteur" -> "marchand";
            case "alchimiste" -> "alchimiste";
            case "fermier" -> "fermier";
            case "archer" -> "archer";
            case "chaman" -> "chaman";
            case "boutique" -> "boutiquier";
            case "magie" -> "marchand_magique";
            case "banque" -> "banquier";
            case "coffrebanque" -> "coffre_banque";
            case "justice" -> "garde";
            case "auberge" -> "aubergiste";
            case "batelier" -> "batelier_a";
            case "scribe" -> "scribe";
            case "calendrier" -> "chroniqueur";
            case "propriete" -> "gestionnaire_propriete";
            default -> "decor";
        };
    }


    /**
     * The dialogue key is resolved through ContentCatalogManager, split on "|" and stripped of
     * blank parts, so "Bonjour | | Au revoir" gives two lines. The line index hashes player id,
     * NPC id and now divided by 8,000, so one player keeps the same line for a given NPC within
     * each 8-second window, for example from 16,000 to 23,999 ms.
     */
    private static String customDialogue(class_3222 player, Npc npc, RpProfile profile, long now) {
        String raw = ContentCatalogManager.dialogueText(player.method_5682(), npc.dialogue).trim();
        if (raw.isBlank()) return "";

        String[] parts = raw.split("\\|");
        List<String> lines = new ArrayList<>();
        for (String part : parts) {
            String line = part.trim();
            if (!line.isBlank()) lines.add(line);
        }
        if (lines.isEmpty()) return "";

        // floorMod keeps the index between 0 and size minus 1 even when hashCode is negative.
        int index = Math.floorMod((player.method_5845() + ":" + npc.id + ":" + (now / REPUTATION_REACTION_COOLDOWN_MS)).hashCode(), lines.size());
        return applyDialoguePlaceholders(lines.get(index), player, profile);
    }

    public static String dialogueFor(class_3222 player, Npc npc) {
        return customDialogue(player, npc, RpDataManager.get(player), System.currentTimeMillis());
    }

    /**
     * Plain literal replacements applied in sequence; a placeholder with no match in the text is
     * left untouched.
     */
    private static String applyDialoguePlaceholders(String text, class_3222 player, RpProfile profile) {
        // Computed once and reused for both the {signalement} and {casier} replacements.
        String signal = JusticeManager.signalFor(player.method_5682(), player);
        CalendarEventManager.CalendarSnapshot calendar = CalendarEventManager.snapshot(player.method_51469());
        return text
                .replace("{nom}", profile.getDisplayName(player.method_5477().getString()))
                .replace("{code}", profile.getFormattedCode())
                .replace("{rang}", profile.getGuildRank())
                .replace("{titre}", profile.getRpTitle() == null || profile.getRpTitle().isBlank() ? "Aucun" : profile.getRpTitle())
                .replace("{reputation}", String.valueOf(profile.getReputation()))
                .replace("{reputation_titre}", profile.getReputationTitle())
                .replace("{signalement}", signal)
                .replace("{casier}", signal) // Alias de {signalement}.
                .replace("{metier}", profile.getVisibleOccupation())
                .replace("{guilde}", ProgressionManager.factionSummary(player.method_5682(), profile))
                .replace("{logement}", housingSummary(player, profile))
                .replace("{date}", calendar.date())
                .replace("{heure}", calendar.hour())
                .replace("{saison}", calendar.season())
                .replace("{lune}", calendar.moon());
    }

    /**
     * The inn entry is kept unless its text starts with "Aucun". Properties are scanned only for a
     * positive player code, and the count check after each add caps the list at three entries
     * including the inn; an empty list becomes "Aucun logement actif".
     */
    private static String housingSummary(class_3222 player, RpProfile profile) {
        List<String> entries = new ArrayList<>();
        String inn = InnRoomManager.housingText(player);
        if (!inn.startsWith("Aucun")) entries.add(inn);
        int code = profile.getPlayerCode();
        if (code > 0) {
            for (PropertyManager.Property property : PropertyManager.list(player.method_5682())) {
                if (property.hasResidentCode(code)) {
                    entries.add(property.name + " (#" + property.id + ")");
                }
                if (entries.size() >= 3) break;
            }
        }
        return ProgressionManager.compactList(entries, "Aucun logement actif");
    }

    /**
     * "SLIM" becomes "slim"; anything outside MODELS becomes "classic".
     */
    public static String normalizeModel(String model) {
        String normalized = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        return MODELS.contains(normalized) ? normalized : "classic";
    }

    /**
     * " Assis " becomes "assis"; anything outside POSES becomes "neutre".
     */
    public static String normalizePose(String pose) {
        String normalized = pose == null ? "" : pose.trim().toLowerCase(Locale.ROOT);
        return POSES.contains(normalized) ? normalized : "neutre";
    }

    /**
     * Wraps into the range -180 exclusive to 180 inclusive: 370 gives 10, -190 gives 170, 540
     * gives 180, and -180 gives 180.
     */
    private static float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        if (normalized <= -180.0F) normalized += 360.0F;
        else if (normalized > 180.0F) normalized -= 360.0F;
        return normalized;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Priority order: criminal record lines, then the illegal-merchant line, then
     * exactJobReaction, then reputation bands. For example a decor NPC and a player at -50 with no
     * record gives the -30 band line, while reputation exactly 0 gives an empty reply.
     */
    private static String reputationReaction(class_3222 player, Npc npc, RpProfile profile) {
        int reputation = profile.getReputation();
        String role = npc.role == null ? "" : npc.role.toLowerCase(Locale.ROOT);
        String job = npc.job == null ? "" : npc.job.toLowerCase(Locale.ROOT);

        boolean guardLike = "justice".equals(role) || "garde".equals(job);
        // Any role accepted by NpcTradeManager.isTradeRole counts as a merchant, besides the two
        // merchant jobs.
        boolean merchantLike = NpcTradeManager.isTradeRole(role)
                || "marchand".equals(job) || "marchand_magique".equals(job);
        boolean guildLike = "guilde".equals(role) || "gestionguilde".equals(role) || "personnelguilde".equals(role)
                || "quetes".equals(role) || "donneur_quetes".equals(job) || "gestionnaire_guilde".equals(job)
                || "intendant_guilde".equals(job);

        JusticeManager.CriminalRecord record = JusticeManager.getRecord(player.method_5682(), player.method_5667());
        if (record != null) {
            if (record.wanted) {
                if (guardLike) return "Votre avis de recherche est connu. Ne tentez rien.";
                if (merchantLike && npc.legal) return "Je ne veux pas d'ennuis avec la Guilde.";
                if (guildLike) return "La Guilde sait déjà que votre nom circule dans ses registres.";
            }

            // The three-or-more check comes first so heavier records get the stronger line.
            if (guardLike && record.violentActs >= 3) return "Trop d'agressions vous suivent. Les gardes resteront proches.";
            if (guardLike && record.violentActs > 0) return "Un nom violent reste rarement discret longtemps.";
            if (merchantLike && npc.legal && record.illegalTrades >= 3) return "Les affaires du marché noir finissent toujours par salir les mains.";
            if (merchantLike && npc.legal && record.illegalTrades > 0) return "On parle de transactions douteuses. Faites attention à votre nom.";
        }

        if (!npc.legal && merchantLike) return "Ici, les questions restent dehors. La monnaie parle assez.";

        String exactJobReaction = exactJobReaction(role, job, reputation);
        if (!exactJobReaction.isBlank()) return exactJobReaction;

        // Bands are inclusive at -90, -70 and -30 and strict at 0, 50 and 100, so 49 still falls
        // in the "efforts" line and 100 reaches the last line.
        if (reputation <= -90) {
            if (guardLike) return "Gardes aux aguets. Votre nom circule trop souvent.";
            if (merchantLike) return "Je ne commerce pas avec les criminels recherchés.";
            if (guildLike) return "La Guilde vous surveille de très près.";
            return "Les regards se ferment sur votre passage.";
        }
        if (reputation <= -70) {
            if (guardLike) return "Restez calme. Un faux pas et la Guilde interviendra.";
            if (merchantLike) return "Avec votre réputation, mes prix ne seront pas tendres.";
            return "On murmure votre nom avec méfiance.";
        }
        if (reputation <= -30) return "Votre réputation vous précède, et pas dans le bon sens.";
        if (reputation < 0) return "Quelques actes honorables redoreraient votre nom.";
        if (reputation == 0) return "";
        if (reputation < 50) return "On commence à parler de vos efforts.";
        if (reputation < 100) {
            if (guildLike) return "La Guilde connaît la valeur de vos services.";
            if (merchantLike) return "Pour vous, je peux faire un prix plus juste.";
            return "Votre nom inspire le respect.";
        }
        return "Renrenix se souvient de ses héros.";
    }

    // Replique correspondant au metier exact, avant le fallback generique par role.
    // Ne s'applique que si la reputation depasse le seuil utile.
    private static String exactJobReaction(String role, String job, int reputation) {
        // The justice role is checked before the job switch; a justice NPC between -70 and 70 then
        // falls through to its job.
        if ("justice".equals(role)) {
            if (reputation <= -70) return "La justice d'Renrenix garde les yeux sur vous.";
            if (reputation >= 70) return "Votre conduite honore les routes d'Renrenix.";
        }
        // Returns empty in each job's middle band so the caller continues to the generic bands.
        // Thresholds differ by job: an aubergiste at 60 gets the room line but at 40 gets nothing,
        // and fish and meat sellers react from -30 down instead of -70.
        return switch (job) {
            case "garde" -> reputation <= -70 ? "Ne troublez pas l'ordre. La Guilde sait déjà qui vous êtes."
                    : reputation >= 70 ? "Passez, votre nom inspire confiance aux gardes." : "";
            case "banquier", "coffre_banque" -> reputation <= -70
                    ? "La Banque garde ses coffres loin des mains douteuses."
                    : reputation >= 70 ? "Un nom fiable ouvre toujours de meilleures portes." : "";
            case "aubergiste" -> reputation <= -70
                    ? "Mes chambres restent calmes. Ne m'obligez pas à prévenir la Guilde."
                    : reputation >= 50 ? "Une chambre propre vous attendra toujours ici." : "";
            case "scribe" -> reputation <= -70
                    ? "Je pèse chaque mot quand un nom pareil approche mes registres."
                    : reputation >= 50 ? "Vos actes méritent d'être consignés proprement." : "";
            case "donneur_quetes" -> reputation <= -70
                    ? "La Guilde ne confie pas ses contrats aux ombres sans garantie."
                    : reputation >= 70 ? "Les meilleurs contrats attendent les aventuriers de votre trempe." : "";
            case "forgeron" -> reputation <= -70
                    ? "Je forge pour les lames loyales, pas pour les ennuis."
                    : reputation >= 50 ? "Une bonne réputation mérite un acier bien traité." : "";
            case "alchimiste" -> reputation <= -70
                    ? "Certaines fioles ne doivent pas tomber entre n'importe quelles mains."
                    : reputation >= 50 ? "J'ai peut-être quelques préparations dignes de vous." : "";
            case "boutiquier" -> reputation <= -70
                    ? "Le comptoir reste ouvert, mais la Guilde observe les mauvaises affaires."
                    : reputation >= 50 ? "Les vendeurs aiment les acheteurs dont la parole vaut quelque chose." : "";
            case "vendeur_poisson" -> reputation <= -30 ? "Mes poissons sont frais. Votre réputation, un peu moins."
                    : reputation >= 50 ? "Pour vous, je garde toujours les meilleures prises." : "";
            case "vendeur_viande" -> reputation <= -30 ? "La viande se négocie mieux quand le nom est propre."
                    : reputation >= 50 ? "Un bon morceau pour un nom respecté." : "";
            default -> "";
        };
    }

    /**
     * Returns null for an inactive record or when the entity cannot be created or added. The
     * record's UUID and entity configuration are set before method_8649 adds the entity, and
     * cleared again if that fails; nothing is saved here, so callers persist the new UUID
     * afterwards.
     */
    private static class_1297 spawnNpcEntity(class_3218 level, Npc npc) {
        if (!npc.isActive()) return null;
        RenrenixNpcEntity entity = ModEntities.RENRENIX_NPC.method_5883(level);
        if (entity == null) {
            return null;
        }
        refreshNpcPose(entity, npc);
        applyProtection(entity, npc);

        // UUID associe au PNJ avant l'ajout au monde.
        npc.entityUuid = entity.method_5667().toString();
        clearRetiredEntityLocation(npc);
        load(level.method_8503()).rebuildEntityIndex();
        if (!level.method_8649(entity)) {
            clearEntityIdentity(npc);
            return null;
        }
        return entity;
    }

    private static void applyProtection(class_1297 entity, Npc npc) {
        // The display name is the record's name in the color chosen by nameColor.
        entity.method_5665(class_2561.method_43470(npc.name).method_27692(nameColor(npc)));
        entity.method_5880(npc.isNameVisible());
        entity.method_5648(false);
        entity.method_5684(true);
        entity.method_5803(true);
        // method_5875 receives the opposite of the gravity policy for this record's flag, role and
        // pose.
        entity.method_5875(!NpcPhysicsPolicy.usesGravity(npc.noGravity, npc.role, npc.pose));

        if (entity instanceof class_1646 villager) {
            villager.method_5977(true);
            villager.method_5971();
        }

        if (entity instanceof RenrenixNpcEntity renrenixNpc) {
            // RenrenixNpcEntity also gets the id, role, job, skin, model and pose, plus the stored
            // position to go with its gravity setting.
            renrenixNpc.setNpcData(npc.id, npc.role, npc.job, npc.skin, npc.model, npc.pose);
            renrenixNpc.configureGravity(npc.noGravity, new class_243(npc.x, npc.y, npc.z));
            renrenixNpc.method_5971();
        }

        if (entity instanceof class_1309 living) {
            // Each of the six slots is overwritten, so a slot without stored equipment is set to
            // the empty stack.
            for (class_1304 slot : EQUIPMENT_SLOTS) {
                living.method_5673(slot, readEquipment(npc, slot));
            }
            // Health is set to the value of method_6063 each time protection is applied.
            living.method_6033(living.method_6063());
        }
    }

    /**
     * Missing input, a missing map or a blank entry gives class_1799.field_8037; text that fails
     * to parse is logged with the NPC id and slot name and treated the same way.
     */
    private static class_1799 readEquipment(Npc npc, class_1304 slot) {
        if (npc == null || npc.equipment == null || slot == null) return class_1799.field_8037;
        String snbt = npc.equipment.get(slot.method_5923());
        if (snbt == null || snbt.isBlank()) return class_1799.field_8037;
        try {
            return class_1799.method_7915(class_2522.method_10718(snbt));
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.warn("Equipement invalide pour le PNJ #{} ({}).", npc.id, slot.method_5923());
            return class_1799.field_8037;
        }
    }

    /**
     * Writes a method_7972 copy of the stack into a new class_2487 and returns its method_10714
     * text, which readEquipment parses back.
     */
    private static String writeEquipment(class_1799 stack) {
        class_2487 nbt = new class_2487();
        stack.method_7972().method_7953(nbt);
        return nbt.method_10714();
    }

    private static class_124 nameColor(Npc npc) {
        String role = npc.role == null ? "" : npc.role.toLowerCase(Locale.ROOT);
        String job = npc.job == null ? "" : npc.job.toLowerCase(Locale.ROOT);
        // Illegal status is checked first, so an illegal banker still gets field_1079.
        if (!npc.legal) return class_124.field_1079;
        if ("banque".equals(role) || "coffrebanque".equals(role) || "banquier".equals(job)) return class_124.field_1065;
        if ("auberge".equals(role) || "reception".equals(role) || "receptionguilde".equals(job)) return class_124.field_1062;
        if ("guilde".equals(role) || "gestionguilde".equals(role) || "personnelguilde".equals(role)
                || "quetes".equals(role) || "donneur_quetes".equals(job)
                || "gestionnaire_guilde".equals(job) || "intendant_guilde".equals(job)
                || "justice".equals(role)) return class_124.field_1065;
        if ("propriete".equals(role)) return class_124.field_1064;
        return class_124.field_1077;
    }

    private static void updateEntityName(MinecraftServer server, Npc npc) {
        updateEntityData(server, npc);
    }

    /**
     * Stores the opposite of enabled in noGravity; on a failed save only that flag is put back.
     */
    public static Npc setGravity(MinecraftServer server, int id, boolean enabled) {
        NpcData data = load(server);
        Npc npc = find(data, id);
        if (npc == null) return null;
        boolean previous = npc.noGravity;
        npc.noGravity = !enabled;
        if (!save(server, data)) { npc.noGravity = previous; return null; }
        updateEntityData(server, npc);
        return npc;
    }

    /**
     * Does not save. For an inactive record a found entity is passed to method_31472 and the UUID
     * is cleared only in memory; for an active record the entity is reconfigured and re-rotated
     * without being moved.
     */
    private static void updateEntityData(MinecraftServer server, Npc npc) {
        class_1297 entity = findEntity(server, npc);
        if (!npc.isActive()) {
            if (entity != null) { entity.method_31472(); clearEntityIdentity(npc); }
            return;
        }
        if (entity != null) {
            applyProtection(entity, npc);
            refreshNpcRotation(entity, npc);
        }
    }

    /**
     * method_5808 sets the stored position and angles; the rotation is then applied again so a
     * living entity's head and body angles match.
     */
    private static void refreshNpcPose(class_1297 entity, Npc npc) {
        entity.method_5808(npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
        refreshNpcRotation(entity, npc);
    }

    private static void refreshNpcRotation(class_1297 entity, Npc npc) {
        entity.method_36456(npc.yaw);
        entity.method_36457(npc.pitch);
        if (entity instanceof class_1309 living) {
            living.method_5847(npc.yaw);
            living.field_6283 = npc.yaw;
        }
    }

    private static void removeEntity(MinecraftServer server, Npc npc) {
        class_1297 entity = findEntity(server, npc);
        if (entity != null) {
            entity.method_31472();
        }
    }

    /**
     * The configured world is searched first, then every other world; a malformed UUID is caught
     * and gives null, like an entity that is not found.
     */
    private static class_1297 findEntity(MinecraftServer server, Npc npc) {
        if (npc.entityUuid == null || npc.entityUuid.isBlank()) return null;
        try {
            UUID uuid = UUID.fromString(npc.entityUuid);
            // Le monde configure est inspecte en premier.
            class_3218 configured = getLevel(server, npc.world);
            if (configured != null) { class_1297 in = configured.method_14190(uuid); if (in != null) return in; }
            // Sinon, l'UUID est recherche dans les autres mondes.
            for (class_3218 level : server.method_3738()) {
                if (level == configured) continue; // Deja inspecte.
                class_1297 entity = level.method_14190(uuid);
                if (entity != null) return entity;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * No UUID or a malformed one counts as proven absent. Otherwise the check uses the retired
     * location when one is stored, else the configured one, and needs that world loaded,
     * method_22340 true for the block there, and findEntity null. A retired location in an
     * unloaded chunk therefore gives false.
     */
    private static boolean isStoredEntityAbsenceProven(MinecraftServer server, Npc npc) {
        if (npc == null || npc.entityUuid == null || npc.entityUuid.isBlank()) {
            return true; // Aucune identite stockee.
        }
        try {
            UUID.fromString(npc.entityUuid);
        } catch (IllegalArgumentException exception) {
            return true; // Identite corrompue et donc irrecuperable.
        }
        boolean hasRetiredLocation = npc.retiredEntityWorld != null && !npc.retiredEntityWorld.isBlank();
        String storedWorld = hasRetiredLocation ? npc.retiredEntityWorld : npc.world;
        double storedX = hasRetiredLocation ? npc.retiredEntityX : npc.x;
        double storedY = hasRetiredLocation ? npc.retiredEntityY : npc.y;
        double storedZ = hasRetiredLocation ? npc.retiredEntityZ : npc.z;
        class_3218 level = getLevel(server, storedWorld);
        // Position de l'ancienne entite si connue, sinon position configuree ; son chunk doit etre charge.
        class_2338 position = class_2338.method_49637(storedX, storedY, storedZ);
        return level != null && level.method_22340(position) && findEntity(server, npc) == null;
    }

    /**
     * Does nothing when the source has no UUID. An existing retired location is kept rather than
     * replaced, so a record moved from A to B and then to C without cleanup still points at A.
     */
    private static void rememberRetiredEntityLocation(Npc target, Npc source) {
        if (target == null || source == null || source.entityUuid == null || source.entityUuid.isBlank()) return;
        if (source.retiredEntityWorld != null && !source.retiredEntityWorld.isBlank()) {
            target.retiredEntityWorld = source.retiredEntityWorld; target.retiredEntityX = source.retiredEntityX;
            target.retiredEntityY = source.retiredEntityY; target.retiredEntityZ = source.retiredEntityZ;
            return;
        }
        target.retiredEntityWorld = source.world; target.retiredEntityX = source.x;
        target.retiredEntityY = source.y; target.retiredEntityZ = source.z;
    }

    /**
     * Clears the UUID together with the retired location, which only has meaning alongside a UUID.
     */
    private static void clearEntityIdentity(Npc npc) {
        if (npc == null) return;
        npc.entityUuid = ""; clearRetiredEntityLocation(npc);
    }

    private static void clearRetiredEntityLocation(Npc npc) {
        if (npc == null) return;
        npc.retiredEntityWorld = ""; npc.retiredEntityX = 0.0D; npc.retiredEntityY = 0.0D; npc.retiredEntityZ = 0.0D;
    }

    /**
     * Loads the chunk at the configured position and, when set, the one at the retired location,
     * so findEntity can see an entity there.
     */
    private static void loadIdentityChunks(MinecraftServer server, Npc npc) {
        if (server == null || npc == null) return;
        loadChunk(server, npc.world, npc.x, npc.z);
        if (npc.retiredEntityWorld != null && !npc.retiredEntityWorld.isBlank()) {
            loadChunk(server, npc.retiredEntityWorld, npc.retiredEntityX, npc.retiredEntityZ);
        }
    }

    private static void loadChunk(MinecraftServer server, String worldId, double x, double z) {
        class_3218 level = getLevel(server, worldId);
        // The block coordinate is shifted right by 4 to get the chunk coordinate: 37 gives 2, and
        // -2 gives -1 because the arithmetic shift rounds toward negative infinity.
        if (level != null) level.method_8497(class_2338.method_49637(x, 0.0, z).method_10263() >> 4, class_2338.method_49637(x, 0.0, z).method_10260() >> 4);
    }

    /**
     * Maps four roles to "cristal", "quetes" and "coffrebanque" to their own labels, and every
     * other role to "humanoïde".
     */
    private static String renderingMode(Npc npc) {
        if (npc == null) return "inconnu";
        return switch (npc.role) {
            case "gestionguilde", "personnelguilde", "justice", "propriete" -> "cristal";
            case "quetes" -> "tableau des quêtes";
            case "coffrebanque" -> "coffre-fort";
            default -> "humanoïde";
        };
    }

    /**
     * Linear scan returning the first record with the id.
     */
    private static Npc find(NpcData data, int id) {
        for (Npc npc : data.npcs) {
            if (npc.id == id) return npc;
        }
        return null;
    }

    private static Npc findByEntityUuid(NpcData data, UUID entityUuid) {
        return data.npcByEntityUuid(entityUuid);
    }

    /** Un spawn dont l'identifiant n'a pu etre sauvegarde est supprime aussitot. */
    private static Npc persistSpawnIdentifier(MinecraftServer server, NpcData data, Npc npc, class_1297 spawned) {
        if (spawned == null) return npc;
        if (save(server, data)) return npc;
        spawned.method_31472(); clearEntityIdentity(npc);
        SafeJsonStorage.invalidate(getFile(server));
        return find(load(server), npc.id);
    }

    /**
     * Shared success test after a spawn: an active record with a non-blank UUID.
     */
    private static boolean isPersistedActiveNpc(Npc npc) {
        return npc != null && npc.isActive() && npc.entityUuid != null && !npc.entityUuid.isBlank();
    }

    /**
     * The equipment map is copied into a new HashMap, so a snapshot is not changed by later
     * equipment edits on the live record.
     */
    private static Npc copyNpc(Npc source) {
        if (source == null) return null;
        Npc copy = new Npc(); restoreNpc(copy, source); return copy;
    }

    /**
     * Copies every field of Npc, id included; a new field added to Npc must be copied here too, or
     * snapshots and restores will drop it.
     */
    private static void restoreNpc(Npc target, Npc source) {
        if (target == null || source == null) return;
        target.id = source.id; target.entityUuid = source.entityUuid; target.retiredEntityWorld = source.retiredEntityWorld;
        target.retiredEntityX = source.retiredEntityX; target.retiredEntityY = source.retiredEntityY; target.retiredEntityZ = source.retiredEntityZ;
        target.name = source.name; target.importantName = source.importantName; target.role = source.role;
        target.job = source.job; target.serviceKey = source.serviceKey; target.skin = source.skin;
        target.dialogue = source.dialogue; target.model = source.model; target.pose = source.pose;
        target.noGravity = source.noGravity; target.legal = source.legal; target.nameVisible = source.nameVisible;
        target.active = source.active; target.innCoinType = source.innCoinType; target.innPrice = source.innPrice;
        target.boatPort = source.boatPort; target.boatCoinType = source.boatCoinType; target.boatPrice = source.boatPrice;
        target.world = source.world; target.x = source.x; target.y = source.y; target.z = source.z;
        target.yaw = source.yaw; target.pitch = source.pitch; target.createdAt = source.createdAt;
        target.equipment = source.equipment == null ? new HashMap<>() : new HashMap<>(source.equipment);
    }

    /**
     * An unparsable world id gives null; otherwise the key is built in the class_7924.field_41223
     * registry and looked up through method_3847.
     */
    private static class_3218 getLevel(MinecraftServer server, String worldId) {
        class_2960 id = class_2960.method_12829(worldId);
        if (id == null) return null;

        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
        return server.method_3847(key);
    }

    private static NpcData load(MinecraftServer server) {
        // Passes a factory for a fresh NpcData and NpcData::normalize, so every load runs
        // normalization and rebuilds the UUID index.
        return SafeJsonStorage.load(getFile(server), GSON, NpcData.class, NpcData::new, NpcData::normalize, "npcs.json");
    }

    private static boolean save(MinecraftServer server, NpcData data) {
        // The index is rebuilt before writing, so UUID lookups match the in-memory records whether
        // or not the write succeeds.
        data.rebuildEntityIndex();
        Path file = getFile(server);
        if (SafeJsonStorage.save(file, GSON, data, "npcs.json")) return true;
        // After a failed write SafeJsonStorage.invalidate is called on the file, which lets
        // callers reload the state from disk.
        SafeJsonStorage.invalidate(file);
        return false;
    }

    private static Path getFile(MinecraftServer server) {
        // The file sits at renrenix-rp/npcs.json under the save path returned for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("npcs.json");
    }

    /**
     * Null or blank gives the fallback; otherwise the trimmed text is cut to maxLength, so "  Bob
     * " gives "Bob".
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }


    /**
     * " Forge Nord " becomes "forge_nord"; blank becomes empty, which findByServiceKey treats as
     * no key.
     */
    private static String normalizeServiceKey(String value) {
        return clean(value, 64, "").toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Token returned by stageInactiveManagedNpc. A failed token has no server and success false,
     * and commit and rollback refuse it; the accessors then return null, 0 or false. finished is
     * set only by a successful commit or rollback and blocks any second use.
     */
    public static final class ManagedNpcMutation {
        private final MinecraftServer server;
        private final int npcId;
        private final boolean created;
        private final Npc previous;
        private final Npc staged;
        private final boolean success;
        private boolean finished;

        private ManagedNpcMutation(MinecraftServer server, int npcId, boolean created,
                                   Npc previous, Npc staged, boolean success) {
            this.server = server;
            this.npcId = npcId;
            this.created = created;
            this.previous = previous;
            this.staged = staged;
            this.success = success;
        }

        private static ManagedNpcMutation staged(MinecraftServer server, int npcId, boolean created, Npc previous, Npc staged) {
            return new ManagedNpcMutation(server, npcId, created, previous, staged, true);
        }

        private static ManagedNpcMutation failed() {
            return new ManagedNpcMutation(null, 0, false, null, null, false);
        }

        public boolean success() { return success; }
        public Npc npc() { return success ? staged : null; }
        public int npcId() { return success ? npcId : 0; }
        public boolean created() { return success && created; }
    }

    /**
     * Field layout stored by Gson. nameVisible and active are boxed so a missing JSON field can
     * come in as null, which isNameVisible and isActive read as true.
     */
    public static class Npc {
        public int id;
        public String entityUuid = "";
        // Derniere position connue de l'ancienne entite tant que son UUID reste enregistre.
        public String retiredEntityWorld = "";
        public double retiredEntityX = 0.0D, retiredEntityY = 0.0D, retiredEntityZ = 0.0D;
        public String name = "PNJ Sans Nom";
        public String importantName = "";
        public String role = "decor";
        public String job = "decor";
        public String serviceKey = "";
        public String skin = "";
        public String dialogue = "";
        public String model = "classic";
        public String pose = "neutre";
        public boolean noGravity = false;
        public boolean legal = true;
        public Boolean nameVisible = true;
        public Boolean active = true;
        public String innCoinType = "argent";
        public int innPrice = 2;
        public String boatPort = "A";
        public String boatCoinType = "argent";
        public int boatPrice = 2;
        public String world = "minecraft:overworld";
        public double x = 0.0D;
        public double y = 64.0D;
        public double z = 0.0D;
        public float yaw = 0.0F;
        public float pitch = 0.0F;
        public String createdAt = "";
        public Map<String, String> equipment = new HashMap<>();

        /**
         * Runs for every record on load. Each field is brought back into the ranges the setters
         * enforce, and null strings and maps are replaced with defaults.
         */
        public void normalize() {
            name = NpcManager.clean(name, 48, "PNJ Sans Nom");
            importantName = NpcManager.clean(importantName, 64, "");
            role = NpcManager.normalizeRole(role);
            // Le metier existant est conserve ; a defaut, metier par defaut du role.
            job = NpcManager.clean(job, 32, defaultJob(role)).toLowerCase(Locale.ROOT).replace(' ', '_');
            serviceKey = normalizeServiceKey(serviceKey);
            skin = NpcManager.normalizeSkinReference(skin);
            dialogue = NpcManager.clean(dialogue, DIALOGUE_MAX_LENGTH, "");
            model = NpcManager.normalizeModel(model);
            pose = NpcManager.normalizePose(pose);
            if (nameVisible == null) nameVisible = true;
            if (active == null) active = true;
            innCoinType = MoneyManager.normalizeCoinType(innCoinType);
            innPrice = Math.max(0, Math.min(999_999, innPrice));
            boatPort = "B".equalsIgnoreCase(boatPort) ? "B" : "A";
            boatCoinType = MoneyManager.normalizeCoinType(boatCoinType);
            boatPrice = Math.max(1, Math.min(999_999, boatPrice));
            yaw = NpcManager.normalizeYaw(yaw);
            pitch = NpcManager.clamp(pitch, -70.0F, 70.0F);
            if (world == null || world.isBlank()) world = "minecraft:overworld";
            if (entityUuid == null) entityUuid = "";
            if (retiredEntityWorld == null) retiredEntityWorld = "";
            // Sans UUID, une position d'ancienne entite n'a pas de sens.
            if (entityUuid.isBlank()) NpcManager.clearRetiredEntityLocation(this);
            if (createdAt == null) createdAt = "";
            if (equipment == null) equipment = new HashMap<>();
        }

        /**
         * A blank important name falls back to the default title; both paths clean to 64
         * characters, and "RENRENIX" is used when both are blank.
         */
        public String importantNameOr(String defaultTitle) {
            return importantName == null || importantName.isBlank()
                    ? NpcManager.clean(defaultTitle, 64, "RENRENIX")
                    : NpcManager.clean(importantName, 64, "RENRENIX");
        }

        public String format() {
            // Example output: "#3 PNJ Sans Nom - Rôle decor - Métier decor - Légal - Modèle
            // classic - Pose neutre - Nom visible - Actif - Rotation 90.0/0.0 - Overworld 10.5
            // 64.0 -3.0".
            return "#" + id
                    + " " + name
                    + " - Rôle " + role
                    + " - Métier " + job
                    + " - " + (legal ? "Légal" : "Illégal")
                    + " - Modèle " + model
                    + " - Pose " + pose
                    + " - Nom " + (isNameVisible() ? "visible" : "masqué")
                    + " - " + (isActive() ? "Actif" : "Désactivé")
                    + " - Rotation " + String.format(Locale.ROOT, "%.1f/%.1f", yaw, pitch)
                    + " - " + NpcManager.displayWorld(world) + " "
                    + String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
        }

        public boolean isNameVisible() {
            return nameVisible == null || nameVisible;
        }

        public boolean isActive() {
            return active == null || active;
        }
    }

    /**
     * The three vanilla dimension ids get short labels; any other id is shown as stored, and null
     * or blank shows "Inconnu".
     */
    private static String displayWorld(String world) {
        if ("minecraft:overworld".equals(world)) return "Overworld";
        if ("minecraft:the_nether".equals(world)) return "Nether";
        if ("minecraft:the_end".equals(world)) return "End";
        return world == null || world.isBlank() ? "Inconnu" : world;
    }

    /**
     * npcs and nextNpcId are written to the file; the transient UUID index is skipped by Gson and
     * rebuilt by normalize and by every save.
     */
    private static class NpcData {
        private List<Npc> npcs = new ArrayList<>();
        private long nextNpcId = 1L;
        private transient Map<UUID, Npc> npcsByEntityUuid = new HashMap<>();

        private int nextId() {
            // ManagementNumbers.nextStableId combines the stored counter with the highest id in
            // use, checkedStableId turns it into an int id, and the counter then moves past the id
            // just returned.
            nextNpcId = ManagementNumbers.nextStableId(nextNpcId, npcs.stream().mapToInt(npc -> npc.id).max().orElse(0));
            int id = ManagementNumbers.checkedStableId(nextNpcId);
            nextNpcId += 1L;
            return id;
        }

        private void normalize() {
            if (npcs == null) npcs = new ArrayList<>();
            for (Npc npc : npcs) npc.normalize();
            // The counter is reconciled with the ids present after load, so records added to the
            // file by hand are taken into account.
            nextNpcId = ManagementNumbers.nextStableId(nextNpcId, npcs.stream().mapToInt(npc -> npc.id).max().orElse(0));
            rebuildEntityIndex();
        }

        private Npc npcByEntityUuid(UUID entityUuid) {
            if (entityUuid == null) return null;
            // Rebuilds on demand when the index is null.
            if (npcsByEntityUuid == null) rebuildEntityIndex();
            return npcsByEntityUuid.get(entityUuid);
        }

        private void rebuildEntityIndex() {
            // Initial capacity is twice the record count with a floor of 16: 5 records give 16, 20
            // give 40. When two records share a UUID, the later one in the list stays in the
            // index.
            Map<UUID, Npc> rebuilt = new HashMap<>(Math.max(16, npcs.size() * 2));
            for (Npc npc : npcs) {
                if (npc == null || npc.entityUuid == null || npc.entityUuid.isBlank()) continue;
                try { rebuilt.put(UUID.fromString(npc.entityUuid), npc); }
                catch (IllegalArgumentException ignored) { /* conservee mais non indexee */ }
            }
            npcsByEntityUuid = rebuilt;
        }
    }
}
