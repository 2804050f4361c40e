/*
 * Keeps a catalogue of alchemy recipes in a JSON file under the server's storage, and offers
 * operations to list, look up, create, replace, remove and re-tag them. Each public mutator
 * normalizes the id, validates its input, loads StoredData through SafeJsonStorage (which applies
 * normalize), changes the map in memory, then saves. If the save fails, it restores the map and
 * returns a failed Result. Stored entries are plain Gson objects that decode turns into
 * AlchemyRecipe values, returning empty for anything malformed so bad entries are skipped.
 * BUILT_INS is checked before the file at each step, but it is an empty map here.
 */
package fr.renrenix.rp.jobs.alchemy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.jobs.RecipeNaming;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only; every public method that reads the file is synchronized on the class, so one
 * caller's load, modify and save sequence cannot interleave with another's.
 */
public final class AlchemyRecipeManager {
    public static final int MAX_RECIPES = 64;
    public static final int MAX_INGREDIENT_TYPES = 12;
    /**
     * Cap on the merged total of one ingredient, enforced both when recipes are written
     * (mergeIngredients) and when they are read back (decode).
     */
    public static final int MAX_INGREDIENT_COUNT = 1_728;
    /**
     * Per-phase limit in seconds; validMillis applies the same bound to stored values, as
     * 3_600_000 ms.
     */
    public static final int MAX_SECONDS = 3_600;
    /**
     * Maximum length, in characters, of the serialized output stack text.
     */
    public static final int MAX_OUTPUT_SNBT = 8_192;
    /**
     * One lowercase letter or digit followed by up to 47 more characters, which gives the 1 to 48
     * range in the error message. It is always matched after normalizeId, so " Elixir_1 " becomes
     * "elixir_1" and passes.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, AlchemyRecipe> BUILT_INS = Map.of();

    /**
     * recipe is null on every failure and on a successful removal.
     */
    public record Result(boolean success, String message, AlchemyRecipe recipe) {}

    private AlchemyRecipeManager() {}

