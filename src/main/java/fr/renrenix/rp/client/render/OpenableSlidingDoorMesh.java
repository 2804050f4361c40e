/*
 * Animates the dawnoftimebuilder paper doors as sliding panels. capture reads the closed and open
 * baked poses, and OpenableSlidingDoorGeometry.fit derives the slide offset and any rail faces
 * from them; capture returns null when they do not fit. render draws a full pose at either end
 * and, in between, the rail from the open pose plus the whole closed pose shifted in proportion to
 * progress.
 */
package fr.renrenix.rp.client.render;

import java.util.List;

import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7923;

final class OpenableSlidingDoorMesh {
    private final List<OpenableMesh.Face> closed;
    private final List<OpenableMesh.Face> opened;
    /**
     * Open-pose faces that stay fixed during the slide; empty when no rail was fitted.
     */
    private final List<OpenableMesh.Face> rail;
    private final class_2680 closedState;
    private final class_2680 openState;
    private final class_243 translation;

    private OpenableSlidingDoorMesh(List<OpenableMesh.Face> closed,
            List<OpenableMesh.Face> opened, OpenableSlidingDoorGeometry.Plan plan,
            class_2680 state) {
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        rail = plan.rail().stream().map(opened::get).toList();
        translation = plan.translation();
        closedState = state.method_11657(class_2741.field_12537, false);
        openState = state.method_11657(class_2741.field_12537, true);
    }

    /**
     * Requires a class_2323 block that has the field_12533 property, in the dawnoftimebuilder
     * namespace, with path paper_door or spruce_paper_door.
     */
    static boolean applies(class_2680 state) {
        var id = class_7923.field_41175.method_10221(state.method_26204());
        return state.method_26204() instanceof class_2323 && state.method_28498(class_2741.field_12533)
                && id.method_12836().equals("dawnoftimebuilder")
                && (id.method_12832().equals("spruce_paper_door")
                || id.method_12832().equals("paper_door"));
    }

    static OpenableSlidingDoorMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        var closed = OpenableMesh.read(world, pos, state.method_11657(class_2741.field_12537, false));
        var opened = OpenableMesh.read(world, pos, state.method_11657(class_2741.field_12537, true));
        // Only the field_12607 half counts as lower, and only a lower spruce_paper_door expects a
        // rail; any other case must fit with no leftover open faces.
        boolean lower = state.method_11654(class_2741.field_12533) == class_2756.field_12607;
        boolean rail = lower && class_7923.field_41175.method_10221(state.method_26204())
                .method_12832().equals("spruce_paper_door");
        var plan = OpenableSlidingDoorGeometry.fit(
                closed.stream().map(OpenablePoseMesh::geometry).toList(),
                opened.stream().map(OpenablePoseMesh::geometry).toList(), lower, rail);
        return plan == null ? null : new OpenableSlidingDoorMesh(closed, opened, plan, state);
    }

    void render(float openness, class_638 world, class_2338 pos,
                class_4587 matrices, class_4597 consumers) {
        // Clamped to [0,1]; near either end the baked poses replace the interpolated draw, so the
        // fully open look comes from the open model itself.
        float progress = Math.max(0.0F, Math.min(1.0F, openness));
        if (progress <= 0.00001F) {
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
            return;
        }
        if (progress >= 0.99999F) {
            OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers);
            return;
        }
        // The rail comes from the open pose and is drawn untranslated with the open state, so it
        // stays in place throughout the slide.
        OpenableMesh.renderFaces(rail, world, pos, openState, matrices, consumers);
        matrices.method_22903();
        try {
            // The offset scales linearly: with translation (-0.75, 0, 0) and progress 0.5, the
            // closed faces are drawn 0.375 along -x.
            matrices.method_22904(translation.field_1352 * progress,
                    translation.field_1351 * progress, translation.field_1350 * progress);
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
        } finally {
            // Popped in finally so the caller's matrix stack stays balanced if rendering throws.
            matrices.method_22909();
        }
    }
}
