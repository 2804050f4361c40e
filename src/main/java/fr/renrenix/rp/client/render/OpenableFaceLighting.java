/*
 * Picks the packed light value for a captured face. Emissive faces always get the fixed constant.
 * Full cubes sample worldLight at owner.method_10093(face), and every other shape samples at the
 * owner position itself.
 */
package fr.renrenix.rp.client.render;

import java.util.function.ToIntFunction;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

/** Chooses the light sample for a captured face. */
final class OpenableFaceLighting {

    private OpenableFaceLighting() {
    }

    static int sample(class_2338 owner, class_2350 face, boolean fullCube, boolean emissive,
                      ToIntFunction<class_2338> worldLight) {
        if (emissive) {
            return 15728880;
        }
        return worldLight.applyAsInt(fullCube ? owner.method_10093(face) : owner);
    }
}
