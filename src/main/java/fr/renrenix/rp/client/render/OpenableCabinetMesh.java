/*
 * Captures one face list per pose state of a cabinet and fits a plan that splits each pose into
 * fixed faces and one moving panel. capture reads every pose, reduces the faces to geometry for
 * OpenableCabinetGeometry.fit, and gives no mesh when fit returns null. render maps progress onto
 * two segments between three endpoint poses. It draws an endpoint pose unchanged near whole
 * segment values, and otherwise draws the next pose's fixed faces plus its panel rotated back
 * about the segment's pivot.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2750;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;

/** Captured multi-door cabinet poses, with the moving panel rotated between endpoint poses. */
final class OpenableCabinetMesh {
    /**
     * Pose states in capture order; index i matches poses.get(i) and plan.poses().get(i), and
     * render reads indices 0 to 2.
     */
    private final List<class_2680> states;
    private final List<List<OpenableMesh.Face>> poses;
    private final OpenableCabinetGeometry.Plan plan;

    private OpenableCabinetMesh(List<class_2680> states, List<List<OpenableMesh.Face>> poses,
            OpenableCabinetGeometry.Plan plan) {
        this.states = List.copyOf(states);
        this.poses = List.copyOf(poses);
        this.plan = plan;
    }

    /**
     * Returns null when no plan fits, so callers must handle a missing mesh.
     */
    static OpenableCabinetMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        List<class_2680> states = OpenableStates.poseStates(state);
        ArrayList<List<OpenableMesh.Face>> poses = new ArrayList<>();
        for (class_2680 pose : states) {
            poses.add(List.copyOf(OpenableMesh.read(world, pos, pose)));
        }
        List<List<OpenablePoseGeometry.Quad>> geometry = poses.stream()
                .map(list -> list.stream().map(OpenablePoseMesh::geometry).toList()).toList();
        OpenableCabinetGeometry.Plan plan = OpenableCabinetGeometry.fit(geometry,
                state.method_11654(class_2741.field_12520) == class_2750.field_12588);
        return plan == null ? null : new OpenableCabinetMesh(states, poses, plan);
    }

    void render(float progress, class_638 world, class_2338 pos, class_4587 matrices, class_4597 consumers) {
        // Progress is clamped to [0,1] and then doubled, so for example progress 0.75 gives scaled
        // 1.5, segment 1, fraction 0.5 and endpoint 2.
        float scaled = Math.max(0.0F, Math.min(1.0F, progress)) * 2.0F;
        // The cap keeps progress 1.0 (scaled 2) in segment 1 with fraction 1.0, which then snaps
        // to endpoint 2 instead of indexing past it.
        int segment = Math.min(1, (int) scaled);
        float fraction = scaled - segment;
        if (fraction <= 1.0E-5F || fraction >= 0.99999F) {
            // Fractions within 1e-5 of either end draw a stored pose directly, with no rotation.
            int endpoint = fraction >= 0.99999F ? segment + 1 : segment;
            OpenableMesh.renderFaces(poses.get(endpoint), world, pos, states.get(endpoint), matrices, consumers);
            return;
        }
        int endpoint = segment + 1;
        List<OpenableMesh.Face> source = poses.get(endpoint);
        OpenableCabinetGeometry.Pose pose = plan.poses().get(endpoint);
        OpenableMesh.renderFaces(pose.fixed().stream().map(source::get).toList(), world, pos,
                states.get(endpoint), matrices, consumers);
        OpenableAnimationMath.Transform transform = plan.motions().get(segment).transform();
        matrices.method_22903();
        try {
            matrices.method_22904(transform.pivotX(), transform.pivotY(), transform.pivotZ());
            // The angle runs from minus the full motion angle at fraction 0 to zero at fraction 1,
            // so the panel lands exactly on the endpoint pose.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(
                    transform.angleDegrees() * (fraction - 1.0F)));
            matrices.method_22904(-transform.pivotX(), -transform.pivotY(), -transform.pivotZ());
            OpenableMesh.renderFaces(pose.panel().stream().map(source::get).toList(), world, pos,
                    states.get(endpoint), matrices, consumers);
        } finally {
            // The pop sits in finally so the matrix stack stays balanced even when face rendering
            // throws.
            matrices.method_22909();
        }
    }
}
