/*
 * Animates a cabinet by combining faces read from two versions of its model. capture reads the
 * faces with class_2741.field_12537 set to false and to true and checks each face's method_3359
 * value. It then asks RefurbishedCabinetGeometry.fit for a plan that picks the static body faces,
 * the turning panel faces and one inside face; any failed step gives null. render draws one whole
 * set near either end of progress. Between the ends it draws the body still and turns the panel
 * and inside face about the plan's pivot.
 */
package fr.renrenix.rp.client.render;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2750;
import net.minecraft.class_2769;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

final class RefurbishedCabinetMesh {
    private final List<OpenableMesh.Face> closed;

    private final List<OpenableMesh.Face> opened;

    private final List<OpenableMesh.Face> body;

    private final List<OpenableMesh.Face> panel;

    private final List<OpenableMesh.Face> inside;

    private final class_2680 closedState;

    private final class_2680 openState;

    private final RefurbishedCabinetGeometry.Plan plan;

    /**
     * Faces are picked from the plan's indices once here, and both block states are precomputed,
     * so render does no lookups.
     */
    private RefurbishedCabinetMesh(List<OpenableMesh.Face> closed,
            List<OpenableMesh.Face> opened, class_2680 state,
            RefurbishedCabinetGeometry.Plan plan) {
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        this.plan = plan;
        body = plan.bodyOpen().stream().map(opened::get).toList();
        panel = plan.panelClosed().stream().map(closed::get).toList();
        inside = List.of(opened.get(plan.insideOpen()));
        closedState = state.method_11657((class_2769) class_2741.field_12537, false);
        openState = state.method_11657((class_2769) class_2741.field_12537, true);
    }

    static boolean applies(class_2680 state) {
        return RefurbishedCabinetRenderCompat.supports(state);
    }

    static RefurbishedCabinetMesh capture(class_638 world, class_2338 pos,
            class_2680 state) {
        if (!applies(state)) return null;
        // kitchen is true when the string from method_12832 of the block's identifier contains
        // "_kitchen_"; left compares field_12520 with field_12588.
        boolean kitchen = class_7923.field_41175.method_10221(state.method_26204())
                .method_12832().contains("_kitchen_");
        boolean left = state.method_11654(class_2741.field_12520) == class_2750.field_12588;
        List<OpenableMesh.Face> closed = OpenableMesh.read(world, pos,
                state.method_11657((class_2769) class_2741.field_12537, false));
        List<OpenableMesh.Face> opened = OpenableMesh.read(world, pos,
                state.method_11657((class_2769) class_2741.field_12537, true));
        if (!nativeTints(closed, opened, kitchen, left)) return null;
        RefurbishedCabinetGeometry.Plan plan = RefurbishedCabinetGeometry.fit(
                closed.stream().map(RefurbishedCabinetMesh::shape).toList(),
                opened.stream().map(RefurbishedCabinetMesh::shape).toList(),
                kitchen, left);
        // For the kitchen left variant, the single closed face whose method_3359 is 0 must not be
        // the second panel face, or capture returns null.
        if (plan != null && kitchen && left && closed.get(plan.panelClosed().get(1).intValue())
                .quad().method_3359() != 0) return null;
        return plan == null ? null : new RefurbishedCabinetMesh(closed, opened, state, plan);
    }

    private static boolean nativeTints(List<OpenableMesh.Face> closed,
            List<OpenableMesh.Face> opened, boolean kitchen, boolean left) {
        // Passes only if every opened face returns -1 and every closed face returns -1 or 0.
        // Exactly one closed face must return 0 for the kitchen left variant, and none otherwise.
        if (opened.stream().anyMatch(f -> f.quad().method_3359() != -1)) return false;
        long tinted = closed.stream().filter(f -> f.quad().method_3359() == 0).count();
        return closed.stream().allMatch(f ->
                f.quad().method_3359() == -1 || f.quad().method_3359() == 0
        ) && tinted == (kitchen && left ? 1L : 0L);
    }

    /**
     * Pairs each face's points with a key joined from method_45816 of the quad's method_35788
     * chain, the layer, the emissive flag and method_24874. Faces that differ in any of these
     * carry different material strings into fit.
     */
    private static OpenablePoseGeometry.Quad shape(OpenableMesh.Face face) {
        OpenablePoseGeometry.Quad geometry = OpenablePoseMesh.geometry(face);
        String material = String.valueOf(face.quad().method_35788().method_45851().method_45816())
                + ":" + face.layer() + ":" + face.emissive()
                + ":" + face.quad().method_24874();
        return new OpenablePoseGeometry.Quad(material, geometry.points());
    }

    void render(float progress, class_638 world, class_2338 pos,
            class_4587 matrices, class_4597 consumers) {
        // Within 1e-5 of either end, the whole captured closed or opened set is drawn unchanged,
        // with its matching state.
        if (progress <= 1.0E-5F) {
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
        } else if (progress >= 0.99999F) {
            OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers);
        } else {
            OpenableMesh.renderFaces(body, world, pos, openState, matrices, consumers);
            renderTurned(panel, closedState, progress, world, pos, matrices, consumers);
            // The inside face turns by the angle times (progress - 1). With a 90 degree turn at
            // progress 0.25, the panel sits at 22.5 and the inside face at -67.5, so both move
            // together and the inside face reaches its opened pose at 1.
            renderTurned(inside, openState, progress - 1.0F, world, pos, matrices, consumers);
        }
    }

    private void renderTurned(List<OpenableMesh.Face> faces, class_2680 state,
            float progress, class_638 world, class_2338 pos,
            class_4587 matrices, class_4597 consumers) {
        OpenableAnimationMath.Transform turn = plan.turn();
        // Pushing, then popping in finally, keeps the caller's matrix stack balanced even if
        // rendering throws. Translating to the pivot, rotating and translating back turns the
        // faces about that point.
        matrices.method_22903();
        try {
            matrices.method_22904(turn.pivotX(), turn.pivotY(), turn.pivotZ());
            matrices.method_22907(class_7833.field_40716.rotationDegrees(
                    turn.angleDegrees() * progress));
            matrices.method_22904(-turn.pivotX(), -turn.pivotY(), -turn.pivotZ());
            OpenableMesh.renderFaces(faces, world, pos, state, matrices, consumers);
        } finally { matrices.method_22909(); }
    }
}
