/*
 * Keeps a registry of forge stations, mapping each id to a placement, an assigned recipe list and
 * an optional property link, and persists it as pretty-printed JSON through SafeJsonStorage. Each
 * call reloads the file, and normalize cleans the data on every load. Mutating calls change that
 * fresh copy, save it, and undo the in-memory change plus any world edits when the save reports
 * failure. Lookups merge persisted stations with the forges returned by CampStations, which this
 * class only reads and never edits. Methods that edit blocks check first through byId, then
 * re-load under the ForgeStationManager.class monitor and use movedSince to refuse when the
 * station changed in between.
 */
package fr.renrenix.rp.jobs.forge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.camp.CampStations;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated, and every
 * synchronized method here shares the class monitor.
 */
public final class ForgeStationManager {
    /**
     * One shared instance reads and writes the registry file, and pretty printing keeps that file
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ForgeStationManager() {
    }

    /**
     * Read-only view handed to callers, built by view from a StoredStation or supplied by
     * CampStations; a propertyId of 0 marks a common forge.
     */
    public record Furnace(String id, String worldId, class_2338 position,
                          List<String> recipeIds, int propertyId) {
        public Furnace {
            // A null list becomes empty, and copying detaches the record from the mutable
            // StoredStation list; List.copyOf throws NullPointerException if any element is null.
            recipeIds = recipeIds == null ? List.of() : List.copyOf(recipeIds);
        }

        /**
         * view writes an empty world id and a null position for unplaced stations, so this returns
         * false for them.
         */
        public boolean placed() {
            return worldId != null && !worldId.isBlank() && position != null;
        }

        public boolean privateForge() {
            // Any positive id counts as a link; normalize clamps negative stored values to 0, so
            // they read as common forges.
            return propertyId > 0;
        }
    }

    /**
     * fail always leaves furnace null, while ok may carry a view or null, as remove does.
     */
    public record Result(boolean success, String message, Furnace furnace) {
    }

