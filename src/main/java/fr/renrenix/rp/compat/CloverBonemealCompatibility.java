/*
 * Lets bone meal fertilize any block in the renrenix_rp:bonemeal_grass_soils tag by running the
 * grass-block growth on it. fertilize succeeds only when the block is tagged, the stack is not
 * empty, and the block above and the soil itself pass their state checks. The growth and the stack
 * decrement happen only on a server world.
 */
package fr.renrenix.rp.compat;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Bonemeal handling for the blocks listed in the {@code bonemeal_grass_soils} datapack tag.
 *
 * <p>Growth on those soils reuses the vanilla grass-block fertilizing behaviour.</p>
 */
public final class CloverBonemealCompatibility {
    public static final class_6862<class_2248> SOILS = class_6862.method_40092(class_7924.field_41254,
            new class_2960("renrenix_rp", "bonemeal_grass_soils"));

    private CloverBonemealCompatibility() {
    }

    /**
     * A null state counts as not soil rather than throwing.
     */
    public static boolean isSoil(class_2680 state) {
        return state != null && state.method_26164(SOILS);
    }

    public static boolean fertilize(class_1799 stack, class_1937 world, class_2338 pos) {
        class_2680 soil = world.method_8320(pos);
        // The soil, the stack and the block above are checked first; any failing check returns
        // false before anything changes.
        if (!isSoil(soil) || stack.method_7960() || !world.method_8320(pos.method_10084()).method_26215()) return false;
        if (!soil.method_26234(world, pos) || soil.method_31709()) return false;
        // On any other world the method still returns true without growing or shrinking the stack,
        // so the caller sees success while only a server world does the work.
        if (world instanceof class_3218 serverWorld) {
            ((class_2256) class_2246.field_10219).method_9652(serverWorld, serverWorld.field_9229, pos, soil);
            // Exactly one item is removed, and only after the growth has run.
            stack.method_7934(1);
        }
        return true;
    }
}
