/*
 * Keeps a JSON-backed registry of alchemy stations keyed by normalized id, each with an optional
 * placement (a world id plus a position packed into a long) and a list of assigned recipe ids.
 * Every public method is synchronized on the class and loads the registry afresh through load,
 * which runs normalize on what was read. Mutators change that loaded copy, call save, and undo the
 * change on the copy if save reports failure. Lookups merge registry stations with those from
 * CampStations.alambics, but mutators look stations up only in the registry, so a camp station id
 * gets the unknown-station failure.
 */
package fr.renrenix.rp.jobs.alchemy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.blocks.AlchemyStationBlock;
import fr.renrenix.rp.camp.CampStations;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent registry for Renrenix alchemy stations. A station has an
 * identifier, an optional block position and a set of assigned recipe ids.
 */
public final class AlchemyStationManager {
    /**
     * Shared by load and save so the file is read and written with the same pretty-printing Gson
     * instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AlchemyStationManager() {
    }

    /**
     * Immutable view handed to callers; an unplaced station carries an empty worldId and a null
     * position.
     */
    public record Station(
            String id,
            String worldId,
            class_2338 position,
            List<String> recipeIds
    ) {
        public Station {
            // A null list becomes empty, and any other list is copied, so later edits to the
            // caller's list do not reach the record.
            recipeIds = recipeIds == null ? List.of() : List.copyOf(recipeIds);
        }

        public boolean placed() {
            // Holds only when all three parts are present; view yields "" and null for unplaced
            // stored stations, so those report false here.
            return worldId != null && !worldId.isBlank() && position != null;
        }
    }

    /**
     * The station is null on every failure and also on a successful delete.
     */
    public record Result(boolean success, String message, Station station) {
    }

