/*
 * Fixed layers come from zero-padded indices. Detail names are sorted and split into three groups
 * placed at different depths, so eye details cover the eyes and eyepatches end up on top.
 */
package fr.renrenix.rp.client.skinrp;

import fr.renrenix.rp.skin.SkinRpAppearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2960;

/**
 * Builds the ordered list of layer textures under renrenix_rp:appearance/ for one appearance;
 * later layers are painted over earlier ones.
 */
public final class SkinRpLayerPaths {
    private static final String ROOT = "appearance/";
    /**
     * These details are painted right after the base eyes and before the eyebrows, so they cover
     * the eye layer.
     */
    private static final Set<String> EYE_DETAILS = Set.of(
            "eye_left_closed",
            "eye_right_closed",
            "eye_left_damaged",
            "eye_right_damaged"
    );
    /**
     * These go after the beard, which makes them the topmost layers.
     */
    private static final Set<String> ACCESSORY_DETAILS = Set.of(
            "eyepatch_left",
            "eyepatch_right"
    );

    private SkinRpLayerPaths() {
    }

    public static List<class_2960> forAppearance(SkinRpAppearance appearance) {
        // An empty result makes SkinRpTextureComposer report a failed composition.
        if (appearance == null || !appearance.isValid()) {
            return List.of();
        }

        // Ordre d'assemblage des couches, du corps vers les accessoires.
        List<class_2960> layers = new ArrayList<>(6 + appearance.details().size());
        // Example: skinTone 3 produces a file name ending in _03.png.
        layers.add(id("skin/base/base_%s_%02d.png".formatted(appearance.gender(), appearance.skinTone())));
        layers.add(id("faces/face_%s_%02d.png".formatted(appearance.gender(), appearance.face())));

        // Sorting makes the order independent of how the details collection iterates, so equal
        // appearances compose identically. Details outside both sets go between the face and the
        // eyes.
        List<String> sortedDetails = appearance.details().stream().sorted().toList();
        sortedDetails.stream()
                .filter(detail -> !EYE_DETAILS.contains(detail) && !ACCESSORY_DETAILS.contains(detail))
                .map(SkinRpLayerPaths::detailId)
                .forEach(layers::add);

        layers.add(id("eyes/eyes_%02d_%02d.png".formatted(appearance.eyeShape(), appearance.eyeColor())));
        sortedDetails.stream().filter(EYE_DETAILS::contains).map(SkinRpLayerPaths::detailId).forEach(layers::add);
        layers.add(id("eyebrows/eyebrows_%02d_%02d.png".formatted(appearance.eyebrowShape(), appearance.eyebrowColor())));
        layers.add(id("hair/hair_%02d_%02d.png".formatted(appearance.hairStyle(), appearance.hairColor())));
        layers.add(id("beards/beard_%02d_%02d.png".formatted(appearance.beardStyle(), appearance.beardColor())));
        sortedDetails.stream().filter(ACCESSORY_DETAILS::contains).map(SkinRpLayerPaths::detailId).forEach(layers::add);

        return List.copyOf(layers);
    }

    private static class_2960 detailId(String detail) {
        return id("details/" + detail + ".png");
    }

    private static class_2960 id(String path) {
        return new class_2960("renrenix_rp", ROOT + path);
    }
}
