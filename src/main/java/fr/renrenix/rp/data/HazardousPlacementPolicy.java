package fr.renrenix.rp.data;

import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3611;
import net.minecraft.class_7923;

/**
 * Where water, lava and fire may be put down without operator authority: fluids from buckets never,
 * and fire only on top of netherrack. Callers handle the operator exemption.
 */
public final class HazardousPlacementPolicy {
    private static final Set<String> RESTRICTED_FLUIDS = Set.of(
            "minecraft:water", "minecraft:flowing_water", "minecraft:lava", "minecraft:flowing_lava");
    private static final String IGNITABLE_BASE = "minecraft:netherrack";

    private HazardousPlacementPolicy() {
    }

    /** Water and lava, still or flowing; the empty fluid and any other fluid are allowed. */
    public static boolean isRestrictedFluid(class_3611 fluid) {
        return fluid != null && RESTRICTED_FLUIDS.contains(class_7923.field_41173.method_10221(fluid).toString());
    }

    /** Fire may appear at firePos only when the block under it is netherrack. */
    public static boolean canIgnite(class_1937 world, class_2338 firePos) {
        if (world == null || firePos == null) return false;
        return IGNITABLE_BASE.equals(class_7923.field_41175.method_10221(
                world.method_8320(firePos.method_10074()).method_26204()).toString());
    }
}
