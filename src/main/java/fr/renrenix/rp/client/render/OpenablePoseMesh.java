/*
 * Animates a block between a series of captured poses by reading the faces of each pose state and
 * fitting a plan for every adjacent pair of poses. Each plan sorts the faces of a step into four
 * groups: faces that stay fixed, groups that move with a slide and rotation, faces that exist only
 * at the start and faces that exist only at the end. Rendering maps openness to one step and a
 * fraction within it. Near either end of a step it draws the captured pose as it is; otherwise it
 * moves each group part of the way. Capture returns null as soon as any step cannot be fitted.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;

final class OpenablePoseMesh {
    private final List<class_2680> states;
    private final List<List<OpenableMesh.Face>> poses;
    private final List<Segment> segments;
    private record Moving(List<OpenableMesh.Face> faces, OpenablePoseGeometry.Motion motion) {}
    private record Segment(List<OpenableMesh.Face> fixed, List<Moving> moving, List<OpenableMesh.Face> endOnly, List<OpenableMesh.Face> startOnly) {}
    private OpenablePoseMesh(List<class_2680> states, List<List<OpenableMesh.Face>> poses, List<Segment> segments) {
        this.states = List.copyOf(states); this.poses = List.copyOf(poses); this.segments = List.copyOf(segments);
    }
    /**
     * Takes the pose list, motion axis and preferred rotation sign from OpenableStates for this
     * state.
     */
    static OpenablePoseMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        return capture(world, pos, state, OpenableStates.poseStates(state), OpenableStates.motionAxis(state), OpenableStates.preferredRotationSign(state));
    }
    /**
     * Uses only two poses, the state with open false and with open true, and passes the preferred
     * transform's angle where the sign is expected.
     */
    static OpenablePoseMesh captureBinary(class_638 world, class_2338 pos, class_2680 state, OpenableAnimationMath.Transform preferred) {
        return capture(world, pos, state, List.of(OpenableStates.withOpen(state, false), OpenableStates.withOpen(state, true)), preferred.axis(), preferred.angleDegrees());
    }
    private static OpenablePoseMesh capture(class_638 world, class_2338 pos, class_2680 state, List<class_2680> states, OpenableAnimationMath.Axis axis, float preferredSign) {
        List<List<OpenableMesh.Face>> poses = new ArrayList<>();
        for (class_2680 pose : states) poses.add(List.copyOf(OpenableMesh.read(world, pos, pose)));
        List<Segment> segments = new ArrayList<>();
        // N poses give N-1 steps, and step i goes from pose i to pose i+1.
        for (int i = 0; i < poses.size() - 1; i++) {
            List<OpenableMesh.Face> source = poses.get(i), target = poses.get(i + 1);
            // The first fit compares faces by position plus the full material key from geometry,
            // along with the two shutter flags of the state.
            OpenablePoseGeometry.Plan plan = OpenablePoseGeometry.fit(source.stream().map(OpenablePoseMesh::geometry).toList(), target.stream().map(OpenablePoseMesh::geometry).toList(), preferredSign, axis,
                    OpenableStates.isDawnLiftingShutter(state), OpenableStates.isDawnPositionShutter(state));
            // When both poses have the same number of faces, a second fit keyed by shape (no
            // sprite id) is tried, and it replaces the first plan only if it succeeds.
            if (source.size() == target.size()) {
                OpenablePoseGeometry.Plan physical = OpenablePoseGeometry.fit(source.stream().map(OpenablePoseMesh::shape).toList(), target.stream().map(OpenablePoseMesh::shape).toList(), preferredSign, axis, false);
                if (physical != null) plan = physical;
            }
            // A single step that cannot be fitted makes the whole mesh unusable, so the caller
            // gets null.
            if (plan == null) return null;
            ArrayList<Moving> moving = new ArrayList<>();
            for (OpenablePoseGeometry.Motion motion : plan.motions()) moving.add(new Moving(motion.source().stream().map(source::get).toList(), motion));
            // The indices of fixed and startOnly refer to the source pose, while endOnly indexes
            // the target pose.
            segments.add(new Segment(plan.fixed().stream().map(source::get).toList(), List.copyOf(moving),
                    plan.endOnly().stream().map(target::get).toList(), plan.startOnly().stream().map(source::get).toList()));
        }
        return new OpenablePoseMesh(states, poses, segments);
    }
    /**
     * Each quad holds 4 vertices of data.length/4 ints, and the first three ints of each vertex
     * are float bits for x, y and z; with 32 ints the stride is 8, so vertex 2 reads ints 16 to
     * 18.
     */
    static OpenablePoseGeometry.Quad geometry(OpenableMesh.Face face) {
        int[] data = face.quad().method_3357(); int stride = data.length / 4; ArrayList<class_243> points = new ArrayList<>(4);
        for (int vertex = 0; vertex < 4; vertex++) { int at = vertex * stride; points.add(new class_243(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]))); }
        // Faces only match when the sprite identifier, layer, emissive flag and method_3359 value
        // all agree.
        String material = face.quad().method_35788().method_45851().method_45816() + ":" + face.layer() + ":" + face.emissive() + ":" + face.quad().method_3359();
        return new OpenablePoseGeometry.Quad(material, points);
    }

    /**
     * Same points as geometry, but the key drops the sprite identifier and adds method_24874, so
     * faces match on shape and pipeline even when textures differ.
     */
    private static OpenablePoseGeometry.Quad shape(OpenableMesh.Face face) {
        OpenablePoseGeometry.Quad geometry = geometry(face);
        String pipeline = face.layer() + ":" + face.emissive() + ":" + face.quad().method_3359() + ":" + face.quad().method_24874();
        return new OpenablePoseGeometry.Quad(pipeline, geometry.points());
    }

    void render(float openness, class_638 world, class_2338 pos, class_4587 matrices, class_4597 consumers) {
        // For 3 poses and openness 0.75, scaled is 1.5, which gives segment 1 and fraction 0.5;
        // openness 1 gives scaled 2, segment min(1, 2) = 1 and fraction 1, so pose 2 is drawn.
        float scaled = Math.max(0f, Math.min(1f, openness)) * (poses.size() - 1);
        // With a single pose there are no segments, so segment is -1 and fraction is 1; the code
        // then draws pose 0.
        int segment = Math.min(segments.size() - 1, (int) scaled); float fraction = scaled - segment;
        // At the ends of a step the captured pose is drawn with its own state, which avoids tiny
        // transforms.
        if (fraction <= 1.0e-5f || fraction >= 0.99999f) {
            int index = fraction >= 0.99999f ? segment + 1 : segment;
            OpenableMesh.renderFaces(poses.get(index), world, pos, states.get(index), matrices, consumers); return;
        }
        Segment data = segments.get(segment);
        // Fixed and start-only faces use the starting state and are not transformed.
        OpenableMesh.renderFaces(data.fixed, world, pos, states.get(segment), matrices, consumers);
        OpenableMesh.renderFaces(data.startOnly, world, pos, states.get(segment), matrices, consumers);
        for (Moving part : data.moving) {
            OpenableAnimationMath.Transform transform = part.motion.transform(); class_243 slide = part.motion.translation(); matrices.method_22903();
            try {
                // The slide is applied first, in the outer frame; then moving to the pivot,
                // rotating and moving back makes the partial rotation turn about the pivot rather
                // than the origin.
                matrices.method_22904(slide.field_1352 * fraction, slide.field_1351 * fraction, slide.field_1350 * fraction);
                matrices.method_22904(transform.pivotX(), transform.pivotY(), transform.pivotZ());
                class_7833 axis = switch (transform.axis()) {
                    case X -> class_7833.field_40714; case Y -> class_7833.field_40716; case Z -> class_7833.field_40718;
                }; matrices.method_22907(axis.rotationDegrees(transform.angleDegrees() * fraction));
                matrices.method_22904(-transform.pivotX(), -transform.pivotY(), -transform.pivotZ());
                // method_22909 runs in finally, so it stays paired with method_22903 even if
                // rendering throws.
                OpenableMesh.renderFaces(part.faces, world, pos, states.get(segment), matrices, consumers);
            } finally { matrices.method_22909(); }
        }
        // End-only faces appear only in the last 8% of a step and take the target pose's state.
        if (fraction >= .92f) OpenableMesh.renderFaces(data.endOnly, world, pos, states.get(segment + 1), matrices, consumers);
    }
}
