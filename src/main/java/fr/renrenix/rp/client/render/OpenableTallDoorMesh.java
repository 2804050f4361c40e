/*
 * Animates only the half of conquest:simple_tall_wooden_door whose field_12533 is field_12609.
 * capture reads the closed and open face meshes and fits one motion between them with
 * OpenableTallDoorGeometry. It returns null when no motion fits, so callers need another path for
 * such doors. render draws the captured end meshes at the two ends and, in between, the closed
 * faces under a transform scaled by openness.
 */
package fr.renrenix.rp.client.render;

import java.util.List;

import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/**
 * Captures Conquest's simple tall wooden door and animates it by moving the
 * closed mesh along the fitted motion between the two end poses.
 */
final class OpenableTallDoorMesh {
    private final List<OpenableMesh.Face> closed;
    private final List<OpenableMesh.Face> opened;
    private final class_2680 closedState;
    private final class_2680 openState;
    private final OpenablePoseGeometry.Motion motion;

    private OpenableTallDoorMesh(List<OpenableMesh.Face> closed, List<OpenableMesh.Face> opened,
                                 OpenablePoseGeometry.Motion motion, class_2680 state) {
        // Copied so later changes to the caller's lists do not alter what is drawn.
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        this.motion = motion;
        // End-pose states that render passes along with the matching face list.
        closedState = state.method_11657(class_2741.field_12537, false);
        openState = state.method_11657(class_2741.field_12537, true);
    }

    static boolean applies(class_2680 state) {
        return state.method_26204() instanceof class_2323
                && state.method_28498(class_2741.field_12533)
                && state.method_11654(class_2741.field_12533) == class_2756.field_12609
                && class_7923.field_41175.method_10221(state.method_26204()).toString()
                .equals("conquest:simple_tall_wooden_door");
    }

    static OpenableTallDoorMesh capture(class_638 world, class_2338 pos,
                                        class_2680 state) {
        // Both poses are read at the same position, differing only in the boolean field_12537.
        List<OpenableMesh.Face> closed = OpenableMesh.read(
                world, pos, state.method_11657(class_2741.field_12537, false));
        List<OpenableMesh.Face> open = OpenableMesh.read(
                world, pos, state.method_11657(class_2741.field_12537, true));
        OpenablePoseGeometry.Motion motion = OpenableTallDoorGeometry.fit(
                closed.stream().map(OpenablePoseMesh::geometry).toList(),
                open.stream().map(OpenablePoseMesh::geometry).toList());
        return motion == null ? null : new OpenableTallDoorMesh(closed, open, motion, state);
    }

    void render(float isOpen, class_638 world, class_2338 pos,
                class_4587 matrices, class_4597 consumers) {
        // Clamps the input: 1.3 draws the open mesh, and -0.2 draws the closed one.
        float openness = Math.max(0f, Math.min(1f, isOpen));
        // Within 1.0e-5 of either end the captured end mesh is drawn as is, rather than the closed
        // mesh moved by the fitted motion.
        if (openness <= 1.0e-5f) {
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
            return;
        }
        if (openness >= 1f - 1.0e-5f) {
            OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers);
            return;
        }
        OpenableAnimationMath.Transform transform = motion.transform();
        class_243 translation = motion.translation();
        // Pushing here and popping in finally restores the matrix stack even when rendering
        // throws.
        matrices.method_22903();
        try {
            // The translation is applied first, then a rotation about the pivot. At openness 0.5
            // with a 90-degree motion, the closed mesh moves half the translation and turns 45
            // degrees.
            matrices.method_22904(translation.field_1352 * openness,
                    translation.field_1351 * openness, translation.field_1350 * openness);
            matrices.method_22904(transform.pivotX(), transform.pivotY(), transform.pivotZ());
            matrices.method_22907(class_7833.field_40716
                    .rotationDegrees(transform.angleDegrees() * openness));
            matrices.method_22904(-transform.pivotX(), -transform.pivotY(), -transform.pivotZ());
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
        } finally {
            matrices.method_22909();
        }
    }
}
