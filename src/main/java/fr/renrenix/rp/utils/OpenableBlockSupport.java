/*
 * Decides whether a block state behaves like a door, trapdoor or gate, and flips its boolean open
 * flag (field_12537) in a world. isDoorLike checks in order: the hinged-door and trapdoor tests,
 * then vanilla tags and block classes, and finally a name match on the registry path. setOpen uses
 * isDoorLike as its guard before writing.
 */
package fr.renrenix.rp.utils;

import java.util.Locale;

import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2533;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_5712;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Détecte les portes, trappes et portillons sans supposer que le pack utilise les classes vanilla. */
public final class OpenableBlockSupport {
    /**
     * Tags under the renrenix_rp namespace, so that blocks of any class can qualify as hinged
     * doors or trapdoors.
     */
    public static final class_6862<class_2248> ANIMATED_DOORS = class_6862.method_40092(class_7924.field_41254, new class_2960("renrenix_rp", "animated_doors"));
    public static final class_6862<class_2248> ANIMATED_TRAPDOORS = class_6862.method_40092(class_7924.field_41254, new class_2960("renrenix_rp", "animated_trapdoors"));

    private OpenableBlockSupport() {}

    public static boolean isDoorLike(class_2680 state) {
        // Every later test, including the name match, is skipped without the open flag, and
        // setOpen reads that flag only after this passes.
        if (!state.method_28498(class_2741.field_12537)) return false;
        if (isHingedDoor(state) || isTrapdoor(state) || state.method_26164(class_3481.field_15495) || state.method_26164(class_3481.field_15487) || state.method_26164(class_3481.field_25147) || state.method_26204() instanceof class_2323 || state.method_26204() instanceof class_2533 || state.method_26204() instanceof class_2349) return true;
        // Fallback for blocks outside the tags and classes: the registry id path is lower-cased
        // with Locale.ROOT and matched against English and French names, so a path like oak_porte
        // matches through "porte".
        String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832().toLowerCase(Locale.ROOT);
        return path.contains("door") || path.contains("trapdoor") || path.contains("fence_gate") || path.contains("portillon") || path.contains("trappe") || path.contains("porte");
    }

    public static boolean isHingedDoor(class_2680 state) {
        return state != null && state.method_28498(class_2741.field_12537) && state.method_28498(class_2741.field_12481) && state.method_28498(class_2741.field_12520) && (state.method_26204() instanceof class_2323 || state.method_26164(class_3481.field_15495) || state.method_26164(ANIMATED_DOORS) || state.method_28498(class_2741.field_12533));
    }

    public static boolean isTrapdoor(class_2680 state) {
        // Requiring field_12520 to be absent keeps a state from passing both isHingedDoor and
        // isTrapdoor.
        return state != null && state.method_28498(class_2741.field_12537) && state.method_28498(class_2741.field_12481) && state.method_28498(class_2741.field_12518) && !state.method_28498(class_2741.field_12520) && (state.method_26204() instanceof class_2533 || state.method_26164(class_3481.field_15487) || state.method_26164(ANIMATED_TRAPDOORS) || state.method_28498(class_2741.field_12508));
    }

    public static boolean setOpen(class_3218 world, class_2338 pos, boolean open) {
        class_2680 state = world.method_8320(pos);
        // Returns false for non-openable blocks and when the flag already equals open, so true
        // means the state really changed.
        if (!isDoorLike(state) || Boolean.valueOf(open).equals(state.method_11654(class_2741.field_12537))) return false;
        world.method_8652(pos, state.method_11657(class_2741.field_12537, open), 3);
        // Emits field_28168 when opening and field_28169 when closing, with no source entity.
        world.method_33596(null, open ? class_5712.field_28168 : class_5712.field_28169, pos);
        return true;
    }
}
