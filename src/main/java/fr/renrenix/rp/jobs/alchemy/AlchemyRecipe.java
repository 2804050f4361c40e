/*
 * Holds one alchemy recipe as immutable data: identity, texts, rarity, an output template, a
 * reagent list, four phase durations and an experience reward. The constructor clamps durations
 * and experience, fills defaults for description and rarity, and stores its own list of the
 * ingredients. The template goes through method_7972 both when it is stored and when createOutput
 * or display hands it out, so callers never receive the stored instance. Ingredient checks single
 * reagents, and Display is the snapshot handed out for presentation.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

/** Immutable alchemical recipe. */
public final class AlchemyRecipe {
    private final String id;
    private final String label;
    private final String description;
    private final AlchemyRecipeRarity rarity;
    private final class_1799 outputTemplate;
    private final List<Ingredient> ingredients;
    private final long grindingMillis;
    private final long heatingMillis;
    private final long distillingMillis;
    private final long bottlingMillis;
    private final int experience;

    /** Uses the default description and common rarity. */
    public AlchemyRecipe(String id, String label, class_1799 outputTemplate, List<Ingredient> ingredients,
                         long grindingMillis, long heatingMillis, long distillingMillis, long bottlingMillis,
                         int experience) {
        // Delegates to the main constructor with the same fallback text and COMMUNE rarity that it
        // uses for null or blank input.
        this(id, label, "Formule alchimique en quatre gestes.", AlchemyRecipeRarity.COMMUNE, outputTemplate,
                ingredients, grindingMillis, heatingMillis, distillingMillis, bottlingMillis, experience);
    }

    public AlchemyRecipe(String id, String label, String description, AlchemyRecipeRarity rarity,
                         class_1799 outputTemplate, List<Ingredient> ingredients, long grindingMillis,
                         long heatingMillis, long distillingMillis, long bottlingMillis, int experience) {
        this.id = Objects.requireNonNull(id, "id");
        this.label = Objects.requireNonNull(label, "label");
        this.description = bounded(description, "Formule alchimique en quatre gestes.", 200);
        this.rarity = rarity == null ? AlchemyRecipeRarity.COMMUNE : rarity;
        this.outputTemplate = Objects.requireNonNull(outputTemplate, "outputTemplate").method_7972();
        // List.copyOf rejects a null list or null elements, and the result cannot be modified, so
        // the ingredients() getter exposes it without risk of changes.
        this.ingredients = List.copyOf(ingredients);
        // Each phase lasts at least one second, so a zero or negative duration becomes 1000 ms;
        // negative experience becomes 0.
        this.grindingMillis = Math.max(1_000L, grindingMillis);
        this.heatingMillis = Math.max(1_000L, heatingMillis);
        this.distillingMillis = Math.max(1_000L, distillingMillis);
        this.bottlingMillis = Math.max(1_000L, bottlingMillis);
        this.experience = Math.max(0, experience);
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    public AlchemyRecipeRarity rarity() {
        return rarity;
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public long grindingMillis() {
        return grindingMillis;
    }

    public long heatingMillis() {
        return heatingMillis;
    }

    public long distillingMillis() {
        return distillingMillis;
    }

    public long bottlingMillis() {
        return bottlingMillis;
    }

    public int experience() {
        return experience;
    }

    /**
     * Starts from method_7972 of the template and writes three tags through method_7948: a product
     * flag, the recipe id, and the alchemist name, which is left out when null or blank.
     */
    public class_1799 createOutput(String alchemistName) {
        class_1799 output = outputTemplate.method_7972();
        output.method_7948().method_10556("RenrenixAlchemyProduct", true);
        output.method_7948().method_10582("RenrenixAlchemyRecipe", id);
        if (alchemistName != null && !alchemistName.isBlank()) {
            output.method_7948().method_10582("RenrenixAlchemist", alchemistName);
        }
        return output;
    }

    /**
     * Joins each ingredient as "count × name" with " + " between them, the name coming from
     * method_7848; an empty list yields an empty string.
     */
    public String ingredientSummary() {
        return ingredients.stream()
                .map(ingredient -> ingredient.count() + " × " + ingredient.item().method_7848().getString())
                .collect(Collectors.joining(" + "));
    }

    /**
     * Passes both the joined summary and the raw ingredient list; Display's constructor reapplies
     * the description and rarity defaults, which the stored values already satisfy.
     */
    public Display display() {
        return new Display(id, label, description, rarity, outputTemplate.method_7972(), ingredientSummary(),
                ingredients, grindingMillis, heatingMillis, distillingMillis, bottlingMillis);
    }

    /**
     * The cut happens after stripping, so the limit counts trimmed characters; e.g. "  abc  " with
     * maximum 2 gives "ab".
     */
    private static String bounded(String value, String fallback, int maximum) {
        String clean = value == null || value.isBlank() ? fallback : value.strip();
        return clean.substring(0, Math.min(maximum, clean.length()));
    }

    public record Ingredient(class_1792 item, int count) {
        public Ingredient {
            Objects.requireNonNull(item, "item");
            // Rejects the field_8162 item as well as any count of zero or less.
            if (item == class_1802.field_8162 || count <= 0) {
                throw new IllegalArgumentException("Ingrédient alchimique invalide.");
            }
        }

        /**
         * Looks the item up in field_41178 through method_10221 and returns that key as a string.
         */
        public String registryId() {
            return class_7923.field_41178.method_10221(item).toString();
        }
    }

    public record Display(String id, String label, String description, AlchemyRecipeRarity rarity,
                          class_1799 output, String ingredients, List<Ingredient> reagents,
                          long grindingMillis, long heatingMillis, long distillingMillis, long bottlingMillis) {
        /**
         * Normalizes like the outer constructor so a Display built directly never holds a null
         * rarity, output or reagent list; id, label and the summary string are not checked.
         */
        public Display {
            description = bounded(description, "Formule alchimique en quatre gestes.", 200);
            rarity = rarity == null ? AlchemyRecipeRarity.COMMUNE : rarity;
            // A null output becomes field_8037.
            output = output == null ? class_1799.field_8037 : output.method_7972();
            reagents = reagents == null ? List.of() : List.copyOf(reagents);
        }
    }
}
