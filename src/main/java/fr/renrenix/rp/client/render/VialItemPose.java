/*
 * Chooses display transforms for vial-like stacks: class_1812 items plus two specific items.
 * forRenderMode is the entry point. For the two body modes, it checks the client's camera state
 * and asks, by reflection, whether FirstPersonAPI.isRenderingPlayer is true. It picks BODY_GRIP
 * only when all of these checks hold, and otherwise uses the plain per-mode table. The reflective
 * method is looked up once, when the nested bridge class first initializes. A failed invoke turns
 * off all later calls.
 */
package fr.renrenix.rp.client.render;

import java.lang.reflect.Method;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1812;
import net.minecraft.class_310;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Vector3f;

/** Shared first/third-person item transforms for vial-like items. */
public final class VialItemPose {
    /**
     * BODY_GRIP differs from THIRD only in its Y/Z translation: (1, -2) versus (-2, 2) pixels, so
     * 1 / 16 = 0.0625 against -0.125.
     */
    private static final class_804 THIRD = transform(-90, 0, 0, 0, 1, -2, 0.52f);
    private static final class_804 BODY_GRIP = transform(-90, 0, 0, 0, -2, 2, 0.52f);
    private static final class_804 FIRST_RIGHT = transform(0, -25, 0, 0.8f, 2.3f, 0.6f, 0.64f);
    /**
     * Mirror of FIRST_RIGHT: the Y rotation and the X translation are negated.
     */
    private static final class_804 FIRST_LEFT = transform(0, 25, 0, -0.8f, 2.3f, 0.6f, 0.64f);

    private VialItemPose() {
    }

    public static boolean applies(class_1799 stack) {
        // Null and empty stacks never match; otherwise, one class_1812 item type check or two item
        // identity checks decide.
        return stack != null && !stack.method_7960() && (stack.method_7909() instanceof class_1812
            || stack.method_31574(class_1802.field_8469)
            || stack.method_31574(class_1802.field_20417));
    }

    public static class_804 forMode(class_811 mode) {
        // Never selects the body grip; this is the same as passing false for immersiveBodyPass.
        return forMode(mode, false);
    }

    /**
     * Returns the body grip for third-person modes during the immersive body pass; otherwise the
     * regular pose for the mode, or null when the mode has no vial pose.
     */
    public static class_804 forMode(class_811 mode, boolean immersiveBodyPass) {
        // The flag only matters for the two body modes; for any other mode it is ignored, and the
        // table below decides.
        if (immersiveBodyPass && isBodyMode(mode)) return BODY_GRIP;
        return switch (mode) {
            case field_4323, field_4320 -> THIRD;
            case field_4322 -> FIRST_RIGHT;
            case field_4321 -> FIRST_LEFT;
            default -> null;
        };
    }

    /** Selects the immersive body grip only while First Person Model draws the local body in first person. */
    public static class_804 forRenderMode(class_811 mode) {
        if (!isBodyMode(mode)) return forMode(mode);
        class_310 client = class_310.method_1551();
        // A null field_1690 counts as not first person.
        boolean firstPersonCamera = client.field_1690 != null
            && client.field_1690.method_31044().method_31034();
        // Requires method_1560() to be the very same object as field_1724; reference equality, not
        // equals.
        boolean localCamera = client.field_1724 != null && client.method_1560() == client.field_1724;
        return forMode(mode, useBodyGrip(mode, firstPersonCamera, localCamera,
            firstPersonCamera && localCamera && FirstPersonBridge.renderingLocalBody()));
    }

    public static boolean useBodyGrip(class_811 mode, boolean firstPersonCamera, boolean localCamera,
                                      boolean renderingLocalBody) {
        // A pure function of its four inputs, so the selection rule can be checked without a
        // running client.
        return isBodyMode(mode) && firstPersonCamera && localCamera && renderingLocalBody;
    }

    private static boolean isBodyMode(class_811 mode) {
        return mode == class_811.field_4320
            || mode == class_811.field_4323;
    }

    private static final class FirstPersonBridge {
        /**
         * Resolved once, when FirstPersonBridge initializes; Java does that lazily, on the first
         * renderingLocalBody call.
         */
        private static final Method RENDERING =
            findRenderingMethod();
        /**
         * Once set, this flag is never cleared, so one failed invoke disables the bridge for the
         * rest of the session.
         */
        private static boolean unavailable;

        private static Method findRenderingMethod() {
            try {
                // Passing false for initialize loads the class without running its static
                // initializers.
                return Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI", false, VialItemPose.class.getClassLoader())
                    .getMethod("isRenderingPlayer");
            } catch (ReflectiveOperationException | LinkageError missing) {
                return null;
            }
        }

        static boolean renderingLocalBody() {
            if (RENDERING == null || unavailable) return false;
            try {
                // Static invoke with a null receiver. A null or non-Boolean result yields false
                // rather than throwing.
                return Boolean.TRUE.equals(RENDERING.invoke(null));
            } catch (ReflectiveOperationException | LinkageError failure) {
                unavailable = true;
                return false;
            }
        }
    }

    // Translations are given in item JSON units of 1/16 block.
    private static class_804 transform(float rx, float ry, float rz, float tx, float ty, float tz, float s) {
        // Example: ty = 2.3 becomes 2.3 / 16 = 0.14375 blocks. The scale s is applied equally to
        // all three axes.
        return new class_804(new Vector3f(rx, ry, rz), new Vector3f(tx / 16f, ty / 16f, tz / 16f), new Vector3f(s));
    }
}
