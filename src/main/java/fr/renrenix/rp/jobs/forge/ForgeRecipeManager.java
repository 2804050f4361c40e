/*
 * Keeps the forge recipe catalogue: a fixed set of built-in recipes plus up to 48 custom recipes
 * persisted as JSON through SafeJsonStorage. Every read goes through load, whose normalize
 * callback lowercases keys, drops built-in ids and entries that decode rejects, and caps the
 * count; decode then turns each stored entry into a ForgeRecipe or nothing. The mutators set,
 * createFromLabel, remove and configure validate their input, change the freshly loaded map, call
 * save, and put the previous entry back in that map if saving fails. Every public method except
 * normalizeId is static synchronized, so these load-change-save sequences never interleave with
 * each other.
 */
package fr.renrenix.rp.jobs.forge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.jobs.RecipeNaming;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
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
 * Gestion sûre des recettes automatiques de la forge.
 *
 * <p>Une recette est enregistrée à partir d’un objet tenu et de tuples
 * « item quantité ». Toutes les entrées sont relues, les données invalides
 * sont ignorées, et les recettes intégrées d’origine sont protégées contre
 * la suppression et le remplacement.</p>
 */
public final class ForgeRecipeManager {
    /**
     * Counts stored custom entries only; built-ins are not included. setInternal blocks new ids at
     * this size, and normalize stops keeping entries once it is reached.
     */
    public static final int MAX_CUSTOM_RECIPES = 48;
    public static final int MAX_INGREDIENT_TYPES = 12;
    /**
     * 27 * 64 = 1728 units per ingredient type, checked after duplicate entries of the same item
     * have been summed.
     */
    public static final int MAX_INGREDIENT_COUNT = 27 * 64;
    /**
     * 3600 seconds; decode checks stored durations against MAX_SECONDS * 1000L, which is 3,600,000
     * ms.
     */
    public static final int MAX_SECONDS = 60 * 60;
    /**
     * Applies in characters to both the output SNBT and the required-input SNBT, at write time and
     * again in decode.
     */
    public static final int MAX_OUTPUT_SNBT = 8192;

    /**
     * One lowercase letter or digit, then up to 47 more of a-z, 0-9, '_', '.', '-', for 1 to 48
     * characters. Ids are passed through normalizeId first, so " Iron-Sword " becomes "iron-sword"
     * and matches.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Built once at class initialization and unmodifiable; it is consulted before any stored data,
     * so built-in ids can never be replaced, removed or configured.
     */
    private static final Map<String, ForgeRecipe> BUILT_INS = createBuiltIns();

    private ForgeRecipeManager() {
    }

    /**
     * fail always returns success false with a null recipe; a successful remove also carries a
     * null recipe.
     */
    public record Result(boolean success, String message, ForgeRecipe recipe) { }

