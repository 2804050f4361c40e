package fr.renrenix.rp.compat.animation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_572;
import net.minecraft.class_630;

/**
 * Player Animator bends limbs of the player model from its own animation. While a Renrenix emote
 * owns the pose, its bend must not apply: the frame's animation supplier is emptied (Player
 * Animator sets it again at the next frame) and the bend left on each limb is undone. Player
 * Animator is optional and reached by reflection; without it, or after any reflective failure,
 * both calls do nothing.
 */
public final class PlayerAnimatorBendCompatibility {
    static final String MOD_ID = "player-animator";
    private static boolean resolved;
    private static Method emoteSupplier;
    private static Method setSupplier;
    private static Object bendHelper;
    private static Method bend;
    private static Class<?> mutableModel;

    private PlayerAnimatorBendCompatibility() {
    }

    public static void suppressFrameBendSupplier(class_572<?> model) {
        if (!resolve() || emoteSupplier == null || !mutableModel.isInstance(model)) return;
        try {
            Object supplier = emoteSupplier.invoke(model);
            if (supplier != null) setSupplier.invoke(supplier, (Object) null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            emoteSupplier = null;
        }
    }

    public static void clearBend(class_630 part) {
        if (!resolve() || bend == null || part == null) return;
        try {
            bend.invoke(bendHelper, part, null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            bend = null;
        }
    }

    /** Looked up once; each half is dropped on its own if its types are missing. */
    private static synchronized boolean resolve() {
        if (resolved) return emoteSupplier != null || bend != null;
        resolved = true;
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) return false;
        try {
            mutableModel = Class.forName("dev.kosmx.playerAnim.impl.IMutableModel");
            emoteSupplier = mutableModel.getMethod("getEmoteSupplier");
            setSupplier = Class.forName("dev.kosmx.playerAnim.core.util.SetableSupplier").getMethod("set", Object.class);
        } catch (ReflectiveOperationException | LinkageError exception) {
            emoteSupplier = null;
        }
        try {
            Class<?> helper = Class.forName("dev.kosmx.playerAnim.impl.animation.IBendHelper");
            Field instance = helper.getField("INSTANCE");
            bendHelper = instance.get(null);
            bend = helper.getMethod("bend", class_630.class, Class.forName("dev.kosmx.playerAnim.core.util.Pair"));
        } catch (ReflectiveOperationException | LinkageError exception) {
            bend = null;
        }
        return emoteSupplier != null || bend != null;
    }
}
