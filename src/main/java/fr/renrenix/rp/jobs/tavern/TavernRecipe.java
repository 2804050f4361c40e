/*
 * Defines an immutable Tavernier recipe whose constructor clamps or rejects each configured value,
 * so readers such as TavernMastery use the accessors without rechecking ranges. createOutput
 * builds the product stack and writes NBT tags under the key constants, which product checks read
 * back. display() and the text helpers derive read-only views for menus. Ingredient and Display
 * are nested value types, each validated in its own compact constructor.
 */
package fr.renrenix.rp.jobs.tavern;

import fr.renrenix.rp.data.MoneyManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_7923;

/** Recette immuable fournissant les métadonnées économiques et les limites du service. */
public final class TavernRecipe {
    /**
     * These keys name the NBT tags that createOutput writes; any reader of product metadata must
     * use the same strings.
     */
    public static final String PRODUCT_MARKER = "RenrenixTavernProduct";
    public static final String RECIPE_NBT = "RenrenixTavernRecipe";
    public static final String PRODUCER_UUID_NBT = "RenrenixTavernProducerUuid";
    public static final String PRODUCER_CODE_NBT = "RenrenixTavernProducerCode";
    public static final String PRODUCER_NAME_NBT = "RenrenixTavernProducerName";
    public static final String PRODUCED_AT_NBT = "RenrenixTavernProducedAt";

    private final String id;
    private final String label;
    private final String description;
    private final boolean enabled;
    private final TavernProductCategory category;
    private final TavernRecipeRarity rarity;
    private final List<Ingredient> ingredients;
    private final int outputCount;
    private final long preparationMillis;
    private final int requiredMastery;
    private final int hunger;
    private final float saturation;
    private final List<TavernConsumableEffect> effects;
    private final TavernAlcoholSettings alcohol;
    private final String priceCoinType;
    private final int priceCoins;
    private final String modelId;
    private final int experience;

    public TavernRecipe(String id, String label, String description, boolean enabled,
                        TavernProductCategory category, TavernRecipeRarity rarity,
                        List<Ingredient> ingredients, int outputCount, long preparationMillis,
                        int requiredMastery, int hunger, float saturation,
                        List<TavernConsumableEffect> effects, TavernAlcoholSettings alcohol,
                        String priceCoinType, int priceCoins, String modelId, int experience) {
        this.id = Objects.requireNonNull(id, "id");
        this.label = Objects.requireNonNull(label, "label");
        this.description = Objects.requireNonNull(description, "description");
        this.enabled = enabled;
        this.category = Objects.requireNonNull(category, "category");
        this.rarity = Objects.requireNonNull(rarity, "rarity");
        // List.copyOf throws on a null list or a null element, so ingredients is mandatory while
        // effects tolerates null.
        this.ingredients = List.copyOf(ingredients);
        // Output count is clamped to 1..MAX_STACK_SIZE, so 0 becomes 1 and 64 becomes 16.
        // Preparation is at least 1 000 ms, and required mastery is clamped to 1..20.
        this.outputCount = Math.max(1, Math.min(TavernProductPolicy.MAX_STACK_SIZE, outputCount));
        this.preparationMillis = Math.max(1_000L, preparationMillis);
        this.requiredMastery = Math.max(1, Math.min(20, requiredMastery));
        // Nutrition is rejected rather than clamped: hunger outside 0..20, or saturation that is
        // NaN, infinite, negative or above 20, throws.
        if (!TavernProductPolicy.validNutrition(hunger, saturation)) {
            throw new IllegalArgumentException("Valeurs de nutrition invalides.");
        }
        this.hunger = hunger;
        this.saturation = saturation;
        this.effects = effects == null ? List.of() : List.copyOf(effects);
        this.alcohol = alcohol == null ? TavernAlcoholSettings.none() : alcohol;
        // The coin type goes through MoneyManager normalization, the price is clamped to 0..999
        // 999 and experience to 0..10 000.
        this.priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
        this.priceCoins = Math.max(0, Math.min(999_999, priceCoins));
        this.modelId = modelId == null ? "" : modelId;
        this.experience = Math.max(0, Math.min(10_000, experience));
    }

