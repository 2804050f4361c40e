/*
 * Builds a 64x64 skin by loading each layer id from SkinRpLayerPaths through the resource manager
 * and blending it over the result with SkinRpAlphaCompositor. It is all or nothing: a missing,
 * unreadable or wrongly sized layer, or a runtime error, discards the image and returns empty. On
 * success the caller owns the returned image and must close it.
 */
package fr.renrenix.rp.client.skinrp;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.skin.SkinRpAppearance;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

public final class SkinRpTextureComposer {
    public static final int SKIN_SIZE = 64;

    private SkinRpTextureComposer() {
    }

    public static Optional<class_1011> compose(class_3300 resources, SkinRpAppearance appearance) {
        List<class_2960> layers = SkinRpLayerPaths.forAppearance(appearance);
        if (resources == null || layers.isEmpty()) {
            return Optional.empty();
        }

        class_1011 output = new class_1011(SKIN_SIZE, SKIN_SIZE, true);
        try {
            for (class_2960 layerId : layers) {
                Optional<class_1011> layer = readLayer(resources, layerId);
                // Closes the partly painted output before giving up, so a failed layer leaks
                // nothing.
                if (layer.isEmpty()) {
                    output.close();
                    return Optional.empty();
                }
                // Each layer is closed right after it is painted, so only the output outlives the
                // loop.
                try (class_1011 image = layer.get()) {
                    paint(output, image);
                }
            }
            return Optional.of(output);
        } catch (RuntimeException exception) {
            output.close();
            RenrenixRpMod.LOGGER.warn("Composition du skin RP impossible", exception);
            return Optional.empty();
        }
    }

    /**
     * Accepts only images exactly SKIN_SIZE on each side, because paint reads every coordinate up
     * to 63 from both images. Larger layers are rejected, not cropped.
     */
    private static Optional<class_1011> readLayer(class_3300 resources, class_2960 layerId) {
        try (InputStream input = resources.open(layerId)) {
            class_1011 image = class_1011.method_4309(input);
            if (image.method_4307() != SKIN_SIZE || image.method_4323() != SKIN_SIZE) {
                RenrenixRpMod.LOGGER.warn(
                        "Couche Skin RP ignoree ({}x{} au lieu de {}x{}) : {}",
                        image.method_4307(),
                        image.method_4323(),
                        SKIN_SIZE,
                        SKIN_SIZE,
                        layerId
                );
                image.close();
                return Optional.empty();
            }
            return Optional.of(image);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("Couche Skin RP indisponible : {}", layerId);
            return Optional.empty();
        }
    }

    /**
     * Blends in place by reading each destination pixel and writing back the blended value, so
     * later layers end up on top.
     */
    private static void paint(class_1011 destination, class_1011 source) {
        for (int y = 0; y < SKIN_SIZE; y++) {
            for (int x = 0; x < SKIN_SIZE; x++) {
                destination.method_4305(x, y, SkinRpAlphaCompositor.overAbgr(
                        destination.method_4315(x, y),
                        source.method_4315(x, y)
                ));
            }
        }
    }
}
