/*
 * Keeps the server's taverns (public ones and ones tied to an inn property) in one JSON file,
 * together with their service point, rescue settings, linked rescue NPC and manager list. Each
 * public synchronized operation loads the whole TavernData, changes one tavern, then saves, and if
 * the save fails it puts the old values back on the in-memory object and returns a failed Result
 * with no tavern. Because the operations lock the class, two of them never interleave a load and a
 * save. save first runs normalize, which clamps and cleans every tavern, so stored values always
 * stay inside the limits declared here. canManage and isHumanManagerPresent read a given Tavern
 * without loading or saving.
 */
package fr.renrenix.rp.jobs.tavern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class TavernManager {
    /**
     * Limits used both when a value is set and during normalize. For example, a radius of 500
     * becomes 128 and a delay of 0 becomes 1.
     */
    public static final int MIN_RADIUS = 2;
    public static final int MAX_RADIUS = 128;
    public static final int MIN_DELAY_SECONDS = 1;
    public static final int MAX_DELAY_SECONDS = 3600;
    public static final int MAX_MANAGERS = 16;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TavernManager() {}

    public static synchronized Result createPublic(class_3218 world, String name, class_243 servicePoint) {
        if (world == null || servicePoint == null) return fail("Monde ou point de service invalide.");
        TavernData data = load(world.method_8503());
        // The id is one more than the highest public id in use, so deleting the highest public
        // tavern lets its id be given out again.
        int id = data.nextPublicId();
        Tavern tavern = new Tavern();
        tavern.reference = new TavernReference(TavernReference.Kind.PUBLIC, id).stableId();
        tavern.name = clean(name, "Taverne publique " + id, 64);
        // The position and world come from the arguments, while radius and delay come from config
        // on the next line. Config values are not clamped here, but save normalizes them, so a
        // configured radius of 200 is stored as 128.
        tavern.setServicePoint(world, servicePoint);
        tavern.applyConfiguredDefaults(world.method_8503());
        tavern.createdAt = Instant.now().toString();
        data.taverns.put(tavern.reference, tavern);
        // The tavern is put in the map before saving so that it is written, and it is removed
        // again if the write fails.
        if (!save(world.method_8503(), data)) {
            data.taverns.remove(tavern.reference);
            return fail("Création annulée : sauvegarde sûre impossible.");
        }
        return ok("Taverne publique créée : " + tavern.reference + ".", tavern);
    }

    public static synchronized Result linkProperty(MinecraftServer server, int propertyId, String name) {
        PropertyManager.Property property = PropertyManager.get(server, propertyId);
        if (property == null) return fail("Propriété inconnue : #" + propertyId + ".");
        // Only properties whose type is exactly "auberge" can be linked. Each property can back at
        // most one tavern, because its stable reference is the map key.
        if (!"auberge".equals(property.type)) {
            return fail("La propriété #" + propertyId + " doit être de type auberge avant d'être liée.");
        }
        TavernReference reference = new TavernReference(TavernReference.Kind.PROPERTY, propertyId);
        TavernData data = load(server);
        if (data.taverns.containsKey(reference.stableId())) {
            return fail("Cette propriété est déjà liée à une taverne.");
        }
        Tavern tavern = new Tavern();
        tavern.reference = reference.stableId();
        tavern.name = clean(name, property.name, 64);
        tavern.world = property.world;
        tavern.applyConfiguredDefaults(server);
        // The service point is the centre of the property zone: x1=10 and x2=21 give x=15.5.
        // Without a zone, the defaults 0, 64, 0 are kept, along with the property's world.
        if (property.zoneDefined) {
            tavern.x = (property.x1 + property.x2) / 2.0D;
            tavern.y = (property.y1 + property.y2) / 2.0D;
            tavern.z = (property.z1 + property.z2) / 2.0D;
        }
        tavern.createdAt = Instant.now().toString();
        data.taverns.put(tavern.reference, tavern);
        if (!save(server, data)) {
            data.taverns.remove(tavern.reference);
            return fail("Liaison annulée : sauvegarde sûre impossible.");
        }
        return ok("Taverne liée à la propriété #" + propertyId + ".", tavern);
    }

    /**
     * Sorted by reference string, so the listing order does not depend on HashMap order.
     */
    public static synchronized List<Tavern> all(MinecraftServer server) {
        return load(server).taverns.values().stream()
                .sorted(Comparator.comparing((Tavern tavern) -> tavern.reference))
                .toList();
    }

    public static synchronized Tavern byReference(MinecraftServer server, String rawReference) {
        TavernReference reference = TavernReference.parse(rawReference).orElse(null);
        return reference == null ? null : load(server).taverns.get(reference.stableId());
    }

    /**
     * A value of 0 or less means no NPC, so it is rejected here and never matches a tavern whose
     * NPC is unset. If several taverns share an id, the first one the stream meets is returned.
     */
    public static synchronized Tavern byNpcId(MinecraftServer server, int npcId) {
        if (npcId <= 0) return null;
        return load(server).taverns.values().stream()
                .filter(tavern -> tavern.rescueNpcId == npcId).findFirst().orElse(null);
    }

    public static synchronized Result delete(MinecraftServer server, String rawReference) {
        TavernReference reference = TavernReference.parse(rawReference).orElse(null);
        if (reference == null) return fail("Référence de taverne invalide.");
        TavernData data = load(server);
        // Only the tavern record is removed. The property stays untouched, and the record is put
        // back if the save fails.
        Tavern removed = data.taverns.remove(reference.stableId());
        if (removed == null) return fail("Taverne inconnue : " + reference.stableId() + ".");
        if (!save(server, data)) {
            data.taverns.put(removed.reference, removed);
            return fail("Suppression annulée : sauvegarde sûre impossible.");
        }
        return ok("Taverne retirée sans modifier la propriété liée.", removed);
    }

    public static synchronized Result setServicePoint(
            class_3218 world, String rawReference, class_243 point) {
        TavernData data = load(world.method_8503());
        Tavern tavern = find(data, rawReference);
        if (tavern == null || point == null) return fail("Taverne ou point de service invalide.");
        // Copies world and coordinates so that a failed save can restore the old point exactly.
        PointSnapshot previous = PointSnapshot.of(tavern);
        tavern.setServicePoint(world, point);
        if (!save(world.method_8503(), data)) {
            previous.restore(tavern);
            return fail("Déplacement annulé : sauvegarde sûre impossible.");
        }
        return ok("Point de service mis à jour pour " + tavern.reference + ".", tavern);
    }

    public static synchronized Result setRescueSettings(
            MinecraftServer server, String rawReference, boolean enabled, int radius, int delaySeconds) {
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return fail("Taverne inconnue.");
        // All three old values are kept so that a failed save leaves the tavern as it was, not
        // half-updated.
        boolean oldEnabled = tavern.rescueEnabled;
        int oldRadius = tavern.radius;
        int oldDelay = tavern.delaySeconds;
        tavern.rescueEnabled = enabled;
        tavern.radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
        tavern.delaySeconds = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
        if (!save(server, data)) {
            tavern.rescueEnabled = oldEnabled;
            tavern.radius = oldRadius;
            tavern.delaySeconds = oldDelay;
            return fail("Paramètres non sauvegardés.");
        }
        return ok("Paramètres du service de secours enregistrés.", tavern);
    }

    public static synchronized Result setRescueVisibilityMode(
            MinecraftServer server, String rawReference, String visibilityMode) {
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return fail("Taverne inconnue.");
        String previous = tavern.rescueVisibilityMode;
        tavern.rescueVisibilityMode =
                RescueVisibilityMode.normalize(visibilityMode);
        if (!save(server, data)) {
            tavern.rescueVisibilityMode = previous;
            return fail("Mode de visibilité non sauvegardé.");
        }
        return ok("Mode de visibilité du secours : " + tavern.rescueVisibilityMode + ".", tavern);
    }

    public static synchronized Result setRescueNpc(
            MinecraftServer server, String rawReference, int npcId) {
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return fail("Taverne inconnue.");
        int previous = tavern.rescueNpcId;
        // Negative ids are stored as 0, which summary shows as "non configuré" and byNpcId never
        // matches.
        tavern.rescueNpcId = Math.max(0, npcId);
        if (!save(server, data)) {
            tavern.rescueNpcId = previous;
            return fail("Lien PNJ non sauvegardé.");
        }
        return ok("PNJ de secours lié à " + tavern.reference + ".", tavern);
    }

    public static synchronized Result setRescueNpcAt(
            class_3218 world, String rawReference, int npcId, class_243 point) {
        // Unlike setRescueNpc, this method needs a positive id, because it links the NPC and moves
        // the service point to it as one saved change.
        if (world == null || point == null || npcId <= 0) {
            return fail("Taverne, PNJ ou point de service invalide.");
        }
        TavernData data = load(world.method_8503());
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return fail("Taverne inconnue.");
        PointSnapshot previousPoint = PointSnapshot.of(tavern);
        int previousNpcId = tavern.rescueNpcId;
        tavern.setServicePoint(world, point);
        tavern.rescueNpcId = npcId;
        if (!save(world.method_8503(), data)) {
            previousPoint.restore(tavern);
            tavern.rescueNpcId = previousNpcId;
            return fail("Lien du PNJ et point de service non sauvegardes.");
        }
        return ok(
                "PNJ de secours lie a " + tavern.reference
                        + " et point de service mis a jour.",
                tavern);
    }

    /**
     * Captures the NPC link and point so that a caller can later hand them back to
     * restoreRescueLink. It returns null for an unknown reference.
     */
    public static synchronized RescueLinkSnapshot rescueLinkSnapshot(
            MinecraftServer server, String rawReference) {
        Tavern tavern = find(load(server), rawReference);
        return tavern == null
                ? null
                : new RescueLinkSnapshot(
                        tavern.rescueNpcId, tavern.world,
                        tavern.x, tavern.y, tavern.z);
    }

    public static synchronized boolean restoreRescueLink(
            MinecraftServer server, String rawReference,
            RescueLinkSnapshot snapshot) {
        if (server == null || snapshot == null) return false;
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return false;
        // The current values are kept as candidate so that a failed save can undo the restore in
        // memory.
        RescueLinkSnapshot candidate = new RescueLinkSnapshot(
                tavern.rescueNpcId, tavern.world,
                tavern.x, tavern.y, tavern.z);
        snapshot.restore(tavern);
        if (!save(server, data)) {
            candidate.restore(tavern);
            return false;
        }
        return true;
    }

    public static synchronized Result addManager(MinecraftServer server, String rawReference, UUID playerUuid, String lastKnownName) {
        if (playerUuid == null) return fail("Joueur invalide.");
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null) return fail("Taverne inconnue.");
        // The duplicate check runs before the limit check, so re-adding an existing manager
        // reports a duplicate even when the tavern is full.
        if (tavern.isExplicitManager(playerUuid)) return fail("Ce joueur est déjà gérant.");
        if (tavern.managers.size() >= MAX_MANAGERS) return fail("Cette taverne a atteint la limite de " + MAX_MANAGERS + " gérants.");
        Manager manager = new Manager();
        manager.uuid = playerUuid.toString();
        // A blank or missing name falls back to the UUID text.
        manager.lastKnownName = clean(lastKnownName, playerUuid.toString(), 64);
        tavern.managers.add(manager);
        if (!save(server, data)) {
            tavern.managers.remove(manager);
            return fail("Ajout annulé : sauvegarde sûre impossible.");
        }
        return ok(manager.lastKnownName + " est gérant de " + tavern.reference + ".", tavern);
    }

    public static synchronized Result removeManager(MinecraftServer server, String rawReference, UUID playerUuid) {
        TavernData data = load(server);
        Tavern tavern = find(data, rawReference);
        if (tavern == null || playerUuid == null) return fail("Taverne ou joueur invalide.");
        Manager removed = tavern.managers.stream().filter(manager -> playerUuid.toString().equals(manager.uuid)).findFirst().orElse(null);
        if (removed == null) return fail("Ce joueur n'est pas gérant de cette taverne.");
        tavern.managers.remove(removed);
        if (!save(server, data)) {
            // On rollback the manager is appended at the end, so its place in the list can change.
            tavern.managers.add(removed);
            return fail("Retrait annulé : sauvegarde sûre impossible.");
        }
        return ok(removed.lastKnownName + " n'est plus gérant de " + tavern.reference + ".", tavern);
    }

    /**
     * Staff override or an explicit manager entry is enough. Otherwise only a property-backed
     * tavern grants access, through the player's code being a resident code of that property. A
     * public tavern therefore has no implicit managers.
     */
    public static boolean canManage(class_3222 player, Tavern tavern, boolean staffOverride) {
        if (player == null || tavern == null) return false;
        if (staffOverride || tavern.isExplicitManager(player.method_5667())) return true;
        TavernReference reference = tavern.parsedReference();
        if (reference == null || reference.kind() != TavernReference.Kind.PROPERTY) return false;
        PropertyManager.Property property =
                PropertyManager.get(player.method_5682(), reference.id());
        if (property == null) return false;
        int code = RpDataManager.get(player).getPlayerCode();
        return property.hasResidentCode(code);
    }

    /**
     * Returns true as soon as one listed player has "tavernier" as current job, stands within the
     * service radius, and can manage the tavern without staff override.
     */
    public static boolean isHumanManagerPresent(MinecraftServer server, Tavern tavern) {
        if (server == null || tavern == null) return false;
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            if ("tavernier".equals(JobSkillManager.currentJob(profile))
                    && tavern.withinServiceRadius(player)
                    && canManage(player, tavern, false)) return true;
        }
        return false;
    }

    /**
     * Parses the raw text into its stable id before the lookup, so any form TavernReference.parse
     * accepts finds the same entry.
     */
    private static Tavern find(TavernData data, String rawReference) {
        TavernReference reference = TavernReference.parse(rawReference).orElse(null);
        return reference == null ? null : data.taverns.get(reference.stableId());
    }

    private static TavernData load(MinecraftServer server) {
        // The fallback factory and normalize are passed to SafeJsonStorage together with the label
        // "tavernes".
        return SafeJsonStorage.load(file(server), GSON, TavernData.class,
                TavernData::new, TavernData::normalize, "tavernes");
    }

    private static boolean save(MinecraftServer server, TavernData data) {
        // Normalizing before every write means clamps, deduplication and reference rewriting also
        // apply to the tavern that was just changed.
        data.normalize();
        return SafeJsonStorage.save(file(server), GSON, data, "tavernes");
    }

    private static Path file(MinecraftServer server) {
        // The file is taverns.json inside a renrenix-rp folder, under the directory the server
        // returns for class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("taverns.json");
    }

    private static Result ok(String message, Tavern tavern) { return new Result(true, message, tavern); }
    private static Result fail(String message) { return new Result(false, message, null); }
    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
    /**
     * Trims, collapses runs of whitespace, falls back when the result is blank, then cuts to the
     * maximum. For example, "  Le   Chat  Noir " becomes "Le Chat Noir". The fallback is cut to
     * the same length.
     */
    private static String clean(String value, String fallback, int maximum) { String clean = value == null ? "" : value.strip().replaceAll("\\s+", " "); if (clean.isBlank()) clean = fallback; return clean.substring(0, Math.min(maximum, clean.length())); }

    /**
     * success is true only from ok, which carries the tavern. fail always leaves the tavern null.
     */
    public record Result(boolean success, String message, Tavern tavern) {}

    private static final class TavernData {
        /**
         * Keyed by each tavern's stable reference id. After normalize this is a LinkedHashMap in
         * key order.
         */
        private Map<String, Tavern> taverns = new HashMap<>();

        private int nextPublicId() {
            return taverns.values().stream().map(Tavern::parsedReference).filter(Objects::nonNull)
                    .filter(reference -> reference.kind() == TavernReference.Kind.PUBLIC)
                    .mapToInt(TavernReference::id).max().orElse(0) + 1;
        }
        /**
         * Entries are taken in key order with null keys last. Null taverns and unparseable
         * references are dropped. When two entries resolve to the same stable id, the first in
         * that order wins. A blank stored reference falls back to the map key.
         */
        private void normalize() {
            if (taverns == null) { taverns = new HashMap<>(); return; }
            Map<String, Tavern> normalized = new LinkedHashMap<>();
            taverns.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.nullsLast(String::compareTo)))
                    .forEach(entry -> {
                Tavern tavern = entry.getValue();
                if (tavern == null) return;
                String candidate = tavern.reference == null || tavern.reference.isBlank()
                        ? entry.getKey() : tavern.reference;
                TavernReference reference = TavernReference.parse(candidate).orElse(null);
                if (reference == null || normalized.containsKey(reference.stableId())) return;
                tavern.reference = reference.stableId();
                tavern.normalize();
                normalized.put(tavern.reference, tavern);
            });
            taverns = normalized;
        }
    }

    public static final class Tavern {
        public String reference = "";
        public String name = "Taverne";
        public String world = "minecraft:overworld";
        public double x = 0.0D;
        public double y = 64.0D;
        public double z = 0.0D;
        /**
         * These field values are the defaults when JSON omits a field. New taverns replace radius
         * and delay with config values.
         */
        public int radius = 24;
        public int delaySeconds = 120;
        public boolean rescueEnabled = true;
        public String rescueVisibilityMode = "automatic";
        public int rescueNpcId = 0;
        public List<Manager> managers = new ArrayList<>();
        public String createdAt = "";

        /**
         * Repairs anything read from disk: the name is cleaned, an unparseable world becomes the
         * overworld, non-finite coordinates reset, numbers are clamped, and managers are
         * deduplicated.
         */
        private void normalize() {
            name = clean(name, "Taverne", 64);
            if (world == null || class_2960.method_12829(world) == null) {
                world = "minecraft:overworld";
            }
            if (!Double.isFinite(x)) x = 0.0D;
            if (!Double.isFinite(y)) y = 64.0D;
            if (!Double.isFinite(z)) z = 0.0D;
            radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
            delaySeconds = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
            rescueVisibilityMode =
                    RescueVisibilityMode.normalize(
                            rescueVisibilityMode);
            rescueNpcId = Math.max(0, rescueNpcId);
            if (managers == null) managers = new ArrayList<>();
            // Managers with unusable UUIDs are skipped. The first entry for each UUID is kept, and
            // the loop stops once 16 unique managers are collected, so later entries are dropped.
            Map<String, Manager> uniqueManagers = new LinkedHashMap<>();
            for (Manager manager : managers) {
                if (manager == null || !manager.normalize()) continue;
                uniqueManagers.putIfAbsent(manager.uuid, manager);
                if (uniqueManagers.size() >= MAX_MANAGERS) break;
            }
            managers = new ArrayList<>(uniqueManagers.values());
            if (createdAt == null) createdAt = "";
        }
        public TavernReference parsedReference() { return TavernReference.parse(reference).orElse(null); }
        public boolean isPropertyBacked() { TavernReference parsed = parsedReference(); return parsed != null && parsed.kind() == TavernReference.Kind.PROPERTY; }
        public boolean isExplicitManager(UUID uuid) { if (uuid == null) return false; String value = uuid.toString(); return managers.stream().anyMatch(manager -> value.equals(manager.uuid)); }
        public boolean withinServiceRadius(class_3222 player) {
            // The world must match the player's world identifier text exactly before any distance
            // check.
            if (player == null || !world.equals(player.method_51469().method_27983().method_29177().toString())) return false;
            // Compares against radius squared: a radius of 24 gives a bound of 576.
            return player.method_5649(x, y, z) <= (double) radius * radius;
        }
        private void setServicePoint(class_3218 serviceWorld, class_243 point) {
            world = serviceWorld.method_27983().method_29177().toString(); x = point.field_1352; y = point.field_1351; z = point.field_1350;
        }
        /**
         * Reads the server's tavern settings for radius and delay. The bounds come later from
         * normalize during save.
         */
        private void applyConfiguredDefaults(MinecraftServer server) {
            RenrenixConfig.TavernSettings settings =
                    RenrenixConfig.get(server).taverns;
            radius = settings.defaultRescueRadius;
            delaySeconds = settings.defaultRescueDelaySeconds;
        }
        /**
         * Locale.ROOT keeps a dot as the decimal mark, so x=15.5 prints as "15.5" whatever the
         * server locale is.
         */
        public String summary() { return reference + " - " + name + " - " + world + " " + String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z) + " - rayon " + radius + " - délai " + delaySeconds + " s - visibilité " + rescueVisibilityMode + " - gérants " + managers.size() + " - PNJ " + (rescueNpcId > 0 ? "#" + rescueNpcId : "non configuré"); }
    }

    public static final class Manager {
        public String uuid = "";
        public String lastKnownName = "";
        /**
         * UUID.fromString throws on null or malformed text, and the caller then drops the manager.
         * Parsing and printing again gives one canonical text per UUID, so case differences do not
         * create duplicates.
         */
        private boolean normalize() {
            try { uuid = UUID.fromString(uuid).toString(); }
            catch (Exception ignored) { return false; }
            lastKnownName = clean(lastKnownName, uuid, 64);
            return true;
        }
    }

    /**
     * Holds only world and coordinates, for rolling back point changes in this class.
     */
    private record PointSnapshot(String world, double x, double y, double z) {
        private static PointSnapshot of(Tavern tavern) { return new PointSnapshot(tavern.world, tavern.x, tavern.y, tavern.z); }
        private void restore(Tavern tavern) { tavern.world = world; tavern.x = x; tavern.y = y; tavern.z = z; }
    }

    /**
     * Public so that callers can hold a link between rescueLinkSnapshot and restoreRescueLink.
     * Restoring clamps a negative npcId to 0.
     */
    public record RescueLinkSnapshot(
            int npcId, String world, double x, double y, double z) {
        private void restore(Tavern tavern) {
            tavern.rescueNpcId = Math.max(0, npcId);
            tavern.world = world;
            tavern.x = x;
            tavern.y = y;
            tavern.z = z;
        }
    }
}