    /**
     * Built-ins come first, then stored entries in key order. Entries that decode rejects are
     * silently left out, and the returned list is unmodifiable.
     */
    public static synchronized List<AlchemyRecipe> all(MinecraftServer server) {
        List<AlchemyRecipe> values = new ArrayList<>(BUILT_INS.values());
        load(server).recipes.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> decode(entry.getKey(), entry.getValue()))
                .flatMap(Optional::stream)
                .forEach(values::add);
        return List.copyOf(values);
    }

    /**
     * Returns null both for an unknown id and for a stored entry that no longer decodes.
     */
    public static synchronized AlchemyRecipe byId(MinecraftServer server, String id) {
        String normalized = normalizeId(id);
        AlchemyRecipe builtIn = BUILT_INS.get(normalized);
        if (builtIn != null) return builtIn;
        StoredRecipe stored = load(server).recipes.get(normalized);
        return stored == null ? null : decode(normalized, stored).orElse(null);
    }

    /**
     * Passes a null rarity, so setInternal keeps the previous entry's rarity, or uses COMMUNE for
     * a new id.
     */
    public static synchronized Result set(MinecraftServer server, String id, class_1799 output, int count,
                                          int grindingSeconds, int heatingSeconds, int distillingSeconds,
                                          int bottlingSeconds, List<AlchemyRecipe.Ingredient> ingredients) {
        return set(server, id, output, count, grindingSeconds, heatingSeconds, distillingSeconds, bottlingSeconds,
                ingredients, null);
    }

    /**
     * Uses the caller's id as is, with no requested label, so the label comes from the output's
     * display name and no label-collision check is made.
     */
    public static synchronized Result set(MinecraftServer server, String id, class_1799 output, int count,
                                          int grindingSeconds, int heatingSeconds, int distillingSeconds,
                                          int bottlingSeconds, List<AlchemyRecipe.Ingredient> ingredients,
                                          AlchemyRecipeRarity rarity) {
        return setInternal(server, id, null, false, output, count, grindingSeconds, heatingSeconds,
                distillingSeconds, bottlingSeconds, ingredients, rarity);
    }

    /** Creates a craft-safe technical identifier from the player-visible canonical name. */
    public static synchronized Result createFromLabel(MinecraftServer server, String label, class_1799 output, int count,
                                                      int grindingSeconds, int heatingSeconds, int distillingSeconds,
                                                      int bottlingSeconds, List<AlchemyRecipe.Ingredient> ingredients,
                                                      AlchemyRecipeRarity rarity) {
        // RecipeNaming derives both the technical id and the canonical label. An invalid name
        // fails here, before anything is loaded.
        RecipeNaming.Parsed naming = RecipeNaming.fromLabel(label);
        if (!naming.valid()) return fail(naming.error());
        return setInternal(server, naming.id(), naming.label(), true, output, count, grindingSeconds,
                heatingSeconds, distillingSeconds, bottlingSeconds, ingredients, rarity);
    }

    /**
     * Cheap argument checks run before load, so invalid requests never touch the file.
     */
    private static Result setInternal(MinecraftServer server, String id, String requestedLabel,
                                      boolean rejectLabelCollision, class_1799 output, int count,
                                      int grindingSeconds, int heatingSeconds, int distillingSeconds,
                                      int bottlingSeconds, List<AlchemyRecipe.Ingredient> ingredients,
                                      AlchemyRecipeRarity requestedRarity) {
        String normalized = normalizeId(id);
        if (!SAFE_ID.matcher(normalized).matches()) {
            return fail("Identifiant invalide : utilisez 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        if (BUILT_INS.containsKey(normalized)) return fail("Cette formule intégrée est protégée et ne peut pas être remplacée.");
        // Rejects a null or empty output, and also an output that is the field_8162 item.
        if (output == null || output.method_7960() || output.method_31574(class_1802.field_8162)) {
            return fail("Tenez le résultat de la recette dans votre main principale.");
        }
        // The upper bound is the output's own method_7914 value, the same maximum quoted in the
        // message.
        if (count < 1 || count > output.method_7914()) {
            return fail("Quantité de sortie invalide ; maximum : " + output.method_7914() + ".");
        }
        if (!validSeconds(grindingSeconds) || !validSeconds(heatingSeconds)
                || !validSeconds(distillingSeconds) || !validSeconds(bottlingSeconds)) {
            return fail("Chaque durée doit être comprise entre 1 et " + MAX_SECONDS + " secondes.");
        }

        List<AlchemyRecipe.Ingredient> sanitized;
        // mergeIngredients reports every problem as an IllegalArgumentException whose message is
        // meant for the player.
        try {
            sanitized = mergeIngredients(ingredients);
        } catch (IllegalArgumentException exception) {
            return fail(exception.getMessage());
        }
        // A null or empty ingredient list merges to an empty list and is refused here.
        if (sanitized.isEmpty()) return fail("Ajoutez au moins un ingrédient sous la forme <objet> <quantité>.");

        // The count is set on the stack before serialization, so the stored SNBT carries the
        // output quantity itself. The length check must follow serialization because item data can
        // make the text long.
        class_1799 stored = output.method_7972();
        stored.method_7939(count);
        String snbt = stored.method_7953(new class_2487()).method_10714();
        if (snbt.length() > MAX_OUTPUT_SNBT) return fail("Le NBT du résultat dépasse " + MAX_OUTPUT_SNBT + " caractères.");

        StoredData data = load(server);
        // The cap applies only to new ids, so an existing recipe can still be replaced when the
        // catalogue is full.
        if (!data.recipes.containsKey(normalized) && data.recipes.size() >= MAX_RECIPES) {
            return fail("Le catalogue a atteint sa limite de " + MAX_RECIPES + " recettes.");
        }
        StoredRecipe previous = data.recipes.get(normalized);
        // Only createFromLabel sets rejectLabelCollision. A blank stored label falls back to the
        // id, so two names that map to the same id and differ in label are refused instead of
        // overwriting each other.
        if (rejectLabelCollision && previous != null) {
            String previousLabel = clean(previous.label, normalized, 96);
            if (!previousLabel.equals(requestedLabel)) {
                return fail("Le nom '" + requestedLabel + "' produit l'identifiant technique '" + normalized
                        + "', déjà utilisé par '" + previousLabel + "'. Choisissez un autre nom.");
            }
        }
        StoredRecipe recipe = new StoredRecipe();
        recipe.outputSnbt = snbt;
        // Without a requested label, the output's display name is trimmed and cut to 96
        // characters, and the id is used if that name is blank.
        recipe.label = requestedLabel == null ? clean(stored.method_7964().getString(), normalized, 96) : requestedLabel;
        // The description carries over from the replaced entry; only setMetadata changes it.
        recipe.description = previous == null ? "Formule alchimique en quatre gestes."
                : clean(previous.description, "Formule alchimique en quatre gestes.", 200);
        // Precedence: an explicit rarity, then the previous entry's rarity re-parsed, then
        // COMMUNE.
        recipe.rarity = requestedRarity != null ? requestedRarity.id()
                : previous == null ? AlchemyRecipeRarity.COMMUNE.id()
                : AlchemyRecipeRarity.parse(previous.rarity).id();
        // Experience is always computed from the inputs, never supplied by the caller.
        recipe.experience = suggestedExperience(sanitized, grindingSeconds, heatingSeconds, distillingSeconds, bottlingSeconds);
        // The long multiplication keeps these values in the same unit and range that validMillis
        // checks on load.
        recipe.grindingMillis = grindingSeconds * 1_000L;
        recipe.heatingMillis = heatingSeconds * 1_000L;
        recipe.distillingMillis = distillingSeconds * 1_000L;
        recipe.bottlingMillis = bottlingSeconds * 1_000L;
        recipe.ingredients = sanitized.stream()
                .map(ingredient -> new StoredIngredient(ingredient.registryId(), ingredient.count())).toList();

        // The map is changed before saving, so a failed save must either drop the new id or put
        // the replaced entry back to match the file.
        data.recipes.put(normalized, recipe);
        if (!save(server, data)) {
            if (previous == null) data.recipes.remove(normalized);
            else data.recipes.put(normalized, previous);
            return fail("Enregistrement annulé : la sauvegarde sûre du catalogue a échoué.");
        }
        // Decoding the just-built entry returns the recipe exactly as later loads will see it,
        // with its ingredients merged and its text cleaned.
        AlchemyRecipe decoded = decode(normalized, recipe).orElseThrow();
        return new Result(true, "Recette '" + normalized + "' enregistrée [" + decoded.rarity().displayName()
                + "] : " + decoded.ingredientSummary() + ".", decoded);
    }

    public static synchronized Result remove(MinecraftServer server, String id) {
        String normalized = normalizeId(id);
        if (BUILT_INS.containsKey(normalized)) return fail("Une formule intégrée ne peut pas être supprimée.");
        StoredData data = load(server);
        // remove returns the old entry, which is kept so a failed save can re-insert it.
        StoredRecipe removed = data.recipes.remove(normalized);
        if (removed == null) return fail("Recette inconnue : " + normalized + ".");
        if (!save(server, data)) {
            data.recipes.put(normalized, removed);
            return fail("Suppression annulée : la sauvegarde serveur a échoué.");
        }
        return new Result(true, "Recette '" + normalized + "' supprimée.", null);
    }

    /**
     * Unlike set, a null rarity here resets to COMMUNE, and a blank description resets to the
     * default text. An entry that no longer decodes is reported as unknown.
     */
    public static synchronized Result setMetadata(MinecraftServer server, String id,
            AlchemyRecipeRarity rarity, String description) {
        String normalized = normalizeId(id);
        if (BUILT_INS.containsKey(normalized)) {
            return fail("Les métadonnées d'une formule intégrée sont protégées.");
        }
        StoredData data = load(server);
        StoredRecipe recipe = data.recipes.get(normalized);
        if (recipe == null || decode(normalized, recipe).isEmpty()) {
            return fail("Recette inconnue : " + normalized + ".");
        }
        // The old values are captured so both fields can be rolled back together if the save
        // fails.
        String previousRarity = recipe.rarity;
        String previousDescription = recipe.description;
        recipe.rarity = (rarity == null ? AlchemyRecipeRarity.COMMUNE : rarity).id();
        recipe.description = clean(description, "Formule alchimique en quatre gestes.", 200);
        if (!save(server, data)) {
            recipe.rarity = previousRarity;
            recipe.description = previousDescription;
            return fail("Modification annulée : la sauvegarde sûre du catalogue a échoué.");
        }
        AlchemyRecipe decoded = decode(normalized, recipe).orElseThrow();
        return new Result(true, "Métadonnées de '" + normalized + "' enregistrées.", decoded);
    }

    /**
     * Same load, check, change and roll-back pattern as setMetadata, but the description is left
     * untouched.
     */
    public static synchronized Result setRarity(MinecraftServer server, String id, AlchemyRecipeRarity rarity) {
        String normalized = normalizeId(id);
        if (BUILT_INS.containsKey(normalized)) {
            return fail("La rareté d'une formule intégrée est protégée.");
        }
        StoredData data = load(server);
        StoredRecipe recipe = data.recipes.get(normalized);
        if (recipe == null || decode(normalized, recipe).isEmpty()) {
            return fail("Recette inconnue : " + normalized + ".");
        }
        String previous = recipe.rarity;
        recipe.rarity = (rarity == null ? AlchemyRecipeRarity.COMMUNE : rarity).id();
        if (!save(server, data)) {
            recipe.rarity = previous;
            return fail("Modification annulée : la sauvegarde sûre du catalogue a échoué.");
        }
        AlchemyRecipe decoded = decode(normalized, recipe).orElseThrow();
        return new Result(true, "Rareté de '" + normalized + "' : "
                + decoded.rarity().displayName() + ".", decoded);
    }

    public static String normalizeId(String id) {
        // A null id becomes an empty string, which later fails SAFE_ID or simply finds no entry.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isBuiltIn(String id) {
        return BUILT_INS.containsKey(normalizeId(id));
    }

    public static List<String> builtInIds() {
        return List.copyOf(BUILT_INS.keySet());
    }

    /**
     * Sums counts per item and keeps the order in which each item first appears; for example, [A
     * 10, B 5, A 20] becomes [A 30, B 5]. A null entry, a field_8162 item or a count of zero or
     * less aborts the whole list. addExact turns int overflow into the same user-facing exception.
     * The per-item cap is checked after each addition. The count of distinct items is checked only
     * after the loop, so 13 different valid items still fail.
     */
    static List<AlchemyRecipe.Ingredient> mergeIngredients(List<AlchemyRecipe.Ingredient> ingredients) {
        if (ingredients == null || ingredients.isEmpty()) return List.of();
        LinkedHashMap<class_1792, Integer> totals = new LinkedHashMap<>();
        for (AlchemyRecipe.Ingredient ingredient : ingredients) {
            if (ingredient == null || ingredient.item() == class_1802.field_8162 || ingredient.count() <= 0) {
                throw new IllegalArgumentException("Un ingrédient est invalide.");
            }
            final int next;
            try {
                next = Math.addExact(totals.getOrDefault(ingredient.item(), 0), ingredient.count());
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("La quantité d'un ingrédient est trop grande.");
            }
            if (next > MAX_INGREDIENT_COUNT) {
                throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_COUNT + " unités par ingrédient.");
            }
            totals.put(ingredient.item(), next);
        }
        if (totals.size() > MAX_INGREDIENT_TYPES) {
            throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_TYPES + " types d'ingrédients.");
        }
        return totals.entrySet().stream().map(entry -> new AlchemyRecipe.Ingredient(entry.getKey(), entry.getValue())).toList();
    }

    /**
     * Returns empty instead of throwing, for example when any phase is stored as 500 ms, or when
     * the SNBT cannot be parsed.
     */
    private static Optional<AlchemyRecipe> decode(String id, StoredRecipe recipe) {
        try {
            if (recipe == null || !SAFE_ID.matcher(id).matches() || recipe.outputSnbt == null
                    || recipe.outputSnbt.length() > MAX_OUTPUT_SNBT
                    || recipe.ingredients == null || recipe.ingredients.isEmpty()
                    || recipe.ingredients.size() > MAX_INGREDIENT_TYPES
                    || !validMillis(recipe.grindingMillis) || !validMillis(recipe.heatingMillis)
                    || !validMillis(recipe.distillingMillis) || !validMillis(recipe.bottlingMillis)) return Optional.empty();
            // The parsed stack's count may not exceed its own method_7914 maximum, which catches
            // hand-edited files.
            class_1799 output = class_1799.method_7915(class_2522.method_10718(recipe.outputSnbt));
            if (output.method_7960() || output.method_31574(class_1802.field_8162)
                    || output.method_7947() > output.method_7914()) return Optional.empty();
            List<AlchemyRecipe.Ingredient> ingredients = new ArrayList<>();
            for (StoredIngredient stored : recipe.ingredients) {
                // A null entry or an unparseable id resolves to field_8162. Because the condition
                // short-circuits, the function returns before stored.count is read on a null
                // entry.
                class_2960 itemId = stored == null ? null : class_2960.method_12829(stored.itemId);
                class_1792 item = itemId == null ? class_1802.field_8162
                        : class_7923.field_41178.method_17966(itemId).orElse(class_1802.field_8162);
                if (item == class_1802.field_8162 || stored.count < 1 || stored.count > MAX_INGREDIENT_COUNT) return Optional.empty();
                ingredients.add(new AlchemyRecipe.Ingredient(item, stored.count));
            }
            // Merging again combines duplicate item ids found in the file and re-applies both
            // caps; an overflow throws and is caught below as empty.
            ingredients = mergeIngredients(ingredients);
            return Optional.of(new AlchemyRecipe(id,
                    clean(recipe.label, output.method_7964().getString(), 96),
                    clean(recipe.description, "Formule alchimique en quatre gestes.", 200),
                    AlchemyRecipeRarity.parse(recipe.rarity),
                    output, ingredients, recipe.grindingMillis, recipe.heatingMillis,
                    recipe.distillingMillis, recipe.bottlingMillis, Math.max(0, Math.min(10_000, recipe.experience))));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Runs on every load. Keys are sorted with nulls last so the outcome does not depend on
     * HashMap order, and a null key normalizes to "", which fails decode. When keys differ only by
     * case, the first in sort order wins: "Elixir" sorts before "elixir", so its entry is kept
     * under "elixir". At most MAX_RECIPES entries survive.
     */
    private static void normalize(StoredData data) {
        if (data.recipes == null) {
            data.recipes = new HashMap<>();
            return;
        }
        Map<String, StoredRecipe> clean = new HashMap<>();
        for (Map.Entry<String, StoredRecipe> entry : data.recipes.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey, Comparator.nullsLast(String::compareTo))).toList()) {
            String id = normalizeId(entry.getKey());
            if (clean.containsKey(id) || BUILT_INS.containsKey(id) || decode(id, entry.getValue()).isEmpty()) continue;
            clean.put(id, entry.getValue());
            if (clean.size() >= MAX_RECIPES) break;
        }
        data.recipes = clean;
    }

    /**
     * Adds three points per ingredient unit to the average phase length in seconds, then clamps
     * the result to 5..250. For example, counts 4 and 6 give 30, and phases of 10, 20, 30 and 40 s
     * give 100 / 4 = 25, for 55 in total.
     */
    private static int suggestedExperience(List<AlchemyRecipe.Ingredient> ingredients, int grindingSeconds,
                                           int heatingSeconds, int distillingSeconds, int bottlingSeconds) {
        int materials = ingredients.stream().mapToInt(AlchemyRecipe.Ingredient::count).sum();
        int duration = (grindingSeconds + heatingSeconds + distillingSeconds + bottlingSeconds) / 4;
        return Math.max(5, Math.min(250, materials * 3 + duration));
    }

    private static boolean validSeconds(int seconds) { return seconds >= 1 && seconds <= MAX_SECONDS; }

    private static boolean validMillis(long millis) { return millis >= 1_000L && millis <= MAX_SECONDS * 1_000L; }

    /**
     * Null or blank input yields the fallback; other input is trimmed. Either result is then cut
     * to maxLength, and the fallback is used as given, without trimming.
     */
    private static String clean(String value, String fallback, int maxLength) {
        String clean = value == null || value.isBlank() ? fallback : value.trim();
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * SafeJsonStorage gets a StoredData constructor for its default instance and normalize as its
     * post-load hook, so callers always receive a deduplicated map with at most 64 entries.
     */
    private static StoredData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, StoredData.class, StoredData::new,
                AlchemyRecipeManager::normalize, "recettes d'alchimie");
    }

    private static boolean save(MinecraftServer server, StoredData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "recettes d'alchimie");
    }

    private static Path file(MinecraftServer server) {
        // Resolves renrenix-rp/alchemy-recipes.json under the directory the server returns for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("alchemy-recipes.json");
    }

    private static Result fail(String message) { return new Result(false, message, null); }

    /**
     * Serialized as an object whose recipes field maps each normalized id to one StoredRecipe.
     */
    private static final class StoredData { private Map<String, StoredRecipe> recipes = new HashMap<>(); }

    /**
     * Durations are kept in milliseconds, and ingredients are kept as registry id strings, which
     * decode resolves again on each read.
     */
    private static final class StoredRecipe {
        private String outputSnbt, label, description, rarity;
        private int experience; private List<StoredIngredient> ingredients = List.of();
        private long grindingMillis, heatingMillis, distillingMillis, bottlingMillis;
    }

    private static final class StoredIngredient {
        private String itemId; private int count;
        private StoredIngredient(String itemId, int count) { this.itemId = itemId; this.count = count; }
    }
}
