package fr.renrenix.rp.data;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1532;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3481;
import net.minecraft.class_7923;

/** Shared validity predicates for link-like facilities and HRP leads. */
public final class LeashRules {
    public static final double MAX_LENGTH = 50.0D;
    /**
     * Distances are compared squared, so no square root is needed: 50 gives 2 500.
     */
    public static final double MAX_LENGTH_SQUARED = MAX_LENGTH * MAX_LENGTH;

    private LeashRules() {
    }

    /**
     * Identical positions are rejected. Exactly 50 blocks apart is still valid.
     */
    public static boolean isValidLink(class_2338 first, class_2338 second) {
        return first != null
                && second != null
                && !first.equals(second)
                && first.method_10262(second) <= MAX_LENGTH_SQUARED;
    }

    /** Checks that a mob's leash holder is a living entity or an attached knot, in range and in the same world. */
    public static boolean isValidVanillaConnection(class_1308 mob, class_1297 holder) {
        // A removed holder or a holder in another world never counts, whatever the distance.
        if (mob == null || holder == null || holder.method_31481() || holder.method_37908() != mob.method_37908()) {
            return false;
        }

        if (!(holder instanceof class_1309) && !(holder instanceof class_1532)) {
            return false;
        }

        // A class_1532 holder must also pass method_6888.
        if (holder instanceof class_1532 knot && !knot.method_6888()) {
            return false;
        }

        return mob.method_5858(holder) <= MAX_LENGTH_SQUARED;
    }

    /** Requires a physical support block that can hold an attached rope. */
    public static boolean isAttachmentPointInLoadedChunk(
            class_1937 world,
            class_2338 point
    ) {
        if (world == null || point == null) {
            return false;
        }

        class_2680 state = world.method_8320(point);
        // States matching method_26215 can never be a support.
        if (state.method_26215()) {
            return false;
        }

        // Blocks in these tags are always accepted as supports.
        if (state.method_26164(class_3481.field_16584) || state.method_26164(class_3481.field_17619)) {
            return true;
        }

        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        String namespace = blockId.method_12836();
        String path = blockId.method_12832();

        if (!looksLikeAttachmentBlock(path)) {
            return false;
        }

        // These namespaces skip only the collision check; the block path must still pass
        // looksLikeAttachmentBlock.
        if (namespace.contains("conquest") || namespace.contains("reforged")) {
            return true;
        }

        // Other support-like blocks need a collision shape.
        return !state.method_26220(world, point).method_1110();
    }

    /** Matches block ids whose path names a support shape. */
    private static boolean looksLikeAttachmentBlock(String path) {
        // Plain substring test, so "stone_pillar" or "oak_beam_top" both match.
        return path.contains("pillar")
                || path.contains("post")
                || path.contains("column")
                || path.contains("beam")
                || path.contains("support")
                || path.contains("pole");
    }
}