    public String id() { return id; }
    public String label() { return label; }
    public String description() { return description; }
    public boolean enabled() { return enabled; }
    public TavernProductCategory category() { return category; }
    public TavernRecipeRarity rarity() { return rarity; }
    public List<Ingredient> ingredients() { return ingredients; }
    public int outputCount() { return outputCount; }
    public long preparationMillis() { return preparationMillis; }
    public int requiredMastery() { return requiredMastery; }
    public int hunger() { return hunger; }
    public float saturation() { return saturation; }
    public List<TavernConsumableEffect> effects() { return effects; }
    public TavernAlcoholSettings alcohol() { return alcohol; }
    public String priceCoinType() { return priceCoinType; }
    public int priceCoins() { return priceCoins; }
    public String modelId() { return modelId; }
    public int experience() { return experience; }

    /** Fabrique le stack de sortie avec ses métadonnées anti-contrefaçon. */
    public class_1799 createOutput(class_1792 productItem, UUID producerUuid, int producerCode,
                                   String producerName, long producedAtMillis) {
        Objects.requireNonNull(productItem, "productItem");
        Objects.requireNonNull(producerUuid, "producerUuid");
        class_1799 output = new class_1799(productItem, outputCount);
        // The tag compound is created if missing; a boolean marker flags the stack as a Tavernier
        // product alongside the recipe and producer keys.
        class_2487 nbt = output.method_7948();
        nbt.method_10556(PRODUCT_MARKER, true);
        nbt.method_10582(RECIPE_NBT, id);
        nbt.method_25927(PRODUCER_UUID_NBT, producerUuid);
        // The producer code uses the same 0..9999 clamp as TavernProductPolicy.Metadata, so
        // read-back values survive normalization unchanged; a code of 0 still fails
        // Metadata.valid().
        nbt.method_10569(PRODUCER_CODE_NBT, Math.max(0, Math.min(9999, producerCode)));
        nbt.method_10582(PRODUCER_NAME_NBT, producerName == null ? "" : producerName.strip());
        nbt.method_10544(PRODUCED_AT_NBT, Math.max(0L, producedAtMillis));
        return output;
    }

    /**
     * Joins each ingredient as count × item name with " + ", for example "2 × Bread + 1 × Milk
     * Bucket"; an empty ingredient list gives an empty string.
     */
    public String ingredientSummary() {
        return ingredients.stream()
            .map(ingredient -> ingredient.count() + " × " + ingredient.item().method_7848().getString())
            .collect(Collectors.joining(" + "));
    }

    public String priceText() {
        // A price of 0, the clamp floor, means no recommended price; otherwise MoneyManager
        // formats the amount in the recipe's coin type.
        return priceCoins <= 0 ? "Prix non conseillé"
            : MoneyManager.describeCoins(priceCoins, priceCoinType);
    }

    public Display display() {
        // Display carries the joined ingredient summary text instead of the Ingredient list, and
        // leaves out the enabled flag and experience.
        return new Display(id, label, description, category, rarity, ingredientSummary(), outputCount,
            preparationMillis, requiredMastery, hunger, saturation, effects, alcohol,
            priceCoinType, priceCoins, modelId);
    }

    /** Aliment ou préparation requis par la recette. */
    public record Ingredient(class_1792 item, int count) {
        public Ingredient {
            Objects.requireNonNull(item, "item");
            // The air item and counts of zero or less are refused, so each ingredient names a real
            // item in a positive amount.
            if (item == class_1802.field_8162 || count <= 0) {
                throw new IllegalArgumentException("Ingrédient Tavernier invalide.");
            }
        }

        public String registryId() {
            // Returns the item's identifier in the item registry as a namespace:path string.
            return class_7923.field_41178.method_10221(item).toString();
        }
    }

    /** Vue immuable de la recette. */
    public record Display(String id, String label, String description, TavernProductCategory category,
                          TavernRecipeRarity rarity, String ingredients, int outputCount, long preparationMillis,
                          int requiredMastery, int hunger, float saturation,
                          List<TavernConsumableEffect> effects, TavernAlcoholSettings alcohol,
                          String priceCoinType, int priceCoins, String modelId) {
        public Display {
            // Effects are copied, and null becomes an empty list, matching how the recipe
            // constructor treats them.
            effects = effects == null ? List.of() : List.copyOf(effects);
        }
    }
}