    /**
     * Validates the id, rejects a duplicate or a full registry, then stores an unplaced station
     * with no recipes and no property link.
     */
    public static synchronized Result create(MinecraftServer server, String requestedId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        if (!ForgeStationPolicy.validId(id)) {
            return fail("Identifiant invalide : 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        StoredData data = load(server);
        if (data.stations.containsKey(id)) {
            return fail("Un haut fourneau porte déjà l'identifiant '" + id + "'.");
        }
        // The 128 cap matches normalize, which keeps at most 128 entries on load, so going past it
        // here would lose entries on the next load.
        if (data.stations.size() >= 128) {
            return fail("Le registre a atteint sa limite de 128 hauts fourneaux.");
        }
        StoredStation station = new StoredStation();
        data.stations.put(id, station);
        // On a failed save the new entry is taken out again, so the map returns to its state
        // before the call.
        if (!save(server, data)) {
            data.stations.remove(id);
            return fail("Création annulée : le registre n'a pas pu être sauvegardé.");
        }
        return ok("Haut fourneau '" + id + "' créé sans emplacement ni recette.",
                view(id, station));
    }

    /**
     * Adopts a forge structure that already stands in the world under an id: the clicked block is
     * resolved to its anchor, collisions and running work sessions are refused, and an existing
     * unplaced entry keeps its recipes and property link.
     */
    public static synchronized Result registerExisting(MinecraftServer server, String requestedId,
                                                       class_3218 world, class_2338 clicked) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        if (!ForgeStationPolicy.validId(id)) {
            return fail("Identifiant invalide : 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        if (world == null || clicked == null) {
            return fail("Visez une forge d'Renrenix déjà posée.");
        }
        Optional<ForgeStationBlock.Station> resolved =
                ForgeStationBlock.resolveStation(world, clicked);
        if (resolved.isEmpty()) {
            return fail("Visez le bloc Forge d'Renrenix, pas son sol ni un décor.");
        }
        // The registry keys placements by the anchor position, so clicking any block of the
        // structure maps to the same stored location.
        class_2338 anchor = resolved.get().canonicalPos();
        String worldId = world.method_27983().method_29177().toString();
        // at re-enters the same monitor and also sees camp forges, so a camp forge on this anchor
        // blocks registration; the same id found there makes the call succeed without saving.
        Furnace collision = at(server, world, anchor);
        if (collision != null) {
            return collision.id().equals(id)
                    ? ok("Forge '" + id + "' déjà enregistrée à cet emplacement.", collision)
                    : fail("Cette forge est déjà enregistrée sous '" + collision.id() + "'.");
        }
        StoredData data = load(server);
        StoredStation previous = data.stations.get(id);
        // A placed entry here must stand elsewhere, because one at this anchor would already have
        // been returned by at.
        if (previous != null && previous.placed) {
            return fail("L'identifiant '" + id + "' désigne déjà une autre forge.");
        }
        // Reusing an existing unplaced entry adds no new key, so the cap only applies when a new
        // id is created.
        if (previous == null && data.stations.size() >= 128) {
            return fail("Le registre des forges est plein.");
        }
        if (ForgeWorkManager.hasSessionAt(server, worldId, anchor)) {
            return fail("Attendez la fin de l'ouvrage avant d'enregistrer cette forge.");
        }
        // The copy is edited, so a failed save can put back the untouched previous object.
        StoredStation registered = previous == null ? new StoredStation() : previous.copy();
        registered.placed = true;
        registered.worldId = worldId;
        registered.position = anchor.method_10063();
        data.stations.put(id, registered);
        if (!save(server, data)) {
            if (previous == null) {
                data.stations.remove(id);
            } else {
                data.stations.put(id, previous);
            }
            return fail("Enregistrement annulé : le registre n'a pas pu être sauvegardé.");
        }
        return ok("Forge '" + id
                + "' enregistrée. Son modèle et son orientation sont conservés.", view(id, registered));
    }

    /**
     * Persisted stations come first, sorted by id, followed by the camp forges in whatever order
     * CampStations returns them; the result is immutable.
     */
    public static synchronized List<Furnace> all(MinecraftServer server) {
        List<Furnace> result = new ArrayList<>(load(server).stations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> view(entry.getKey(), entry.getValue()))
                .toList());
        result.addAll(CampStations.forges(server));
        return List.copyOf(result);
    }

    /** byId runs outside the lock: true when the stored station no longer stands where it said. */
    private static boolean movedSince(Furnace before, StoredStation station) {
        // Examples: the earlier view was unplaced and the station is now placed, so it moved; both
        // placed in the same world with different packed positions, so it moved; both unplaced, so
        // it did not move.
        return before.placed() != station.placed || (station.placed
                && (!before.worldId().equals(station.worldId)
                || before.position().method_10063() != station.position));
    }

    /**
     * A persisted entry shadows a camp forge with the same id; camp forges are searched only when
     * no persisted entry exists, and null means neither holds the id.
     */
    public static synchronized Furnace byId(MinecraftServer server, String requestedId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        StoredStation station = load(server).stations.get(id);
        return station == null
                ? CampStations.forges(server).stream()
                        .filter(temporary -> temporary.id().equals(id))
                        .findFirst().orElse(null)
                : view(id, station);
    }

    /**
     * Returns the persisted station whose anchor is at this position, otherwise a matching camp
     * forge, otherwise null; any null argument gives null.
     */
    public static synchronized Furnace at(MinecraftServer server, class_3218 world, class_2338 position) {
        if (server == null || world == null || position == null) {
            return null;
        }
        // A position inside an existing structure is mapped to its anchor; when ForgeStationBlock
        // finds none, the given position is used as is.
        class_2338 canonicalPosition = ForgeStationBlock.canonicalPosition(world, position)
                .orElse(position)
                .method_10062();
        String worldId = world.method_27983().method_29177().toString();
        // A linear scan over at most 128 entries compares packed positions; normalize leaves at
        // most one placed station per location, so the first match is the only one.
        for (Map.Entry<String, StoredStation> entry : load(server).stations.entrySet()) {
            StoredStation station = entry.getValue();
            if (station.placed && station.position == canonicalPosition.method_10063()
                    && worldId.equals(station.worldId)) {
                return view(entry.getKey(), station);
            }
        }
        return CampStations.forges(server).stream()
                .filter(temporary -> temporary.worldId().equals(worldId)
                        && temporary.position().equals(canonicalPosition))
                .findFirst()
                .orElse(null);
    }

    /**
     * Resolves each assigned id through ForgeRecipeManager and silently skips ids that no longer
     * resolve, so deleted recipes vanish from the list without being unassigned.
     */
    public static synchronized List<ForgeRecipe> recipesFor(MinecraftServer server,
                                                            class_3218 world, class_2338 position) {
        Furnace furnace = at(server, world, position);
        if (furnace == null) {
            return List.of();
        }
        List<ForgeRecipe> recipes = new ArrayList<>();
        for (String recipeId : furnace.recipeIds()) {
            ForgeRecipe recipe = ForgeRecipeManager.byId(server, recipeId);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * Only tests membership after normalizing the id; it does not check that the recipe still
     * exists.
     */
    public static synchronized boolean allowsRecipe(MinecraftServer server, class_3218 world,
                                                    class_2338 position, String requestedRecipeId) {
        Furnace furnace = at(server, world, position);
        if (furnace == null) {
            return false;
        }
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        return furnace.recipeIds().contains(recipeId);
    }

    /**
     * Links a persisted station to a property, which must exist, have type "forge", share the
     * station's world and contain its anchor; camp forges are rejected as unknown.
     */
    public static synchronized Result linkProperty(MinecraftServer server, String requestedId,
                                                   int propertyId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        StoredData data = load(server);
        StoredStation station = data.stations.get(id);
        if (station == null) {
            return fail("Haut fourneau inconnu : " + id + ".");
        }
        PropertyManager.Property property = PropertyManager.get(server, propertyId);
        if (property == null || !"forge".equals(property.type)) {
            return fail("La propriété #" + propertyId + " n'est pas une forge existante.");
        }
        // A packed position of 0L is treated as no position, matching the value unplace writes.
        if (!station.placed || station.position == 0L
                || !property.world.equals(station.worldId)
                || !property.containsPosition(class_2338.method_10092(station.position))) {
            return fail("Le haut fourneau doit être placé à l'intérieur de la propriété forge #"
                    + propertyId + ".");
        }
        // The old link is kept so a failed save can restore it.
        int previous = station.propertyId;
        station.propertyId = propertyId;
        if (!save(server, data)) {
            station.propertyId = previous;
            return fail("Liaison annulée : le registre n'a pas pu être sauvegardé.");
        }
        return ok("Haut fourneau '" + id + "' lié à la propriété forge #" + propertyId + ".",
                view(id, station));
    }

    /**
     * Clears the link whether or not one existed and whether or not the station is placed, and
     * still writes the file.
     */
    public static synchronized Result unlinkProperty(MinecraftServer server, String requestedId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        StoredData data = load(server);
        StoredStation station = data.stations.get(id);
        if (station == null) {
            return fail("Haut fourneau inconnu : " + id + ".");
        }
        int previous = station.propertyId;
        station.propertyId = 0;
        if (!save(server, data)) {
            station.propertyId = previous;
            return fail("Déliaison annulée : le registre n'a pas pu être sauvegardé.");
        }
        return ok("Haut fourneau '" + id + "' redevenu une forge commune.", view(id, station));
    }

    /**
     * Access is open when no forge is found here, when the forge is not private, or for staff;
     * otherwise the player's code must be a resident of the linked property.
     */
    public static synchronized boolean canUse(class_3222 player,
                                              class_3218 world, class_2338 position) {
        Furnace furnace = at(player.method_5682(), world, position);
        if (furnace == null || !furnace.privateForge() || RenrenixPermissions.isStaff(player)) {
            return true;
        }
        // A linked property that no longer exists returns null here, which denies access to every
        // non-staff player.
        PropertyManager.Property property = PropertyManager.get(player.method_5682(),
                furnace.propertyId());
        return property != null && property.hasResidentCode(RpDataManager.get(player).getPlayerCode());
    }

    /**
     * Scans persisted stations only, not camp forges, and returns their ids in sorted order.
     */
    public static synchronized List<String> furnaceIdsUsingRecipe(MinecraftServer server,
                                                                  String requestedRecipeId) {
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        return load(server).stations.entrySet().stream()
                .filter(entry -> entry.getValue().recipeIds.contains(recipeId))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * Assigns a recipe to a persisted station; the recipe must exist, must not already be
     * assigned, and a station holds at most 64, so a 65th is refused.
     */
    public static synchronized Result addRecipe(MinecraftServer server, String requestedFurnaceId,
                                                String requestedRecipeId) {
        String furnaceId = ForgeStationPolicy.normalizeId(requestedFurnaceId);
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        StoredData data = load(server);
        StoredStation station = data.stations.get(furnaceId);
        if (station == null) {
            return fail("Haut fourneau inconnu : " + furnaceId + ".");
        }
        if (ForgeRecipeManager.byId(server, recipeId) == null) {
            return fail("Recette inconnue : " + recipeId + ".");
        }
        if (station.recipeIds.contains(recipeId)) {
            return fail("Cette recette est déjà assignée à '" + furnaceId + "'.");
        }
        if (station.recipeIds.size() >= 64) {
            return fail("Ce haut fourneau a atteint sa limite de recettes assignées.");
        }
        station.recipeIds.add(recipeId);
        if (!save(server, data)) {
            station.recipeIds.remove(recipeId);
            return fail("Assignation annulée : le registre n'a pas pu être sauvegardé.");
        }
        return ok("Recette '" + recipeId + "' assignée à '" + furnaceId + "'.",
                view(furnaceId, station));
    }

    /**
     * Not synchronized as a whole: the work-session check runs on a byId view outside the lock,
     * and the edit happens under the monitor afterwards.
     */
    public static Result removeRecipe(MinecraftServer server, String requestedFurnaceId,
                                      String requestedRecipeId) {
        String furnaceId = ForgeStationPolicy.normalizeId(requestedFurnaceId);
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        Furnace before = byId(server, furnaceId);
        if (before == null) {
            return fail("Haut fourneau inconnu : " + furnaceId + ".");
        }
        // A recipe in use by the running session here cannot be removed; an unplaced or camp forge
        // skips this check.
        if (before.placed() && ForgeWorkManager.sessionUsesRecipeAt(server, before.worldId(),
                before.position(), recipeId)) {
            return fail("Cette recette est utilisée par l'ouvrage en cours sur ce haut fourneau.");
        }
        synchronized (ForgeStationManager.class) {
            StoredData data = load(server);
            StoredStation station = data.stations.get(furnaceId);
            // A camp forge has no persisted entry and a missing recipe makes remove return false,
            // so both end with the same message; recipes that no longer exist can still be
            // removed.
            if (station == null || !station.recipeIds.remove(recipeId)) {
                return fail("La recette '" + recipeId + "' n'est pas assignée à '"
                        + furnaceId + "'.");
            }
            if (!save(server, data)) {
                station.recipeIds.add(recipeId);
                return fail("Retrait annulé : le registre n'a pas pu être sauvegardé.");
            }
            return ok("Recette '" + recipeId + "' retirée de '" + furnaceId + "'.",
                    view(furnaceId, station));
        }
    }

    /**
     * Moves or first places a station as a full structure: checks run outside the lock, then under
     * the monitor the target and old volumes are snapshotted, the new structure is placed, the old
     * one is removed, and the registry is saved, with restores on each failure.
     */
    public static Result place(MinecraftServer server, String requestedId,
                               class_3218 targetWorld, class_2338 target,
                               class_2350 facing) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        Furnace before = byId(server, id);
        if (before == null) {
            return fail("Haut fourneau inconnu : " + id + ".");
        }
        if (targetWorld == null || target == null) {
            return fail("Position refusée : monde ou position absente.");
        }
        // A target inside an existing structure is moved to that structure's anchor.
        target = (ForgeStationBlock.canonicalPosition(targetWorld, target)
                .orElse(target)).method_10062();
        // A null facing, or one failing the method_10179 test on its method_10166 value, falls
        // back to class_2350.field_11043.
        class_2350 horizontalFacing = facing != null && facing.method_10166().method_10179()
                ? facing
                : class_2350.field_11043;
        String targetWorldId = targetWorld.method_27983().method_29177().toString();
        // True only when the station is already placed in this world at this exact anchor.
        boolean sameLocation = before.placed() && targetWorldId.equals(before.worldId())
                && target.equals(before.position());
        // Same place with the anchor still standing: the structure is repaired, and success is
        // returned without any registry write.
        if (sameLocation && isAnchor(targetWorld.method_8320(target))) {
            ForgeStationBlock.repairLegacyStructure(targetWorld, target);
            return ok("Le haut fourneau '" + id + "' est déjà à cet emplacement.", before);
        }
        // A running session blocks moving away from the old spot, and one at the target blocks
        // placing there unless the target is the current spot.
        if (before.placed() && ForgeWorkManager.hasSessionAt(server,
                before.worldId(), before.position())) {
            return fail("Déplacement interdit : un ouvrage est en cours sur ce haut fourneau.");
        }
        if (!sameLocation && ForgeWorkManager.hasSessionAt(server,
                targetWorldId, target)) {
            return fail("La position cible contient déjà une session de forge.");
        }
        // Cheap pre-check only; the volumes are snapshotted again under the lock, because the
        // world may change in between.
        if (!validTarget(targetWorld, target, horizontalFacing)) {
            return fail("Position refusée : le volume 2x2x2 est hors monde, déchargé ou occupé.");
        }
        // The old world must resolve, since its structure has to be removed and, on failure,
        // restored.
        class_3218 previousWorld = before.placed() ? world(server, before.worldId()) : null;
        if (before.placed() && previousWorld == null) {
            return fail("Déplacement interdit : le monde de l'ancien emplacement est indisponible.");
        }
        if (before.placed() && previousWorld != null
                && ForgeStationBlock.snapshotRemovalVolume(previousWorld,
                        before.position()).isEmpty()) {
            return fail("Chargez tout le volume 2x2x2 de l'ancien emplacement avant de déplacer ce haut fourneau.");
        }
        // Everything below reads the registry and the world again, because the checks above ran
        // without the lock.
        synchronized (ForgeStationManager.class) {
            // A structure held by a different id, persisted or camp, blocks the move; the same id
            // can appear here when the anchor is being re-placed at its own spot.
            Furnace collision = at(server, targetWorld, target);
            if (collision != null && !collision.id().equals(id)) {
                return fail("La position cible appartient déjà au haut fourneau '"
                        + collision.id() + "'.");
            }
            StoredData data = load(server);
            StoredStation station = data.stations.get(id);
            if (station == null) {
                return fail("Haut fourneau inconnu : " + id + ".");
            }
            // If another command moved the station since byId, this fails instead of touching the
            // wrong location.
            if (movedSince(before, station)) {
                return fail("L'emplacement du haut fourneau a changé ; recommencez la commande.");
            }
            // Copy of the registry entry before edits, put back if the save fails.
            StoredStation registrySnapshot = station.copy();
            class_2680 existingTarget = targetWorld.method_8320(target);
            // True when an anchor already stands at the target; the collision check means it is
            // not registered under another id.
            boolean adoptingLegacy = isAnchor(existingTarget);
            // An adopted structure is snapshotted by its removal volume and an empty spot by its
            // structure volume; an empty Optional becomes null, which aborts just below.
            ForgeStationBlock.StructureSnapshot targetSnapshot = (adoptingLegacy
                    ? ForgeStationBlock.snapshotRemovalVolume(targetWorld, target)
                    : ForgeStationBlock.snapshotStructure(targetWorld, target)).orElse(null);
            ForgeStationBlock.StructureSnapshot previousSnapshot = previousWorld != null
                    && before.position() != null
                            ? ForgeStationBlock.snapshotRemovalVolume(previousWorld,
                                    before.position()).orElse(null)
                            : null;
            if (targetSnapshot == null
                    || (previousWorld != null && previousSnapshot == null)) {
                return fail("Placement annulé : un des volumes requis n'est plus entièrement chargé.");
            }
            // When adopting, the existing lit state is carried over and placement is told the
            // structure is being adopted.
            boolean targetPlaced = ForgeStationBlock.placeCompleteStructure(targetWorld,
                    target, horizontalFacing,
                    adoptingLegacy && existingTarget.method_11654(ForgeStationBlock.LIT),
                    adoptingLegacy);
            // For an empty target a failed placement always rolls back; for an adopted one it is
            // tolerated while the anchor still stands.
            if (!targetPlaced && !adoptingLegacy) {
                ForgeStationBlock.restoreStructure(targetWorld, targetSnapshot);
                return fail("Le volume 2x2x2 du haut fourneau n'a pas pu être placé.");
            }
            if (!targetPlaced && !isAnchor(targetWorld.method_8320(target))) {
                ForgeStationBlock.restoreStructure(targetWorld, targetSnapshot);
                return fail("L'ancienne forge cible n'a plus d'ancre valide.");
            }
            // The old structure is removed only at a different location whose anchor still stands;
            // with no anchor there is nothing to remove, and previousRemoved stays false.
            boolean previousRemoved = false;
            if (previousWorld != null && before.position() != null
                    && !sameLocation && isAnchor(previousWorld.method_8320(before.position()))) {
                previousRemoved = ForgeStationBlock.removeStructure(
                        previousWorld, before.position());
                // Both volumes are restored from their snapshots, so neither world keeps a
                // half-finished move.
                if (!previousRemoved) {
                    ForgeStationBlock.restoreStructure(targetWorld, targetSnapshot);
                    if (previousSnapshot != null) {
                        ForgeStationBlock.restoreStructure(previousWorld, previousSnapshot);
                    }
                    return fail("L'ancien volume 2x2x2 du haut fourneau n'a pas pu être retiré.");
                }
            }
            station.placed = true;
            station.worldId = targetWorldId;
            station.position = target.method_10063();
            // A link that no longer fits the new location (missing property, wrong type, other
            // world, or anchor outside) is dropped silently; the returned view shows propertyId 0.
            if (station.propertyId > 0) {
                PropertyManager.Property linked = PropertyManager.get(server, station.propertyId);
                if (linked == null || !"forge".equals(linked.type)
                        || !targetWorldId.equals(linked.world)
                        || !linked.containsPosition(target)) {
                    station.propertyId = 0;
                }
            }
            // Rollback order: registry entry, target volume, then the old volume only if it was
            // actually removed.
            if (!save(server, data)) {
                data.stations.put(id, registrySnapshot);
                ForgeStationBlock.restoreStructure(targetWorld, targetSnapshot);
                if (previousRemoved && previousWorld != null && previousSnapshot != null) {
                    ForgeStationBlock.restoreStructure(previousWorld, previousSnapshot);
                }
                return fail("Déplacement annulé : sauvegarde impossible, volumes restaurés.");
            }
            return ok("Haut fourneau '" + id + "' placé en " + targetWorldId + " "
                    + coordinates(target) + ".", view(id, station));
        }
    }

    /**
     * Deletes a station from the registry and removes its structure when the anchor still stands;
     * an unplaced station is deleted from the registry only.
     */
    public static Result remove(MinecraftServer server, String requestedId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        Furnace before = byId(server, id);
        if (before == null) {
            return fail("Haut fourneau inconnu : " + id + ".");
        }
        if (before.placed() && ForgeWorkManager.hasSessionAt(server, before.worldId(), before.position())) {
            return fail("Suppression interdite : un ouvrage est en cours sur ce haut fourneau.");
        }
        class_3218 placedWorld = before.placed() ? world(server, before.worldId()) : null;
        if (before.placed() && placedWorld == null) {
            return fail("Suppression interdite : le monde du haut fourneau est indisponible.");
        }
        // Refuses early unless the whole 2x2x2 volume can be snapshotted, because the snapshot is
        // needed to restore it after a failed save.
        if (placedWorld != null && ForgeStationBlock.snapshotRemovalVolume(
                placedWorld, before.position()).isEmpty()) {
            return fail("Chargez tout le volume 2x2x2 avant de supprimer ce haut fourneau.");
        }
        synchronized (ForgeStationManager.class) {
            StoredData data = load(server);
            // The entry is taken out first, and every failure path below puts the same object
            // back.
            StoredStation removed = data.stations.remove(id);
            if (removed == null) {
                return fail("Haut fourneau inconnu : " + id + ".");
            }
            // If another command moved the station since byId, this fails instead of removing the
            // structure at the wrong location.
            if (movedSince(before, removed)) {
                data.stations.put(id, removed);
                return fail("L'emplacement du haut fourneau a changé ; recommencez la commande.");
            }
            ForgeStationBlock.StructureSnapshot previousSnapshot = placedWorld != null
                    && before.position() != null
                            ? ForgeStationBlock.snapshotRemovalVolume(placedWorld,
                                    before.position()).orElse(null)
                            : null;
            // The structure is removed only while its anchor still stands; if the anchor is gone,
            // only the registry entry is deleted.
            class_2680 previousState = placedWorld != null && before.position() != null
                    ? placedWorld.method_8320(before.position()) : null;
            boolean blockRemoved = false;
            if (previousState != null && isAnchor(previousState)) {
                blockRemoved = ForgeStationBlock.removeStructure(placedWorld, before.position());
                if (!blockRemoved) {
                    data.stations.put(id, removed);
                    return fail("Le volume 2x2x2 du haut fourneau n'a pas pu être retiré.");
                }
            }
            if (!save(server, data)) {
                data.stations.put(id, removed);
                if (blockRemoved && placedWorld != null && previousSnapshot != null) {
                    ForgeStationBlock.restoreStructure(placedWorld, previousSnapshot);
                }
                return fail("Suppression annulée : sauvegarde impossible, volume restauré.");
            }
            // Success carries a null furnace because the station no longer exists.
            return ok("Haut fourneau '" + id + "' supprimé.", null);
        }
    }

    /**
     * Clears the placement and property link but leaves the blocks in the world, so it needs no
     * world lookup and still works when that world cannot be resolved.
     */
    public static Result unplace(MinecraftServer server, String requestedId) {
        String id = ForgeStationPolicy.normalizeId(requestedId);
        Furnace before = byId(server, id);
        if (before == null) {
            return fail("Haut fourneau inconnu : " + id + ".");
        }
        if (!before.placed()) {
            return ok("Le haut fourneau '" + id
                    + "' n'est déjà associé à aucun emplacement.", before);
        }
        if (ForgeWorkManager.hasSessionAt(server, before.worldId(), before.position())) {
            return fail("Désassociation interdite : un ouvrage est en cours sur ce haut fourneau.");
        }
        synchronized (ForgeStationManager.class) {
            StoredData data = load(server);
            StoredStation station = data.stations.get(id);
            if (station == null) {
                return fail("Haut fourneau inconnu : " + id + ".");
            }
            if (!station.placed) {
                return ok("Le haut fourneau '" + id
                        + "' n'est déjà associé à aucun emplacement.", view(id, station));
            }
            // Both sides are placed here, so this is the placed case of movedSince spelled out
            // directly.
            if (!before.worldId().equals(station.worldId)
                    || before.position().method_10063() != station.position) {
                return fail("L'emplacement du haut fourneau a changé ; recommencez la commande.");
            }
            // The whole entry is copied because placement, world, position and link are all
            // cleared below.
            StoredStation snapshot = station.copy();
            station.placed = false;
            station.worldId = "";
            station.position = 0L;
            station.propertyId = 0;
            if (!save(server, data)) {
                data.stations.put(id, snapshot);
                return fail("Désassociation annulée : le registre n'a pas pu être sauvegardé.");
            }
            return ok("Haut fourneau '" + id
                    + "' désassocié ; le bloc présent dans le monde reste intact.",
                    view(id, station));
        }
    }

    /**
     * Rejects null input and positions failing the world's method_24794, border method_11952 or
     * method_22340 checks; an existing anchor is accepted when its removal volume can be
     * snapshotted, and an empty spot must pass method_26215, have no method_8321 entry and fit the
     * full structure.
     */
    private static boolean validTarget(class_3218 world, class_2338 position, class_2350 facing) {
        if (world == null || position == null || !world.method_24794(position)
                || !world.method_8621().method_11952(position) || !world.method_22340(position)) {
            return false;
        }
        class_2680 state = world.method_8320(position);
        if (isAnchor(state)) {
            return ForgeStationBlock.snapshotRemovalVolume(world, position).isPresent();
        }
        return state.method_26215() && world.method_8321(position) == null
                && ForgeStationBlock.canPlaceCompleteStructure(world, position,
                facing, class_3726.method_16194());
    }

    /**
     * Null-safe test used to decide whether a structure actually stands at a stored or target
     * position: the block must be FORGE_RENRENIX with PART set to ANCHOR.
     */
    private static boolean isAnchor(class_2680 state) {
        return state != null && state.method_27852(ModBlocks.FORGE_RENRENIX)
                && state.method_11654(ForgeStationBlock.PART) == ForgeStationBlock.Part.ANCHOR;
    }

    /**
     * An unparseable world id yields null, and server.method_3847 may also yield null; callers
     * treat both as an unavailable world.
     */
    private static class_3218 world(MinecraftServer server, String worldId) {
        class_2960 identifier = class_2960.method_12829(worldId);
        if (identifier == null) {
            return null;
        }
        return server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
    }

    /**
     * Unplaced stations get an empty world id and null position, and the recipe list is copied so
     * the view stays fixed after later edits.
     */
    private static Furnace view(String id, StoredStation station) {
        return new Furnace(id, station.placed ? station.worldId : "",
                station.placed ? class_2338.method_10092(station.position) : null,
                List.copyOf(station.recipeIds), station.propertyId);
    }

    // Drops invalid or duplicate entries and unplaces stations that share a location.
    private static void normalize(StoredData data) {
        // A file without a stations map loads as an empty registry.
        if (data.stations == null) {
            data.stations = new HashMap<>();
            return;
        }
        Map<String, StoredStation> cleaned = new LinkedHashMap<>();
        Set<String> occupiedLocations = new HashSet<>();
        List<Map.Entry<String, StoredStation>> entries = new ArrayList<>(data.stations.entrySet());
        // Raw keys are sorted with nulls last, so when two keys normalize to the same id, the
        // first in this order wins and later ones are dropped as duplicates.
        entries.sort(Comparator.comparing(Map.Entry::getKey,
                Comparator.nullsLast(String::compareTo)));
        for (Map.Entry<String, StoredStation> entry : entries) {
            String id = ForgeStationPolicy.normalizeId(entry.getKey());
            StoredStation station = entry.getValue();
            if (!ForgeStationPolicy.validId(id) || station == null || cleaned.containsKey(id)) {
                continue;
            }
            // Kept as a mutable ArrayList because addRecipe and removeRecipe edit it in place.
            station.recipeIds = new ArrayList<>(ForgeStationPolicy.sanitizeRecipeIds(station.recipeIds));
            // A missing or unparseable world id unplaces the station and clears its link; the
            // stored position is left as it was.
            if (station.worldId == null || class_2960.method_12829(station.worldId) == null) {
                station.placed = false;
                station.worldId = "";
                station.propertyId = 0;
            }
            station.propertyId = Math.max(0, station.propertyId);
            // The cap is checked before insertion, so at most the first 128 valid ids in sorted
            // order survive and the rest are dropped for good on the next save.
            if (cleaned.size() >= 128) {
                break;
            }
            // Two placed stations with the same world and packed position, for example ids alpha
            // and beta, keep alpha placed, while beta becomes unplaced with propertyId 0.
            if (station.placed) {
                String location = station.worldId + "|" + station.position;
                if (!occupiedLocations.add(location)) {
                    station.placed = false;
                    station.worldId = "";
                    station.propertyId = 0;
                }
            }
            cleaned.put(id, station);
        }
        // The LinkedHashMap keeps the sorted order in memory, though all() sorts again anyway.
        data.stations = cleaned;
    }

    /**
     * No cache: every call reads the file again, and normalize is passed as the hook applied to
     * the loaded data.
     */
    private static StoredData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, StoredData.class, StoredData::new,
                ForgeStationManager::normalize, "hauts fourneaux de forge");
    }

    /**
     * Returns false on failure; every caller then undoes its in-memory change and any world edits.
     */
    private static boolean save(MinecraftServer server, StoredData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "hauts fourneaux de forge");
    }

