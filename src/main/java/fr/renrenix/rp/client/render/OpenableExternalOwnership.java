/*
 * Decides whether an external door-animation datapack should animate a block state. Null states,
 * and the case where no scoped vanilla-door datapack is active, answer false. Otherwise the
 * block's registry namespace, path and membership in the anim-doors:valid_door tag go to
 * ExternalDoorAnimationCompatibility for the decision.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.compat.ExternalDoorAnimationCompatibility;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Decides whether an external door-animation datapack owns a block's animation. */
final class OpenableExternalOwnership {
    /**
     * The tag key is built once and reused for every membership check.
     */
    private static final class_6862<class_2248> DATAPACK_DOORS = class_6862.method_40092(class_7924.field_41254,
            new class_2960("anim-doors", "valid_door"));

    private OpenableExternalOwnership() {
    }

    static boolean owns(class_2680 state) {
        if (state == null || !ExternalDoorAnimationCompatibility.hasScopedVanillaDoorDatapack()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        return ExternalDoorAnimationCompatibility.datapackOwnsBlock(
                id.method_12836(), id.method_12832(), state.method_26164(DATAPACK_DOORS));
    }
}