    /**
     * The id is normalized before validation, so "  Cuve.1 " becomes "cuve.1" and is accepted. The
     * duplicate check covers only the registry, not camp stations. A new station starts unplaced
     * with no recipes.
     */
    public static synchronized Result create(MinecraftServer server, String requestedId) {
        String id = AlchemyStationPolicy.normalizeId(requestedId);
        if (!AlchemyStationPolicy.validId(id)) {
            return fail("Identifiant invalide : utilisez 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        StoredData data = load(server);
        if (data.stations.containsKey(id)) {
            return fail("Une station porte déjà l'identifiant '" + id + "'.");
        }
        // With 128 stations already stored, the 129th create is refused.
        if (data.stations.size() >= AlchemyStationPolicy.MAX_STATIONS) {
            return fail("Le registre a atteint sa limite de " + AlchemyStationPolicy.MAX_STATIONS + " stations.");
        }
        StoredStation station = new StoredStation();
        data.stations.put(id, station);
        // On a failed save the new entry is taken back out of the loaded map before the failure is
        // returned.
        if (!save(server, data)) {
            data.stations.remove(id);
            return fail("Création annulée : la sauvegarde du registre a échoué.");
        }
        return ok("Station '" + id + "' créée sans emplacement ni recette.", view(id, station));
    }

    /**
     * Registry stations come first, sorted by id, followed by camp stations in the order
     * CampStations returns them; the result is unmodifiable.
     */
    public static synchronized List<Station> all(MinecraftServer server) {
        List<Station> result = new ArrayList<>(load(server).stations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> view(entry.getKey(), entry.getValue()))
                .toList());
        result.addAll(CampStations.alambics(server));
        return List.copyOf(result);
    }
    /**
     * The registry is checked first, so a registry station hides a camp station with the same
     * normalized id; null when neither has it.
     */
    public static synchronized Station byId(MinecraftServer server, String requestedId) {
        String id = AlchemyStationPolicy.normalizeId(requestedId);
        StoredStation station = load(server).stations.get(id);
        return station == null ? CampStations.alambics(server).stream().filter(s -> s.id().equals(id)).findFirst().orElse(null) : view(id, station);
    }

    /**
     * Either block of a station resolves to the same canonical position through
     * AlchemyStationBlock, which is also the position move stores. Returns null for null inputs or
     * when no station block resolves there. Registry matches compare the packed long from
     * method_10063 and the world id string.
     */
    public static synchronized Station at(MinecraftServer server, class_3218 world, class_2338 position) {
        if (server == null || world == null || position == null) return null;
        class_2338 canonicalPosition = fr.renrenix.rp.blocks.AlchemyStationBlock.canonicalPosition(world, position).orElse(null);
        if (canonicalPosition == null) return null;
        String worldId = world.method_27983().method_29177().toString();
        for (Map.Entry<String, StoredStation> entry : load(server).stations.entrySet()) {
            StoredStation stored = entry.getValue();
            if (stored.placed
                    && stored.position == canonicalPosition.method_10063()
                    && worldId.equals(stored.worldId)) {
                return view(entry.getKey(), stored);
            }
        }
        // Camp stations are consulted only after the registry misses, and are compared on
        // class_2338 equality instead of the packed long.
        return CampStations.alambics(server).stream()
                .filter(s -> s.worldId().equals(worldId) && s.position().equals(canonicalPosition))
                .findFirst()
                .orElse(null);
    }


    public static synchronized List<AlchemyRecipe> recipesFor(MinecraftServer server, String requestedStationId) {
        Station station = byId(server, requestedStationId);
        if (station == null) {
            return List.of();
        }
        // Indexes the full recipe catalogue by id; on a duplicate id the first recipe is kept.
        Map<String, AlchemyRecipe> catalogue = AlchemyRecipeManager.all(server).stream()
                .collect(Collectors.toMap(
                        AlchemyRecipe::id,
                        recipe -> recipe,
                        (left, right) -> left,
                        LinkedHashMap::new));
        List<AlchemyRecipe> recipes = new ArrayList<>();
        // Built-in recipes come first in builtInIds order, then the station's assigned recipes in
        // stored order. Ids missing from the catalogue are dropped silently.
        for (String builtInId : AlchemyRecipeManager.builtInIds()) {
            AlchemyRecipe builtIn = catalogue.get(builtInId);
            if (builtIn != null) {
                recipes.add(builtIn);
            }
        }
        for (String recipeId : station.recipeIds()) {
            AlchemyRecipe recipe = catalogue.get(recipeId);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * Any existing station, registry or camp, allows a built-in recipe without it being assigned;
     * other recipes must be in the station's own list. A missing station gives false.
     */
    public static synchronized boolean allowsRecipe(MinecraftServer server, String requestedStationId, String requestedRecipeId) {
        Station station = byId(server, requestedStationId);
        String recipeId = AlchemyRecipeManager.normalizeId(requestedRecipeId);
        return station != null
                && (AlchemyRecipeManager.isBuiltIn(recipeId) || station.recipeIds().contains(recipeId));
    }

    /**
     * Only registry stations are searched. The matching station ids are returned sorted.
     */
    public static synchronized List<String> stationIdsUsingRecipe(MinecraftServer server, String requestedRecipeId) {
        String recipeId = AlchemyRecipeManager.normalizeId(requestedRecipeId);
        return load(server).stations.entrySet().stream().filter(entry -> entry.getValue().recipeIds.contains(recipeId)).map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * Checks run in order: station exists, recipe exists, recipe is not built-in, not yet
     * assigned, under the per-station cap. Built-ins are refused because every station already
     * offers them.
     */
    public static synchronized Result assignRecipe(MinecraftServer server, String requestedStationId, String requestedRecipeId) {
        String stationId = AlchemyStationPolicy.normalizeId(requestedStationId);
        String recipeId = AlchemyRecipeManager.normalizeId(requestedRecipeId);
        StoredData data = load(server);
        StoredStation station = data.stations.get(stationId);
        if (station == null) {
            return fail("Station inconnue : " + stationId + ".");
        }
        if (AlchemyRecipeManager.byId(server, recipeId) == null) {
            return fail("Recette inconnue : " + recipeId + ".");
        }
        if (AlchemyRecipeManager.isBuiltIn(recipeId)) {
            return fail("Cette formule royale est déjà disponible sur tous les alambics.");
        }
        if (station.recipeIds.contains(recipeId)) {
            return fail("La recette est déjà assignée à '" + stationId + "'.");
        }
        // With 64 recipes already assigned, the 65th assignment is refused.
        if (station.recipeIds.size() >= AlchemyStationPolicy.MAX_RECIPES_PER_STATION) {
            return fail("Cette station a atteint sa limite de recettes assignées.");
        }
        station.recipeIds.add(recipeId);
        // The id was appended just above, so removing it restores the list as it was loaded.
        if (!save(server, data)) {
            station.recipeIds.remove(recipeId);
            return fail("Assignation annulée : la sauvegarde du registre a échoué.");
        }
        return ok("Recette '" + recipeId + "' assignée à '" + stationId + "'.", view(stationId, station));
    }

    public static synchronized Result unassignRecipe(MinecraftServer server, String requestedStationId, String requestedRecipeId) {
        String stationId = AlchemyStationPolicy.normalizeId(requestedStationId);
        String recipeId = AlchemyRecipeManager.normalizeId(requestedRecipeId);
        // The built-in and in-progress checks run before the registry is loaded, so their messages
        // take priority even for an unknown station id.
        if (AlchemyRecipeManager.isBuiltIn(recipeId)) {
            return fail("Cette formule royale reste disponible sur tous les alambics.");
        }
        if (AlchemyWorkManager.sessionUsesRecipe(server, stationId, recipeId)) {
            return fail("Cette recette est utilisée par la préparation en cours.");
        }
        StoredData data = load(server);
        StoredStation station = data.stations.get(stationId);
        if (station == null) {
            return fail("Station inconnue : " + stationId + ".");
        }
        // remove returns false when the id is absent, which fails without writing anything.
        if (!station.recipeIds.remove(recipeId)) {
            return fail("La recette '" + recipeId + "' n'est pas assignée à '" + stationId + "'.");
        }
        if (!save(server, data)) {
            station.recipeIds.add(recipeId);
            return fail("Retrait annulé : la sauvegarde du registre a échoué.");
        }
        return ok("Recette '" + recipeId + "' retirée de '" + stationId + "'.", view(stationId, station));
    }

    public static synchronized Result move(MinecraftServer server, String requestedId, class_3218 world, class_2338 position) {
        String id = AlchemyStationPolicy.normalizeId(requestedId);
        // The same two world checks are applied again below to both resolved parts, so a station
        // whose second block is out of bounds is refused as well.
        if (world == null || position == null || !world.method_24794(position) || !world.method_8621().method_11952(position)) {
            return fail("Position refusée : elle est hors des limites du monde.");
        }
        fr.renrenix.rp.blocks.AlchemyStationBlock.StationParts parts = fr.renrenix.rp.blocks.AlchemyStationBlock.resolveStation(world, position).orElse(null);
        if (parts == null || !world.method_24794(parts.canonicalPos()) || !world.method_24794(parts.secondaryPos()) || !world.method_8621().method_11952(parts.canonicalPos()) || !world.method_8621().method_11952(parts.secondaryPos())) {
            return fail("Position refusée : placez d'abord un alambic d'Renrenix à cet endroit.");
        }
        // From here on the canonical position is used, so moving by clicking either block gives
        // the same stored key that at() will match.
        position = parts.canonicalPos();
        // The session check runs before the station is known to exist, using the normalized id.
        if (AlchemyWorkManager.hasSession(server, id)) {
            return fail("Déplacement interdit : une préparation est en cours sur cette station.");
        }
        String worldId = world.method_27983().method_29177().toString();
        StoredData data = load(server);
        StoredStation station = data.stations.get(id);
        if (station == null) {
            return fail("Station inconnue : " + id + ".");
        }
        // Refuses the spot if another placed registry station already holds the same world and
        // packed position; the station being moved is skipped, so re-placing it in place succeeds.
        for (Map.Entry<String, StoredStation> entry : data.stations.entrySet()) {
            StoredStation other = entry.getValue();
            if (!entry.getKey().equals(id)
                    && other.placed
                    && other.position == position.method_10063()
                    && worldId.equals(other.worldId)) {
                return fail("Cet emplacement appartient déjà à la station '" + entry.getKey() + "'.");
            }
        }
        // The fields are about to change in place, so the rollback puts this untouched copy back
        // into the map instead.
        StoredStation previous = station.copy();
        station.placed = true;
        station.worldId = worldId;
        station.position = position.method_10063();
        if (!save(server, data)) {
            data.stations.put(id, previous);
            return fail("Déplacement annulé : la sauvegarde du registre a échoué.");
        }
        return ok("Station '" + id + "' déplacée en " + coordinates(position) + ".", view(id, station));
    }

    public static synchronized Result delete(MinecraftServer server, String requestedId) {
        String id = AlchemyStationPolicy.normalizeId(requestedId);
        if (AlchemyWorkManager.hasSession(server, id)) {
            return fail("Suppression interdite : une préparation est en cours sur cette station.");
        }
        StoredData data = load(server);
        StoredStation removed = data.stations.remove(id);
        if (removed == null) {
            return fail("Station inconnue : " + id + ".");
        }
        if (!save(server, data)) {
            data.stations.put(id, removed);
            return fail("Suppression annulée : la sauvegarde du registre a échoué.");
        }
        return ok("Station '" + id + "' supprimée du registre.", null);
    }

    /**
     * An unplaced stored station maps to "" and null whatever its stored position field holds.
     */
    private static Station view(String id, StoredStation stored) {
        return new Station(
                id,
                stored.placed ? stored.worldId : "",
                stored.placed ? class_2338.method_10092(stored.position) : null,
                List.copyOf(stored.recipeIds));
    }

    /**
     * A null map becomes empty. Otherwise entries are rebuilt in key order: invalid ids, null
     * stations and ids that clash after normalization are dropped, recipe ids are sanitized, and
     * bad or shared placements are cleared. At most 128 stations are kept.
     */
    private static void normalize(StoredData data) {
        if (data.stations == null) {
            data.stations = new HashMap<>();
            return;
        }
        Map<String, StoredStation> cleaned = new LinkedHashMap<>();
        Set<String> locations = new HashSet<>();
        List<Map.Entry<String, StoredStation>> entries = new ArrayList<>(data.stations.entrySet());
        // Sorting makes clashes deterministic: keys "Foo" and "foo" both normalize to "foo", "Foo"
        // sorts first because uppercase precedes lowercase, so its station is the one kept.
        entries.sort(Comparator.comparing(Map.Entry::getKey, Comparator.nullsLast(String::compareTo)));
        for (Map.Entry<String, StoredStation> entry : entries) {
            String id = AlchemyStationPolicy.normalizeId(entry.getKey());
            StoredStation station = entry.getValue();
            if (!AlchemyStationPolicy.validId(id) || station == null || cleaned.containsKey(id)) {
                continue;
            }
            station.recipeIds = new ArrayList<>(AlchemyStationPolicy.sanitizeRecipeIds(station.recipeIds));
            // A missing world id, or one for which method_12829 returns null, marks the station
            // unplaced; the position field is left but view ignores it.
            if (station.worldId == null || class_2960.method_12829(station.worldId) == null) {
                station.placed = false;
                station.worldId = "";
            }
            // The location key is world id, "|", then the packed position; when two stations share
            // one, the later key in sort order loses its placement but stays registered.
            if (station.placed && !locations.add(station.worldId + "|" + station.position)) {
                station.placed = false;
                station.worldId = "";
            }
            cleaned.put(id, station);
            // Entries after the 128th valid one are discarded.
            if (cleaned.size() >= AlchemyStationPolicy.MAX_STATIONS) {
                break;
            }
        }
        data.stations = cleaned;
    }

    /**
     * Passes the file, the shared Gson, StoredData::new and normalize to SafeJsonStorage.load, so
     * each result comes back through normalize.
     */
    private static StoredData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, StoredData.class, StoredData::new,
                AlchemyStationManager::normalize, "stations d'alchimie");
    }

    private static boolean save(MinecraftServer server, StoredData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "stations d'alchimie");
    }

    /**
     * The file is renrenix-rp/alchemy-stations.json, resolved against the path returned by
     * method_27050.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("alchemy-stations.json");
    }

    /**
     * Space-separated values of method_10263, method_10264 and method_10260, used only in the move
     * message.
     */
    private static String coordinates(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    private static Result ok(String message, Station station) {
        return new Result(true, message, station);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    /**
     * Gson-serialized shape of the file; a stations value read as null is replaced by normalize.
     */
    private static final class StoredData {
        private Map<String, StoredStation> stations = new HashMap<>();
    }

    /**
     * Mutable stored form; worldId and position count only while placed is true.
     */
    private static final class StoredStation {
        private boolean placed;
        private String worldId = "";
        private long position;
        private List<String> recipeIds = new ArrayList<>();

        /**
         * The recipe list is copied into a new list so a rollback copy does not share it with the
         * live station.
         */
        private StoredStation copy() {
            StoredStation copy = new StoredStation();
            copy.placed = placed;
            copy.worldId = worldId;
            copy.position = position;
            copy.recipeIds = new ArrayList<>(recipeIds);
            return copy;
        }
    }
}
