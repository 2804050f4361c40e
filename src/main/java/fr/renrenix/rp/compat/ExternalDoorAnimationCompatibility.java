/*
 * Decides whether another installed mod takes over door animation and which doors a door datapack
 * covers. Mod ids and names are normalized before substring matching: accents are stripped,
 * letters are lowercased, and every character except ASCII letters and digits is dropped.
 * mr_animated_doors counts as an animator but never blocks the renderer. It is reported as an
 * unsupported datapack whenever its version is not the one AnimatedDoorsCompatibilityPack accepts.
 */
package fr.renrenix.rp.compat;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Detects installed mods that animate doors on their own, judged from their normalized id and name.
 */
public final class ExternalDoorAnimationCompatibility {
    private static final Set<String> DATAPACK_DOORS = Set.of(
            "oak_door", "spruce_door", "birch_door", "jungle_door", "acacia_door", "dark_oak_door",
            "crimson_door", "warped_door", "cherry_door", "iron_door", "bamboo_door", "mangrove_door");

    private ExternalDoorAnimationCompatibility() {
    }

    /**
     * True as soon as any loaded mod, this one included, matches by id or name.
     */
    public static boolean ownsDoorAnimations() {
        return FabricLoader.getInstance().getAllMods().stream()
                .anyMatch(mod -> blocksRenrenixRenderer(
                        mod.getMetadata().getId(), mod.getMetadata().getName()));
    }

    /**
     * True only when the mod is present at a version other than 1.0; an absent mod gives false.
     */
    public static boolean hasScopedVanillaDoorDatapack() {
        var mod = FabricLoader.getInstance().getModContainer("mr_animated_doors");
        return mod.isPresent() && !AnimatedDoorsCompatibilityPack.supports(
                mod.get().getMetadata().getId(),
                mod.get().getMetadata().getVersion().getFriendlyString());
    }

    static boolean blocksRenrenixRenderer(String id, String name) {
        // Example: "mr_animated_doors" normalizes to "mranimateddoors" and is excluded, while
        // "animated-doors-plus" becomes "animateddoorsplus" and blocks the renderer.
        return !"mranimateddoors".equals(normalize(id)) && identifiesDoorAnimator(id, name);
    }

    public static boolean datapackOwnsBlock(String namespace, String path, boolean inDatapackTag) {
        // && binds tighter than ||, so a tagged block is owned whatever its namespace; otherwise
        // only the listed minecraft doors are owned.
        return inDatapackTag || "minecraft".equals(namespace) && DATAPACK_DOORS.contains(path);
    }

    static boolean identifiesDoorAnimator(String id, String name) {
        String normalizedId = normalize(id);
        String normalizedName = normalize(name);
        if ("mranimateddoors".equals(normalizedId)) return true;
        return normalizedId.contains("animateddoors") || normalizedId.contains("fancydooranimations")
                || normalizedName.contains("animateddoors") || normalizedName.contains("fancydooranimations");
    }

    private static String normalize(String value) {
        if (value == null) return "";
        // Example: "Fancy Door Animations" becomes "fancydooranimations". NFD splits each accented
        // letter so that "é" keeps its "e" once the marks are removed.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }
}
