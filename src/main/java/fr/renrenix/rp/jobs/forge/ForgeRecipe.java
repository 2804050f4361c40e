/*
 * Describes one forge recipe in final fields: the output template, the ingredients, the heat,
 * hammer and water phase times, the work type, quality, mastery level, enabled flag and required
 * input SNBT. createOutput builds the stack given out for the recipe and writes forge tags into
 * it. display builds a Display snapshot that pairs each ingredient with an available count
 * supplied by the caller. builtIns returns three default recipes built through the short
 * constructor.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

public final class ForgeRecipe {
    private final String id;
    private final String label;
    private final String description;
    /**
     * Never handed out as is: the constructors, createOutput and display each call method_7972 on
     * it first.
     */
    private final class_1799 outputTemplate;
    private final int experience;
    private final List<Material> materials;
    private final long heatMillis;
    private final long hammerMillis;
    private final long waterMillis;
    private final ForgeWorkType workType;
    private final ForgeQuality quality;
    private final int requiredMastery;
    private final boolean enabled;
    /**
     * Holds an empty string when no input is required; the short constructor always sets it that
     * way.
     */
    private final String requiredInputSnbt;

    /**
     * Short form used by builtIn: it fixes CRAFT work, STANDARD quality, mastery 1, enabled, and
     * no required input.
     */
    public ForgeRecipe(
            String id,
            String label,
            String description,
            class_1799 outputTemplate,
            int experience,
            List<Material> materials,
            long heatMillis,
            long hammerMillis,
            long waterMillis
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.label = Objects.requireNonNull(label, "label");
        this.description = Objects.requireNonNull(description, "description");
        this.outputTemplate = Objects.requireNonNull(outputTemplate, "outputTemplate").method_7972();
        this.experience = Math.max(0, experience);
        // List.copyOf throws on a null list or a null element and returns an unmodifiable list.
        this.materials = List.copyOf(materials);
        // Each phase lasts at least one second, so 0 or a negative time becomes 1,000 ms, the same
        // lower bound that ForgePacketValidation.validRecipeDuration enforces.
        this.heatMillis = Math.max(1_000L, heatMillis);
        this.hammerMillis = Math.max(1_000L, hammerMillis);
        this.waterMillis = Math.max(1_000L, waterMillis);
        this.workType = ForgeWorkType.CRAFT;
        this.quality = ForgeQuality.STANDARD;
        this.requiredMastery = 1;
        this.enabled = true;
        this.requiredInputSnbt = "";
    }

    public ForgeRecipe(
            String id,
            String label,
            String description,
            class_1799 outputTemplate,
            int experience,
            List<Material> materials,
            long heatMillis,
            long hammerMillis,
            long waterMillis,
            ForgeWorkType workType,
            ForgeQuality quality,
            int requiredMastery,
            boolean enabled,
            String requiredInputSnbt
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.label = Objects.requireNonNull(label, "label");
        this.description = Objects.requireNonNull(description, "description");
        this.outputTemplate = Objects.requireNonNull(outputTemplate, "outputTemplate").method_7972();
        this.experience = Math.max(0, experience);
        this.materials = List.copyOf(materials);
        this.heatMillis = Math.max(1_000L, heatMillis);
        this.hammerMillis = Math.max(1_000L, hammerMillis);
        this.waterMillis = Math.max(1_000L, waterMillis);
        // A null work type or quality falls back to a default instead of throwing as id, label and
        // description do. Mastery is clamped to 1..20, the same range ForgeQualityPolicy uses.
        this.workType = Objects.requireNonNullElse(workType, ForgeWorkType.CRAFT);
        this.quality = Objects.requireNonNullElse(quality, ForgeQuality.STANDARD);
        this.requiredMastery = Math.max(1, Math.min(20, requiredMastery));
        this.enabled = enabled;
        this.requiredInputSnbt = Objects.requireNonNullElse(requiredInputSnbt, "");
    }

    public String id() { return id; }
    public String label() { return label; }
    public String description() { return description; }
    public int experience() { return experience; }
    public List<Material> materials() { return materials; }
    public long heatMillis() { return heatMillis; }
    public long hammerMillis() { return hammerMillis; }
    public long waterMillis() { return waterMillis; }
    public ForgeWorkType workType() { return workType; }
    public ForgeQuality quality() { return quality; }
    public int requiredMastery() { return requiredMastery; }
    public boolean enabled() { return enabled; }
    public String requiredInputSnbt() { return requiredInputSnbt; }

    public class_1799 createOutput(String smithName) {
        class_1799 stack = outputTemplate.method_7972();
        // Writes a true RenrenixForged flag plus the ids of the work type and quality. The smith
        // name is written only when it is non-null and not blank.
        stack.method_7948().method_10556("RenrenixForged", true);
        if (smithName != null && !smithName.isBlank()) stack.method_7948().method_10582("RenrenixSmith", smithName);
        stack.method_7948().method_10582("RenrenixForgeWork", workType.id());
        stack.method_7948().method_10582("RenrenixForgeQuality", quality.id());
        return stack;
    }

    public Display display() {
        return display(item -> 0);
    }

    public Display display(ToIntFunction<class_1792> availableCounter) {
        // A null counter is treated as zero available, the same as the no-argument display().
        ToIntFunction<class_1792> counter = availableCounter == null ? item -> 0 : availableCounter;
        // Counts below -1 are raised to -1, so "unknown" keeps one value, which
        // MaterialDisplay.enough accepts; needing 2 with 1 available gives enough() false.
        List<MaterialDisplay> resourceLines = materials.stream()
                .map(material -> new MaterialDisplay(
                        material.registryId(),
                        material.item().method_7848().getString(),
                        material.count(),
                        Math.max(-1, counter.applyAsInt(material.item()))
                ))
                .toList();
        // The summary string and the per-resource lines both go into the snapshot, built from the
        // same materials list.
        return new Display(id, label, description, outputTemplate.method_7972(), materialSummary(), resourceLines,
                heatMillis, hammerMillis, waterMillis, workType.id(), quality.id(), requiredMastery, enabled);
    }

    public String materialSummary() {
        // Two materials produce "2 × name  +  1 × name", with each name taken from
        // method_7848().getString() on the item.
        return materials.stream()
                .map(material -> material.count() + " × " + material.item().method_7848().getString())
                .collect(Collectors.joining("  +  "));
    }

    /**
     * Phase times here are in seconds; iron_blade, for example, heats for 6 s, is hammered for 5 s
     * and is quenched for 4 s.
     */
    public static List<ForgeRecipe> builtIns() {
        return List.of(
                builtIn("iron_blade", "Lame d'Renrenix", "Une lame de fer équilibrée.", class_1802.field_8371, 22,
                        List.of(new Material(class_1802.field_8620, 2), new Material(class_1802.field_8713, 1)), 6, 5, 4),
                builtIn("iron_pickaxe", "Pioche renforcée", "Un outil robuste pour les galeries.", class_1802.field_8403, 28,
                        List.of(new Material(class_1802.field_8620, 3), new Material(class_1802.field_8713, 1)), 7, 6, 4),
                builtIn("iron_helmet", "Heaume d'Renrenix", "Une protection martelée à la main.", class_1802.field_8743, 36,
                        List.of(new Material(class_1802.field_8620, 5), new Material(class_1802.field_8713, 2)), 9, 8, 5)
        );
    }

    private static ForgeRecipe builtIn(
            String id,
            String label,
            String description,
            class_1792 item,
            int experience,
            List<Material> materials,
            int heatSeconds,
            int hammerSeconds,
            int waterSeconds
    ) {
        class_1799 output = new class_1799(item);
        // Sets the output's name to the label as literal text, formatted with
        // class_124.field_1065.
        output.method_7977(class_2561.method_43470(label).method_27692(class_124.field_1065));
        // Seconds are multiplied by 1_000L, which widens them to long milliseconds, so 6 becomes
        // 6,000.
        return new ForgeRecipe(id, label, description, output, experience, materials, heatSeconds * 1_000L,
                hammerSeconds * 1_000L, waterSeconds * 1_000L);
    }

    /**
     * One ingredient and its count; the compact constructor rejects a null item,
     * class_1802.field_8162, and any count of zero or less.
     */
    public record Material(class_1792 item, int count) {
        public Material {
            Objects.requireNonNull(item, "item");
            if (item == class_1802.field_8162 || count <= 0) throw new IllegalArgumentException("Ingrédient de forge invalide");
        }

        public String registryId() {
            // Looks the item up in class_7923.field_41178 and returns its identifier as a string.
            return class_7923.field_41178.method_10221(item).toString();
        }
    }

    /**
     * The compact constructor normalizes its input: a null id becomes "minecraft:air", a null
     * label becomes the id, required is at least 1 and available is at least -1.
     */
    public record MaterialDisplay(String itemId, String label, int required, int available) {
        public MaterialDisplay {
            itemId = Objects.requireNonNullElse(itemId, "minecraft:air");
            label = Objects.requireNonNullElse(label, itemId);
            required = Math.max(1, required);
            available = Math.max(-1, available);
        }

        public boolean enough() {
            // A negative available means the count is unknown and is reported as enough; otherwise
            // 3 available for 2 required is enough, and 1 is not.
            return available < 0 || available >= required;
        }
    }

    public record Display(
            String id,
            String label,
            String description,
            class_1799 output,
            String materials,
            List<MaterialDisplay> resources,
            long heatMillis,
            long hammerMillis,
            long waterMillis,
            String workType,
            String quality,
            int requiredMastery,
            boolean enabled
    ) {
        /**
         * Fills in the same defaults as the short ForgeRecipe constructor: CRAFT and STANDARD ids,
         * mastery 1, and enabled.
         */
        public Display(String id, String label, String description, class_1799 output, String materials, List<MaterialDisplay> resources,
                       long heatMillis, long hammerMillis, long waterMillis) {
            this(id, label, description, output, materials, resources, heatMillis, hammerMillis, waterMillis,
                    ForgeWorkType.CRAFT.id(), ForgeQuality.STANDARD.id(), 1, true);
        }

        public Display {
            // Null resources become an empty list; any other list is copied with List.copyOf.
            resources = resources == null ? List.of() : List.copyOf(resources);
        }
    }
}