    /**
     * Built-ins come first in their declared order, then custom recipes sorted by id; stored
     * entries that decode rejects are left out without any message.
     */
    public static synchronized List<ForgeRecipe> all(MinecraftServer server) {
        List<ForgeRecipe> recipes = new ArrayList<>(BUILT_INS.values());
        StoredData data = load(server);
        data.recipes.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> decode(entry.getKey(), entry.getValue()))
                .flatMap(Optional::stream)
                .forEach(recipes::add);
        return List.copyOf(recipes);
    }

    /**
     * Built-ins win over stored entries with the same id. Returns null when the id is unknown or
     * its stored entry fails to decode.
     */
    public static synchronized ForgeRecipe byId(MinecraftServer server, String rawId) {
        String id = normalizeId(rawId);
        ForgeRecipe builtIn = BUILT_INS.get(id);
        if (builtIn != null) {
            return builtIn;
        }

        StoredRecipe stored = load(server).recipes.get(id);
        return stored == null ? null : decode(id, stored).orElse(null);
    }

    /**
     * Passes explicitlyNamed false, so an existing custom recipe under the same id is overwritten
     * without the label comparison that createFromLabel performs.
     */
    public static synchronized Result set(
            MinecraftServer server,
            String rawId,
            class_1799 heldOutput,
            int outputCount,
            int heatSeconds,
            int hammerSeconds,
            int waterSeconds,
            List<ForgeRecipe.Material> rawMaterials
    ) {
        // Sans nom séparé, le libellé reprend le nom de l'objet fabriqué.
        return setInternal(
                server,
                rawId,
                null,
                false,
                heldOutput,
                outputCount,
                heatSeconds,
                hammerSeconds,
                waterSeconds,
                rawMaterials
        );
    }

    /**
     * RecipeNaming derives both the id and the display label; its error text is returned
     * unchanged. explicitlyNamed true makes setInternal refuse to overwrite a stored recipe with a
     * different label, so two labels that yield the same id cannot replace one another.
     */
    public static synchronized Result createFromLabel(
            MinecraftServer server,
            String rawLabel,
            class_1799 heldOutput,
            int outputCount,
            int heatSeconds,
            int hammerSeconds,
            int waterSeconds,
            List<ForgeRecipe.Material> rawMaterials
    ) {
        RecipeNaming.Parsed naming = RecipeNaming.fromLabel(rawLabel);
        if (!naming.valid()) {
            return fail(naming.error());
        }
        return setInternal(
                server,
                naming.id(),
                naming.label(),
                true,
                heldOutput,
                outputCount,
                heatSeconds,
                hammerSeconds,
                waterSeconds,
                rawMaterials
        );
    }

    /**
     * Checks run in a fixed order (id format, built-in protection, held object, count, durations,
     * materials, SNBT size, capacity, label clash), and the first failure is returned; the file is
     * neither loaded nor written before the capacity check.
     */
    private static Result setInternal(
            MinecraftServer server,
            String rawId,
            String explicitLabel,
            boolean explicitlyNamed,
            class_1799 heldOutput,
            int outputCount,
            int heatSeconds,
            int hammerSeconds,
            int waterSeconds,
            List<ForgeRecipe.Material> rawMaterials
    ) {
        String id = normalizeId(rawId);
        if (!SAFE_ID.matcher(id).matches()) {
            return fail("Identifiant invalide : 1 à 48 caractères minuscules (a-z, 0-9, _, ., -).");
        }
        if (BUILT_INS.containsKey(id)) {
            return fail("Cette recette intégrée est protégée et ne peut pas être remplacée.");
        }
        // A null object, one for which method_7960 is true, or one whose item is field_8162 is
        // refused.
        if (heldOutput == null || heldOutput.method_7960() || heldOutput.method_31574(class_1802.field_8162)) {
            return fail("Tenez l'objet à fabriquer dans votre main principale.");
        }
        // The upper bound is the held object's method_7914 value; if it reports 16, an outputCount
        // of 17 fails.
        if (outputCount < 1 || outputCount > heldOutput.method_7914()) {
            return fail("Quantité de sortie invalide (maximum pour cet objet : " + heldOutput.method_7914() + ").");
        }
        if (!validSeconds(heatSeconds) || !validSeconds(hammerSeconds) || !validSeconds(waterSeconds)) {
            return fail("Chaque durée doit être comprise entre 1 et " + MAX_SECONDS + " secondes.");
        }

        List<ForgeRecipe.Material> materials;
        try {
            // mergeMaterials reports limit violations as IllegalArgumentException, and its message
            // is shown to the caller as is.
            materials = mergeMaterials(rawMaterials);
        } catch (IllegalArgumentException exception) {
            return fail(exception.getMessage());
        }
        if (materials.isEmpty()) {
            return fail("Ajoutez au moins un ingrédient sous la forme <item> <quantité>.");
        }

        // The output is built from method_7972 with its count set to outputCount, so the stored
        // SNBT carries the crafted quantity; decode later rejects an output whose method_7947
        // exceeds method_7914.
        class_1799 output = heldOutput.method_7972();
        output.method_7939(outputCount);
        String outputSnbt = output.method_7953(new class_2487()).method_10714();
        if (outputSnbt.length() > MAX_OUTPUT_SNBT) {
            return fail("Le NBT de l'objet tenu est trop volumineux (maximum " + MAX_OUTPUT_SNBT + " caractères).");
        }

        StoredData data = load(server);
        // Replacing an existing id is allowed even when 48 entries are stored; only a new id is
        // refused.
        if (!data.recipes.containsKey(id) && data.recipes.size() >= MAX_CUSTOM_RECIPES) {
            return fail("Le catalogue a atteint sa limite de " + MAX_CUSTOM_RECIPES + " recettes personnalisées.");
        }

        StoredRecipe previous = data.recipes.get(id);
        // The stored label goes through clean with the id as fallback, so a stored recipe with a
        // blank label compares as its id and any other explicit label is refused.
        if (explicitlyNamed && previous != null) {
            String previousLabel = clean(
                    previous.label,
                    id,
                    96
            );
            if (!previousLabel.equals(explicitLabel)) {
                return fail(
                        "Le nom '" + explicitLabel + "' produit l'identifiant technique '"
                                + id + "', déjà utilisé par '" + previousLabel
                                + "'. Choisissez un autre nom."
                );
            }
        }
        StoredRecipe stored = new StoredRecipe();
        stored.outputSnbt = outputSnbt;
        stored.label = explicitLabel == null ? output.method_7964().getString() : explicitLabel;
        stored.description = "Une pièce façonnée selon les plans de la forge.";
        // Derived from ingredient units and durations; see suggestedExperience for a worked
        // example.
        stored.experience = suggestedExperience(materials, heatSeconds, hammerSeconds, waterSeconds);
        // The multiplication is done in long, giving at most 3,600,000 ms after validSeconds.
        stored.heatMillis = heatSeconds * 1000L;
        stored.hammerMillis = hammerSeconds * 1000L;
        stored.waterMillis = waterSeconds * 1000L;
        // A new or replaced recipe always starts as CRAFT, STANDARD quality, mastery 1, enabled
        // and with no required input; configure must be called again afterwards to change these.
        stored.workType = ForgeWorkType.CRAFT.id();
        stored.quality = ForgeQuality.STANDARD.id();
        stored.requiredMastery = 1;
        stored.enabled = true;
        stored.requiredInputSnbt = "";
        stored.materials = materials.stream()
                .map(material -> new StoredMaterial(
                        material.registryId(),
                        material.count()
                ))
                .toList();
        // The loaded map is changed before saving; the branch below restores the old entry, or
        // removes the new one, if save returns false.
        data.recipes.put(id, stored);

        if (!save(server, data)) {
            if (previous == null) {
                data.recipes.remove(id);
            } else {
                data.recipes.put(id, previous);
            }
            return fail("La recette n'a pas pu être enregistrée sans risque : aucune modification appliquée.");
        }
        // The stored values passed the same limits that decode checks, which is why orElseThrow is
        // used rather than a failure Result.
        ForgeRecipe recipe = decode(id, stored).orElseThrow();
        return new Result(
                true,
                "Recette '" + id + "' enregistrée : "
                        + recipe.materialSummary()
                        + ", durées " + heatSeconds + "/" + hammerSeconds + "/" + waterSeconds + " s.",
                recipe
        );
    }

    /**
     * Built-in ids are refused before anything is loaded; an unknown id fails without saving.
     */
    public static synchronized Result remove(MinecraftServer server, String rawId) {
        String id = normalizeId(rawId);
        if (BUILT_INS.containsKey(id)) {
            return fail("Une recette intégrée ne peut pas être supprimée.");
        }

        StoredData data = load(server);
        StoredRecipe removed = data.recipes.remove(id);
        if (removed == null) {
            return fail("Recette inconnue : " + id + ".");
        }
        if (!save(server, data)) {
            data.recipes.put(id, removed);
            return fail("Suppression annulée : la sauvegarde serveur a échoué.");
        }
        return new Result(true, "Recette '" + id + "' supprimée.", null);
    }

    /**
     * Only work type, quality, required mastery, the enabled flag and the required input change;
     * output, materials, timings and experience stay as stored.
     */
    public static synchronized Result configure(
            MinecraftServer server,
            String rawId,
            ForgeWorkType workType,
            ForgeQuality quality,
            int requiredMastery,
            boolean enabled,
            class_1799 heldRequiredInput
    ) {
        String id = normalizeId(rawId);
        if (BUILT_INS.containsKey(id)) {
            return fail("Les recettes intégrées restent en mode fabrication standard.");
        }
        StoredData data = load(server);
        StoredRecipe stored = data.recipes.get(id);
        if (stored == null) {
            return fail("Recette inconnue : " + id + ".");
        }
        // stored is edited in place, so this snapshot is what each early failure and a failed save
        // put back into the map.
        StoredRecipe previous = stored.copy();
        ForgeWorkType safeType = workType == null ? ForgeWorkType.CRAFT : workType;
        ForgeQuality safeQuality = quality == null ? ForgeQuality.STANDARD : quality;
        stored.workType = safeType.id();
        stored.quality = safeQuality.id();
        // The request is clamped to 1..20 first (0 becomes 1, 35 becomes 20), then
        // ForgeQualityPolicy.normalizedRequirement adjusts it for the chosen quality.
        stored.requiredMastery = ForgeQualityPolicy.normalizedRequirement(
                safeQuality,
                Math.max(1, Math.min(20, requiredMastery))
        );
        stored.enabled = enabled;
        // CRAFT never keeps a required input; every other work type needs the held source object.
        if (safeType == ForgeWorkType.CRAFT) {
            stored.requiredInputSnbt = "";
        } else {
            if (heldRequiredInput == null
                    || heldRequiredInput.method_7960()
                    || heldRequiredInput.method_31574(class_1802.field_8162)) {
                data.recipes.put(id, previous);
                return fail("Tenez l'objet source exact pour configurer une réparation ou une reforge.");
            }
            // The count is forced to 1 so the stored SNBT describes a single source item whatever
            // stack size was held.
            class_1799 one = heldRequiredInput.method_7972();
            one.method_7939(1);
            stored.requiredInputSnbt = one.method_7953(new class_2487()).method_10714();
            if (stored.requiredInputSnbt.length() > MAX_OUTPUT_SNBT) {
                data.recipes.put(id, previous);
                return fail("Le NBT de l'objet source dépasse la limite de sécurité.");
            }
        }
        if (!save(server, data)) {
            data.recipes.put(id, previous);
            return fail("Configuration annulée : la sauvegarde serveur a échoué.");
        }
        // decode applies the load-time checks, for example that a non-CRAFT type has a parsable
        // required input.
        ForgeRecipe recipe = decode(id, stored).orElse(null);
        return recipe == null
                ? fail("Configuration refusée : les métadonnées ne sont pas valides.")
                : new Result(true, "Recette '" + id + "' configurée : "
                        + safeType.id() + ", qualité " + safeQuality.id()
                        + ", maîtrise " + stored.requiredMastery + ".", recipe);
    }

    /**
     * null becomes the empty string, which fails SAFE_ID; trimming and Locale.ROOT lowercasing
     * make " Epee " and "epee" the same id.
     */
    public static String normalizeId(String rawId) {
        return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sums duplicate items and keeps first-seen order, so [iron 10, coal 5, iron 20] becomes [iron
     * 30, coal 5]. Null or empty input returns an empty list, which both callers treat as a
     * failure.
     */
    private static List<ForgeRecipe.Material> mergeMaterials(List<ForgeRecipe.Material> rawMaterials) {
        if (rawMaterials == null || rawMaterials.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<class_1792, Integer> merged = new LinkedHashMap<>();
        for (ForgeRecipe.Material material : rawMaterials) {
            if (material == null
                    || material.item() == class_1802.field_8162
                    || material.count() <= 0) {
                throw new IllegalArgumentException("Un ingrédient est invalide.");
            }
            int next;
            try {
                // addExact turns int overflow into a failure, for example an existing 10 plus
                // Integer.MAX_VALUE.
                next = Math.addExact(merged.getOrDefault(material.item(), 0), material.count());
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("La quantité d'un ingrédient est trop grande.");
            }
            if (next > MAX_INGREDIENT_COUNT) {
                throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_COUNT + " unités par ingrédient.");
            }
            merged.put(material.item(), next);
        }
        // Counted after merging, so repeated entries of one item use a single type slot.
        if (merged.size() > MAX_INGREDIENT_TYPES) {
            throw new IllegalArgumentException("Maximum " + MAX_INGREDIENT_TYPES + " types d'ingrédients.");
        }
        return merged.entrySet().stream()
                .map(entry -> new ForgeRecipe.Material(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Returns empty for any entry outside the limits, including a malformed id or a duration
     * outside 1,000..3,600,000 ms; exceptions from SNBT parsing or mergeMaterials are caught below
     * and also give empty.
     */
    private static Optional<ForgeRecipe> decode(String id, StoredRecipe stored) {
        try {
            if (stored == null || stored.outputSnbt == null || stored.materials == null
                    || stored.outputSnbt.length() > MAX_OUTPUT_SNBT
                    || stored.materials.size() > MAX_INGREDIENT_TYPES
                    || !SAFE_ID.matcher(id).matches()
                    || stored.heatMillis < 1000L || stored.heatMillis > MAX_SECONDS * 1000L
                    || stored.hammerMillis < 1000L || stored.hammerMillis > MAX_SECONDS * 1000L
                    || stored.waterMillis < 1000L || stored.waterMillis > MAX_SECONDS * 1000L) {
                return Optional.empty();
            }

            // The SNBT is parsed with class_2522.method_10718 and turned back into an object with
            // class_1799.method_7915.
            class_1799 output = class_1799.method_7915(class_2522.method_10718(stored.outputSnbt));
            if (output.method_7960()
                    || output.method_31574(class_1802.field_8162)
                    || output.method_7947() > output.method_7914()) {
                return Optional.empty();
            }

            List<ForgeRecipe.Material> materials = new ArrayList<>();
            for (StoredMaterial material : stored.materials) {
                // A null result from method_12829 and a registry miss both fall back to
                // field_8162, which rejects the whole recipe rather than just that ingredient.
                class_2960 itemId = class_2960.method_12829(material.itemId);
                class_1792 item = itemId == null
                        ? class_1802.field_8162
                        : class_7923.field_41178.method_17966(itemId).orElse(class_1802.field_8162);
                if (item == class_1802.field_8162
                        || material.count < 1
                        || material.count > MAX_INGREDIENT_COUNT) {
                    return Optional.empty();
                }
                materials.add(new ForgeRecipe.Material(item, material.count));
            }
            // Merging again enforces the summed and type limits on file contents: two stored
            // entries of 1000 for the same item give 2000, over 1728, and the exception makes
            // decode return empty.
            materials = mergeMaterials(materials);
            if (materials.isEmpty()) {
                return Optional.empty();
            }

            // A blank label falls back to the output's method_7964 name, cut to 96 characters.
            String label = clean(
                    stored.label,
                    output.method_7964().getString(),
                    96
            );
            String description = cleanDescription(stored.description);
            ForgeWorkType workType = ForgeWorkType.parse(stored.workType);
            ForgeQuality quality = ForgeQuality.parse(stored.quality);
            // A stored mastery of 0 or less counts as 1; unlike configure, no upper clamp at 20 is
            // applied here before normalization.
            int requiredMastery = ForgeQualityPolicy.normalizedRequirement(
                    quality,
                    stored.requiredMastery <= 0 ? 1 : stored.requiredMastery
            );
            String requiredInputSnbt = stored.requiredInputSnbt == null
                    ? ""
                    : stored.requiredInputSnbt;
            // Non-CRAFT recipes must carry a non-blank, size-limited required input that parses to
            // a non-empty object; for CRAFT the stored string is passed through unchecked.
            if (workType != ForgeWorkType.CRAFT) {
                if (requiredInputSnbt.isBlank() || requiredInputSnbt.length() > MAX_OUTPUT_SNBT) {
                    return Optional.empty();
                }
                class_1799 input = class_1799.method_7915(
                        class_2522.method_10718(requiredInputSnbt)
                );
                if (input.method_7960() || input.method_31574(class_1802.field_8162)) {
                    return Optional.empty();
                }
            }
            // Experience is clamped to 0..10000; the required input stays as SNBT text.
            return Optional.of(new ForgeRecipe(
                    id,
                    label,
                    description,
                    output,
                    Math.max(0, Math.min(10_000, stored.experience)),
                    materials,
                    stored.heatMillis,
                    stored.hammerMillis,
                    stored.waterMillis,
                    workType,
                    quality,
                    requiredMastery,
                    stored.enabled,
                    requiredInputSnbt
            ));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Passed to SafeJsonStorage.load as the normalizing step. Keys are visited in String order
     * with null keys last, so when two keys normalize to one id the first wins; for "Epee" and
     * "epee", "Epee" sorts first. A null key becomes "" and is dropped by decode's id check.
     */
    private static void normalize(StoredData data) {
        if (data.recipes == null) {
            data.recipes = new HashMap<>();
            return;
        }
        Map<String, StoredRecipe> cleaned = new HashMap<>();
        for (Map.Entry<String, StoredRecipe> entry : data.recipes.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey, Comparator.nullsLast(String::compareTo)))
                .toList()) {
            String id = normalizeId(entry.getKey());
            if (!cleaned.containsKey(id) && !BUILT_INS.containsKey(id) && decode(id, entry.getValue()).isPresent()) {
                cleaned.put(id, entry.getValue());
                // Entries visited after the cap is reached are not kept in data, so the next save
                // writes the file without them.
                if (cleaned.size() >= MAX_CUSTOM_RECIPES) {
                    break;
                }
            }
        }
        data.recipes = cleaned;
    }

    /**
     * Example: ingredients of 10 and 5 units give 15, durations 30/60/30 give 40, so 15 * 3 + 40 =
     * 85; a single type of 1728 units gives 5184 plus the duration term, clamped to 250.
     */
    private static int suggestedExperience(
            List<ForgeRecipe.Material> materials,
            int heatSeconds,
            int hammerSeconds,
            int waterSeconds
    ) {
        int materialUnits = materials.stream().mapToInt(ForgeRecipe.Material::count).sum();
        // Integer division: durations 1/1/2 give 4 / 3 = 1.
        int still = (heatSeconds + hammerSeconds + waterSeconds) / 3;
        return Math.max(5, Math.min(250, materialUnits * 3 + still));
    }

    private static boolean validSeconds(int seconds) {
        return seconds >= 1 && seconds <= MAX_SECONDS;
    }

    /**
     * Null or blank values take the fallback untrimmed; other values are trimmed; the result is
     * then cut to at most maximum characters. The fallback must not be null.
     */
    private static String clean(String value, String fallback, int maximum) {
        String clean = value == null || value.isBlank() ? fallback : value.trim();
        return clean.substring(0, Math.min(maximum, clean.length()));
    }

    /**
     * Descriptions containing both "configur" and "staff", in any case, are replaced by the
     * default text; others are capped at 160 characters.
     */
    private static String cleanDescription(String value) {
        String fallback = "Une pièce façonnée selon les plans de la forge.";
        String clean = clean(value, fallback, 160);
        String folded = clean.toLowerCase(Locale.ROOT);
        return folded.contains("configur") && folded.contains("staff") ? fallback : clean;
    }

    /**
     * This class keeps no cache of the catalogue; every public method calls load and works on the
     * object it returns, with StoredData::new and normalize handed to SafeJsonStorage.
     */
    private static StoredData load(MinecraftServer server) {
        return SafeJsonStorage.load(
                file(server),
                GSON,
                StoredData.class,
                StoredData::new,
                ForgeRecipeManager::normalize,
                "recettes de forge"
        );
    }

    /**
     * Returns false when SafeJsonStorage reports a failed write; each caller then restores its
     * change in the loaded map and returns a failure.
     */
    private static boolean save(MinecraftServer server, StoredData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "recettes de forge");
    }

    /**
     * The file is renrenix-rp/forge-recipes.json under the directory the server returns for that
     * location.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("forge-recipes.json");
    }

    /**
     * LinkedHashMap preserves the order of ForgeRecipe.builtIns(), which all() uses to list
     * built-ins first; a repeated id would keep only its last recipe.
     */
    private static Map<String, ForgeRecipe> createBuiltIns() {
        LinkedHashMap<String, ForgeRecipe> recipes = new LinkedHashMap<>();
        for (ForgeRecipe recipe : ForgeRecipe.builtIns()) {
            recipes.put(recipe.id(), recipe);
        }
        return Collections.unmodifiableMap(recipes);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    /**
     * JSON root object; Gson can leave recipes null when the file sets it so, which normalize
     * replaces with an empty map.
     */
    private static final class StoredData {
        private Map<String, StoredRecipe> recipes = new HashMap<>();
    }

    /**
     * Field initializers supply defaults when Gson builds instances through this implicit
     * no-argument constructor, for example CRAFT and mastery 1 for fields missing from older
     * entries.
     */
    private static final class StoredRecipe {
        private String outputSnbt;
        private String label;
        private String description;
        private int experience;
        private List<StoredMaterial> materials = List.of();
        private long heatMillis;
        private long hammerMillis;
        private long waterMillis;
        private String workType = ForgeWorkType.CRAFT.id();
        private String quality = ForgeQuality.STANDARD.id();
        private int requiredMastery = 1;
        private boolean enabled = true;
        private String requiredInputSnbt = "";

        /**
         * The materials list is copied, but its StoredMaterial elements are shared; configure, the
         * only caller, does not touch materials.
         */
        private StoredRecipe copy() {
            StoredRecipe copy = new StoredRecipe();
            copy.outputSnbt = outputSnbt;
            copy.label = label;
            copy.description = description;
            copy.experience = experience;
            copy.materials = materials == null ? List.of() : List.copyOf(materials);
            copy.heatMillis = heatMillis;
            copy.hammerMillis = hammerMillis;
            copy.waterMillis = waterMillis;
            copy.workType = workType;
            copy.quality = quality;
            copy.requiredMastery = requiredMastery;
            copy.enabled = enabled;
            copy.requiredInputSnbt = requiredInputSnbt;
            return copy;
        }
    }

    /**
     * Persisted as an item registry id string and a count; decode resolves the id back to an item
     * and rejects the whole recipe if that fails.
     */
    private static final class StoredMaterial {
        private String itemId;
        private int count;

        private StoredMaterial(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }
    }
}