    /**
     * Path is the server's method_27050(class_5218.field_24188) directory, then
     * renrenix-rp/forge-stations.json.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp")
                .resolve("forge-stations.json");
    }

    /**
     * Joins the three components with spaces for place's success message.
     */
    private static String coordinates(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    private static Result ok(String message, Furnace furnace) {
        return new Result(true, message, furnace);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    /**
     * Root object mapped by Gson; keys are station ids, and normalize replaces a null map with an
     * empty one.
     */
    private static final class StoredData {
        private Map<String, StoredStation> stations = new HashMap<>();
    }

    /**
     * Persisted form: position is a packed long from method_10063, worldId is empty when unplaced,
     * and propertyId 0 means no link.
     */
    private static final class StoredStation {
        private boolean placed;
        private String worldId = "";
        private long position;
        private List<String> recipeIds = new ArrayList<>();
        private int propertyId;

        /**
         * The recipe list gets its own ArrayList, so a snapshot is unaffected when the live
         * entry's list is changed.
         */
        private StoredStation copy() {
            StoredStation copy = new StoredStation();
            copy.placed = placed;
            copy.worldId = worldId;
            copy.position = position;
            copy.recipeIds = new ArrayList<>(recipeIds);
            copy.propertyId = propertyId;
            return copy;
        }
    }
}
