/*
 * Keeps the server's editable tavern recipe catalogue in a JSON file and turns its stored records
 * into validated TavernRecipe values. Each catalogue operation is synchronized on the class. Each
 * one loads the file through load, which hands normalize to the loader as its cleanup step. Writes
 * then change one StoredRecipe in the map and save it; if the save reports failure, that entry is
 * put back to its snapshot. Reads go through decode, which skips any record breaking the limits
 * that set enforces instead of returning it. Removal only archives a record by clearing its
 * enabled flag.
 */
package fr.renrenix.rp.jobs.tavern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.data.MoneyManager;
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
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class TavernRecipeManager {
    public static final int MAX_RECIPES = 128;
    public static final int MAX_INGREDIENT_TYPES = 12;
    /**
     * 27 * 64 = 1728 units, the largest total allowed for one item after duplicate entries are
     * merged.
     */
    public static final int MAX_INGREDIENT_COUNT = 27 * 64;
    public static final int MAX_EFFECTS = 6;
    public static final int MAX_PREPARATION_SECONDS = 3600;
    /**
     * Ids are 1 to 48 characters: a lowercase letter or digit, then up to 47 letters, digits,
     * underscores, dots or dashes; e.g. "biere-blonde" matches, while "-x" and "" do not.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");
    /**
     * An optional namespace ending in a colon, then a path of up to 95 characters; the empty
     * string matches, so clearing the model is allowed.
     */
    private static final Pattern MODEL_ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9/._-]{0,95}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Built-ins are listed before stored recipes in all and win over stored ones in byId. Every
     * write refuses their ids, and normalize drops them from the file.
     */
    private static final Map<String, TavernRecipe> BUILT_INS = Map.of();

    private TavernRecipeManager() {
    }

    /**
     * Outcome of a write: message is the text for the caller, and recipe is null on failure and
     * after remove.
     */
    public record Result(boolean success, String message, TavernRecipe recipe) {
    }

    /**
     * Built-ins come first, then stored recipes in id order; records that fail decode or are
     * archived (enabled false) are skipped, and the returned list is unmodifiable.
     */
    public static synchronized List<TavernRecipe> all(MinecraftServer server) {
        List<TavernRecipe> result = new ArrayList<>(BUILT_INS.values());
        load(server).recipes.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> decode(entry.getKey(), entry.getValue()))
                .flatMap(Optional::stream)
                .filter(TavernRecipe::enabled)
                .forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Unlike all, this also returns archived recipes, because decode keeps the enabled flag
     * instead of filtering on it; null means an unknown id or a record that fails decode.
     */
    public static synchronized TavernRecipe byId(MinecraftServer server, String requestedId) {
        String id = normalizeId(requestedId);
        TavernRecipe builtIn = BUILT_INS.get(id);
        if (builtIn != null) {
            return builtIn;
        }
        StoredRecipe stored = load(server).recipes.get(id);
        return stored == null ? null : decode(id, stored).orElse(null);
    }

    /**
     * Writes under the given id without comparing labels, so it overwrites whatever recipe already
     * holds that id.
     */
    public static synchronized Result set(
            MinecraftServer server,
            String requestedId,
            String label,
            TavernProductCategory category,
            TavernRecipeRarity rarity,
            int requiredMastery,
            int outputCount,
            int preparationSeconds,
            int hunger,
            float saturation,
            List<TavernRecipe.Ingredient> requestedIngredients
    ) {
        return setInternal(server, requestedId, label, false, category, rarity, requiredMastery, outputCount,
                preparationSeconds, hunger, saturation, requestedIngredients);
    }

    /**
     * RecipeNaming derives the id from the label, so two different labels can yield the same id;
     * the collision check in setInternal stops one from silently replacing the other.
     */
    public static synchronized Result createFromLabel(
            MinecraftServer server,
            String requestedLabel,
            TavernProductCategory category,
            TavernRecipeRarity rarity,
            int requiredMastery,
            int outputCount,
            int preparationSeconds,
            int hunger,
            float saturation,
            List<TavernRecipe.Ingredient> requestedIngredients
    ) {
        RecipeNaming.Parsed naming = RecipeNaming.fromLabel(requestedLabel);
        if (!naming.valid()) {
            return fail(naming.error());
        }
        return setInternal(server, naming.id(), naming.label(), true, category, rarity, requiredMastery, outputCount,
                preparationSeconds, hunger, saturation, requestedIngredients);
    }

    private static Result setInternal(
            MinecraftServer server,
            String requestedId,
            String requestedLabel,
            boolean rejectLabelCollision,
            TavernProductCategory category,
            TavernRecipeRarity rarity,
            int requiredMastery,
            int outputCount,
            int preparationSeconds,
            int hunger,
            float saturation,
            List<TavernRecipe.Ingredient> requestedIngredients
    ) {
        // All argument checks run before the file is loaded, so bad input fails without touching
        // storage.
        String id = normalizeId(requestedId);
        if (!SAFE_ID.matcher(id).matches()) {
            return fail("Identifiant invalide : 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        if (BUILT_INS.containsKey(id)) {
            return fail("Cette recette intégrée est protégée et ne peut pas être remplacée.");
        }
        if (category == null || rarity == null) {
            return fail("Catégorie ou rareté invalide.");
        }
        if (requiredMastery < 1 || requiredMastery > 20) {
            return fail("La maîtrise requise doit être comprise entre 1 et 20.");
        }
        if (outputCount < 1 || outputCount > 16) {
            return fail("La quantité produite doit être comprise entre 1 et 16.");
        }
        if (preparationSeconds < 1 || preparationSeconds > MAX_PREPARATION_SECONDS) {
            return fail("La préparation doit durer entre 1 et 3600 secondes.");
        }
        if (!TavernProductPolicy.validNutrition(hunger, saturation)) {
            return fail("Nutrition invalide ou hors limites prudentes.");
        }

        // mergeIngredients reports broken limits through IllegalArgumentException, and its message
        // becomes the failure text.
        List<TavernRecipe.Ingredient> ingredients;
        try {
            ingredients = mergeIngredients(requestedIngredients);
        } catch (IllegalArgumentException exception) {
            return fail(exception.getMessage());
        }
        if (ingredients.isEmpty()) {
            return fail("Ajoutez au moins un ingrédient.");
        }

        StoredData data = load(server);
        // Archived recipes stay in the map, so they still count toward the 128 limit; replacing an
        // existing id is allowed even when the catalogue is full.
        if (!data.recipes.containsKey(id) && data.recipes.size() >= MAX_RECIPES) {
            return fail("Le catalogue a atteint sa limite de 128 recettes.");
        }
        StoredRecipe previous = data.recipes.get(id);
        // The stored label is cleaned the way decode shows it before comparing. A matching label
        // means the same recipe is being saved again and is let through; a different label under
        // the same id is refused.
        if (rejectLabelCollision && previous != null) {
            String previousLabel = clean(previous.label, id, 96);
            if (!previousLabel.equals(requestedLabel)) {
                return fail("Le nom '" + requestedLabel + "' produit l'identifiant technique '" + id
                        + "', déjà utilisé par '" + previousLabel + "'. Choisissez un autre nom.");
            }
        }
        // A fresh record replaces the old one whole. Description, price, model, experience,
        // effects and alcohol go back to defaults, and the recipe is re-enabled even if it was
        // archived, so setMetadata and setEffects must be called again afterwards.
        StoredRecipe stored = new StoredRecipe();
        stored.label = rejectLabelCollision ? requestedLabel : clean(requestedLabel, id, 96);
        stored.enabled = true;
        stored.description = "";
        stored.category = category.id();
        stored.rarity = rarity.id();
        stored.requiredMastery = requiredMastery;
        stored.outputCount = outputCount;
        // Stored in milliseconds as a long; e.g. 90 seconds becomes 90000 and the 3600-second
        // maximum becomes 3600000, the upper bound decode checks.
        stored.preparationMillis = preparationSeconds * 1000L;
        stored.hunger = hunger;
        stored.saturation = saturation;
        stored.ingredients = ingredients.stream()
                .map(ingredient -> new StoredIngredient(ingredient.registryId(), ingredient.count()))
                .toList();
        stored.effects = List.of();
        stored.alcoholKind = TavernAlcoholSettings.Kind.NONE.id();
        stored.alcoholEffectsEnabled = false;
        stored.alcoholEffectSeconds = 0;
        stored.priceCoinType = "argent";
        stored.priceCoins = 0;
        stored.modelId = "";
        stored.experience = 0;
        data.recipes.put(id, stored);
        // On failure the map is rolled back: a new id is removed, and an overwritten id gets its
        // previous record back.
        if (!save(server, data)) {
            restore(data, id, previous);
            return fail("Enregistrement annulé : la sauvegarde sûre du catalogue a échoué.");
        }
        // The returned recipe goes through decode like any loaded record, and orElseThrow fires if
        // decode rejects it even though the save already happened.
        TavernRecipe recipe = decode(id, stored).orElseThrow();
        return new Result(true, "Recette Tavernier '" + id + "' enregistrée sans bonus actif.", recipe);
    }

    public static synchronized Result setMetadata(
            MinecraftServer server,
            String requestedId,
            String description,
            String modelId,
            String coinType,
            int priceCoins,
            int experience
    ) {
        String id = normalizeId(requestedId);
        StoredData data = load(server);
        StoredRecipe stored = data.recipes.get(id);
        if (stored == null || BUILT_INS.containsKey(id)) {
            return fail("Recette configurable inconnue : " + id + ".");
        }
        // The model id is stripped and lowercased before the pattern check, so " Mod:Food/Stew "
        // is stored as "mod:food/stew".
        String normalizedModel = normalizeModelId(modelId);
        if (!MODEL_ID.matcher(normalizedModel).matches()) {
            return fail("Identifiant de modèle invalide.");
        }
        // The snapshot is taken before the fields are edited in place, so a failed save can put
        // the untouched record back into the map.
        StoredRecipe previous = stored.copy();
        stored.description = clean(description, "", 256);
        stored.modelId = normalizedModel;
        stored.priceCoinType = MoneyManager.normalizeCoinType(coinType);
        // Out-of-range values are clamped rather than refused: -5 becomes 0 and 2000000 becomes
        // 999999; experience is clamped to 0..10000 the same way.
        stored.priceCoins = Math.max(0, Math.min(999_999, priceCoins));
        stored.experience = Math.max(0, Math.min(10_000, experience));
        if (!save(server, data)) {
            data.recipes.put(id, previous);
            return fail("Métadonnées non sauvegardées.");
        }
        return new Result(true, "Métadonnées de '" + id + "' enregistrées.", decode(id, stored).orElseThrow());
    }

    public static synchronized Result setEffects(
            MinecraftServer server,
            String requestedId,
            List<TavernConsumableEffect> effects,
            TavernAlcoholSettings alcohol
    ) {
        String id = normalizeId(requestedId);
        StoredData data = load(server);
        StoredRecipe stored = data.recipes.get(id);
        if (stored == null || BUILT_INS.containsKey(id)) {
            return fail("Recette configurable inconnue : " + id + ".");
        }
        // A null list is refused, while an empty list clears all effects.
        if (effects == null || effects.size() > MAX_EFFECTS) {
            return fail("Maximum 6 effets configurés par recette.");
        }
        StoredRecipe previous = stored.copy();
        stored.effects = effects.stream().map(StoredEffect::new).toList();
        // A null alcohol setting means none, so passing null also clears any alcohol
        // configuration.
        TavernAlcoholSettings safeAlcohol = alcohol == null ? TavernAlcoholSettings.none() : alcohol;
        stored.alcoholKind = safeAlcohol.kind().id();
        stored.alcoholEffectsEnabled = safeAlcohol.effectsEnabled();
        stored.alcoholEffectSeconds = safeAlcohol.effectSeconds();
        if (!save(server, data)) {
            data.recipes.put(id, previous);
            return fail("Effets non sauvegardés.");
        }
        return new Result(true, "Effets de '" + id + "' enregistrés.", decode(id, stored).orElseThrow());
    }

    public static synchronized Result remove(MinecraftServer server, String requestedId) {
        String id = normalizeId(requestedId);
        // This id can still be reconfigured through set, setMetadata and setEffects, but it is
        // never archived.
        if (TavernRecipeUnlockPolicy.GUILD_FEAST_ID.equals(id)) {
            return fail("La recette historique '" + id + "' peut être reconfigurée, mais son identifiant stable ne peut pas être supprimé.");
        }
        if (BUILT_INS.containsKey(id)) {
            return fail("Une recette intégrée ne peut pas être supprimée.");
        }
        StoredData data = load(server);
        StoredRecipe stored = data.recipes.get(id);
        // An already archived recipe is reported as unknown, so a second removal of the same id
        // fails.
        if (stored == null || !stored.enabled) {
            return fail("Recette inconnue : " + id + ".");
        }
        StoredRecipe previous = stored.copy();
        // The record stays in the file with enabled false: all hides it, byId still returns it,
        // and a later set on the same id re-enables it.
        stored.enabled = false;
        if (!save(server, data)) {
            data.recipes.put(id, previous);
            return fail("Suppression annulée : sauvegarde serveur impossible.");
        }
        return new Result(true, "Recette '" + id + "' archivée ; les connaissances et produits déjà créés restent valides.", null);
    }

    /**
     * Ids are compared after stripping and lowercasing with the root locale, so " Soupe " and
     * "soupe" name the same recipe; null becomes "", which fails SAFE_ID.
     */
    public static String normalizeId(String id) {
        return id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Sums counts per item in order of first appearance; e.g. A×3, B×2, A×5 becomes A×8, B×2. It
     * throws on a null entry, the item class_1802.field_8162, a count of zero or less, a total
     * above 1728, an int overflow while summing, or more than 12 distinct items. Null or empty
     * input returns an empty list without error.
     */
    static List<TavernRecipe.Ingredient> mergeIngredients(List<TavernRecipe.Ingredient> requested) {
        if (requested == null || requested.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<class_1792, Integer> totals = new LinkedHashMap<>();
        for (TavernRecipe.Ingredient ingredient : requested) {
            if (ingredient == null || ingredient.item() == class_1802.field_8162 || ingredient.count() <= 0) {
                throw new IllegalArgumentException("Un ingrédient est invalide.");
            }
            int total;
            try {
                total = Math.addExact(totals.getOrDefault(ingredient.item(), 0), ingredient.count());
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("La quantité d'un ingrédient est trop grande.");
            }
            if (total > MAX_INGREDIENT_COUNT) {
                throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_COUNT + " unités par ingrédient.");
            }
            totals.put(ingredient.item(), total);
        }
        // The type limit is checked after merging, so 13 entries that name only 12 distinct items
        // are accepted.
        if (totals.size() > MAX_INGREDIENT_TYPES) {
            throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_TYPES + " types d'ingrédients.");
        }
        return totals.entrySet().stream()
                .map(entry -> new TavernRecipe.Ingredient(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Returns empty instead of throwing when a record breaks the limits set enforces or its
     * decoding throws, so one bad record cannot break reading the whole catalogue.
     */
    private static Optional<TavernRecipe> decode(String id, StoredRecipe stored) {
        try {
            // Here the type count is checked on the raw stored entries, before they are merged.
            if (stored == null || !SAFE_ID.matcher(id).matches()
                    || stored.ingredients == null || stored.ingredients.isEmpty()
                    || stored.ingredients.size() > MAX_INGREDIENT_TYPES
                    || stored.effects == null || stored.effects.size() > MAX_EFFECTS
                    || stored.outputCount < 1 || stored.outputCount > 16
                    || stored.requiredMastery < 1 || stored.requiredMastery > 20
                    || stored.preparationMillis < 1000L || stored.preparationMillis > MAX_PREPARATION_SECONDS * 1000L
                    || !TavernProductPolicy.validNutrition(stored.hunger, stored.saturation)) {
                return Optional.empty();
            }
            TavernProductCategory category = TavernProductCategory.find(stored.category).orElse(null);
            TavernRecipeRarity rarity = TavernRecipeRarity.find(stored.rarity).orElse(null);
            if (category == null || rarity == null) {
                return Optional.empty();
            }
            List<TavernRecipe.Ingredient> ingredients = new ArrayList<>();
            for (StoredIngredient ingredient : stored.ingredients) {
                // An item id that fails to parse, or whose registry lookup comes back empty,
                // resolves to class_1802.field_8162 and rejects the whole record.
                class_2960 itemId = ingredient == null ? null : class_2960.method_12829(ingredient.itemId);
                class_1792 item = itemId == null ? class_1802.field_8162
                        : class_7923.field_41178.method_17966(itemId).orElse(class_1802.field_8162);
                if (item == class_1802.field_8162
                        || ingredient.count < 1 || ingredient.count > MAX_INGREDIENT_COUNT) {
                    return Optional.empty();
                }
                ingredients.add(new TavernRecipe.Ingredient(item, ingredient.count));
            }
            // Merging again combines duplicate stored items and reapplies the per-item and type
            // limits; a breach throws, and the catch below turns it into empty.
            ingredients = mergeIngredients(ingredients);
            List<TavernConsumableEffect> effects = stored.effects.stream().map(StoredEffect::decode).toList();
            TavernAlcoholSettings alcohol = new TavernAlcoholSettings(
                    TavernAlcoholSettings.Kind.from(stored.alcoholKind),
                    stored.alcoholEffectsEnabled,
                    stored.alcoholEffectSeconds
            );
            // Model ids are normalized on read too, so an uppercase value in the file still
            // matches.
            String modelId = normalizeModelId(stored.modelId);
            if (!MODEL_ID.matcher(modelId).matches()) {
                return Optional.empty();
            }
            return Optional.of(new TavernRecipe(
                    id,
                    clean(stored.label, id, 96),
                    clean(stored.description, "", 256),
                    stored.enabled,
                    category,
                    rarity,
                    ingredients,
                    stored.outputCount,
                    stored.preparationMillis,
                    stored.requiredMastery,
                    stored.hunger,
                    stored.saturation,
                    effects,
                    alcohol,
                    stored.priceCoinType,
                    stored.priceCoins,
                    modelId,
                    stored.experience
            ));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Rebuilds the map from the loaded data. Keys are normalized. Entries are dropped when their
     * id is built-in, when they fail decode, or when their key collides with one already kept, and
     * no more than 128 are kept.
     */
    private static void normalize(StoredData data) {
        if (data.recipes == null) {
            data.recipes = new HashMap<>();
            return;
        }
        Map<String, StoredRecipe> cleaned = new HashMap<>();
        // Sorting keys with null last makes duplicate resolution repeatable: "Soupe" and "soupe"
        // both normalize to "soupe", and "Soupe", first in String order, wins. A null key
        // normalizes to "", which decode rejects.
        for (Map.Entry<String, StoredRecipe> entry : data.recipes.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey, Comparator.nullsLast(String::compareTo)))
                .toList()) {
            String id = normalizeId(entry.getKey());
            if (cleaned.containsKey(id) || BUILT_INS.containsKey(id) || decode(id, entry.getValue()).isEmpty()) {
                continue;
            }
            // The raw stored record is kept, not the decoded recipe, so fields that decode does
            // not check stay as they are in the file.
            cleaned.put(id, entry.getValue());
            if (cleaned.size() >= MAX_RECIPES) {
                break;
            }
        }
        data.recipes = cleaned;
    }

    private static StoredData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, StoredData.class, StoredData::new,
                TavernRecipeManager::normalize, "recettes Tavernier");
    }

    /**
     * Reports failure as false rather than throwing; every write checks it and rolls back its
     * in-memory change.
     */
    private static boolean save(MinecraftServer server, StoredData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "recettes Tavernier");
    }

    private static Path file(MinecraftServer server) {
        // The file is renrenix-rp/tavern-recipes.json under the directory returned for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("tavern-recipes.json");
    }

    private static void restore(StoredData data, String id, StoredRecipe previous) {
        if (previous == null) {
            data.recipes.remove(id);
        } else {
            data.recipes.put(id, previous);
        }
    }

    /**
     * Strips the value, or uses the fallback when it is null or blank, then cuts the result to
     * maximum characters; e.g. clean("  Bière  ", id, 96) gives "Bière", and a 200-character label
     * keeps its first 96.
     */
    private static String clean(String value, String fallback, int maximum) {
        String result = (value == null || value.isBlank()) ? fallback : value.strip();
        return result.substring(0, Math.min(maximum, result.length()));
    }

    private static String normalizeModelId(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    /**
     * Root of the JSON file: recipe records keyed by normalized id.
     */
    private static final class StoredData {
        private Map<String, StoredRecipe> recipes = new HashMap<>();
    }

    /**
     * One recipe as written to JSON; Gson builds it through its no-argument constructor, so these
     * defaults apply to any field missing from the file.
     */
    private static final class StoredRecipe {
        private String label = "";
        private String description = "";
        private boolean enabled = true;
        private String category = TavernProductCategory.SIMPLE_MEAL.id();
        private String rarity = TavernRecipeRarity.COMMON.id();
        private List<StoredIngredient> ingredients = List.of();
        private int outputCount = 1;
        private long preparationMillis = 1000L;
        private int requiredMastery = 1;
        private int hunger = 0;
        private float saturation = 0.0F;
        private List<StoredEffect> effects = List.of();
        private String alcoholKind = TavernAlcoholSettings.Kind.NONE.id();
        private boolean alcoholEffectsEnabled = false;
        private int alcoholEffectSeconds = 0;
        private String priceCoinType = "argent";
        private int priceCoins = 0;
        private String modelId = "";
        private int experience = 0;

        /**
         * Snapshot used for rollback; both lists are copied into new immutable lists, while the
         * ingredient and effect objects inside them are shared.
         */
        private StoredRecipe copy() {
            StoredRecipe copy = new StoredRecipe();
            copy.label = label;
            copy.description = description;
            copy.enabled = enabled;
            copy.category = category;
            copy.rarity = rarity;
            copy.ingredients = ingredients == null ? List.of() : List.copyOf(ingredients);
            copy.outputCount = outputCount;
            copy.preparationMillis = preparationMillis;
            copy.requiredMastery = requiredMastery;
            copy.hunger = hunger;
            copy.saturation = saturation;
            copy.effects = effects == null ? List.of() : List.copyOf(effects);
            copy.alcoholKind = alcoholKind;
            copy.alcoholEffectsEnabled = alcoholEffectsEnabled;
            copy.alcoholEffectSeconds = alcoholEffectSeconds;
            copy.priceCoinType = priceCoinType;
            copy.priceCoins = priceCoins;
            copy.modelId = modelId;
            copy.experience = experience;
            return copy;
        }
    }

    /**
     * JSON form of an ingredient: the item's registry id as text plus its count; decode resolves
     * the id back to an item.
     */
    private static final class StoredIngredient {
        private String itemId;
        private int count;

        private StoredIngredient(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }
    }

    /**
     * JSON mirror of TavernConsumableEffect; decode rebuilds the effect from the four fields
     * unchanged.
     */
    private static final class StoredEffect {
        private String effectId;
        private int durationSeconds;
        private int amplifier;
        private boolean enabled;

        private StoredEffect(TavernConsumableEffect effect) {
            this.effectId = effect.effectId();
            this.durationSeconds = effect.durationSeconds();
            this.amplifier = effect.amplifier();
            this.enabled = effect.enabled();
        }

        private TavernConsumableEffect decode() {
            return new TavernConsumableEffect(effectId, durationSeconds, amplifier, enabled);
        }
    }
}
