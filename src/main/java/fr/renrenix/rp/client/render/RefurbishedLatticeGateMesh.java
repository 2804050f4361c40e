/*
 * Recognises refurbished_furniture 1.0.20 lattice fence gates, captures their closed and opened
 * faces, and draws the gate at any opening progress. applies screens the state. capture reads both
 * poses through OpenableMesh and asks RefurbishedLatticeGateGeometry.fit for a plan, returning
 * null when the shape does not fit. render draws a whole captured pose near either end and, in
 * between, the fixed faces plus the rotated leaves.
 */
package fr.renrenix.rp.client.render;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/** Materials and translated geometry captured from client-owned Refurbished blocks. */
final class RefurbishedLatticeGateMesh {
    private static final Set<String> WOODS = Set.of("oak", "spruce", "birch", "jungle",
            "acacia", "dark_oak", "mangrove", "cherry", "crimson", "warped");
    private static final String TYPE = "com.mrcrayfish.furniture.refurbished.block.LatticeFenceGateBlock";

    /**
     * The plan's indices point into closed and opened, and state is stored with field_12537 set to
     * false.
     */
    private final List<OpenableMesh.Face> closed, opened;
    private final class_2680 state;
    private final RefurbishedLatticeGateGeometry.Plan plan;

    private RefurbishedLatticeGateMesh(List<OpenableMesh.Face> closed,
            List<OpenableMesh.Face> opened, class_2680 state,
            RefurbishedLatticeGateGeometry.Plan plan) {
        this.closed = List.copyOf(closed); this.opened = List.copyOf(opened);
        this.state = state; this.plan = plan;
    }

    /** Only block-entity-free lattice gates of the supported Refurbished version qualify. */
    static boolean applies(class_2680 state) {
        // The version comes from the lazily loaded Availability holder. A wrong version, or a
        // class name other than TYPE, rejects the state even when the id matches.
        return state != null
                && OpenableStates.isFenceGate(state)
                && !state.method_31709()
                && accepts(Availability.VERSION,
                        class_7923.field_41175.method_10221(state.method_26204()).toString(),
                        state.method_26204().getClass().getName());
    }

    static boolean accepts(String version, String id, String type) {
        if (!"1.0.20".equals(version) || !TYPE.equals(type) || id == null) return false;
        // Only the ten ids of the form refurbished_furniture:<wood>_lattice_fence_gate pass.
        return WOODS.stream().anyMatch(wood -> id.equals(
                "refurbished_furniture:" + wood + "_lattice_fence_gate"));
    }

    static RefurbishedLatticeGateMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        // Both poses are read at the same position by setting field_12537 on the given state, so
        // the state's own value of that property does not matter.
        var closed = OpenableMesh.read(world, pos, state.method_11657(class_2741.field_12537, false));
        var opened = OpenableMesh.read(world, pos, state.method_11657(class_2741.field_12537, true));
        var plan = RefurbishedLatticeGateGeometry.fit(closed.stream().map(RefurbishedLatticeGateMesh::shape).toList(),
                opened.stream().map(RefurbishedLatticeGateMesh::shape).toList());
        return plan == null ? null : new RefurbishedLatticeGateMesh(closed, opened,
                state.method_11657(class_2741.field_12537, false), plan);
    }

    private static OpenablePoseGeometry.Quad shape(OpenableMesh.Face f) {
        var q = OpenablePoseMesh.geometry(f);
        // The material key joins layer, emissive, method_3359 and method_24874 with colons. fit's
        // same-material test therefore needs all four to agree across every face of both poses.
        return new OpenablePoseGeometry.Quad(f.layer() + ":" + f.emissive() + ":"
                + f.quad().method_3359() + ":" + f.quad().method_24874(), q.points());
    }

    void render(float progress, class_638 world, class_2338 pos,
            class_4587 matrices, class_4597 consumers) {
        // Within 1e-5 of either end, the captured pose is drawn whole with no transforms.
        if (progress <= 1e-05F) {
            OpenableMesh.renderFaces(closed, world, pos, state, matrices, consumers);
        } else if (progress >= 0.99999F) {
            OpenableMesh.renderFaces(opened, world, pos,
                    state.method_11657(class_2741.field_12537, true), matrices, consumers);
        } else {
            // The fixed faces come from the closed capture through the plan's fixedClosed indices.
            OpenableMesh.renderFaces(plan.fixedClosed().stream().map(closed::get).toList(), world, pos,
                    state, matrices, consumers);
            for (var leaf : plan.leaves()) {
                // The push here and the pop in finally keep the matrix stack balanced for each
                // leaf, even if drawing throws.
                matrices.method_22903();
                try {
                    class_243 p = leaf.pivot();
                    matrices.method_22904(p.field_1352, p.field_1351, p.field_1350);
                    // Leaves come from the open capture and turn by angle * (progress - 1). For
                    // the left leaf (angle 90) at progress 0.5 that gives -45 degrees, and it
                    // nears -90 as progress nears 0, undoing the +90 open swing.
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(
                            leaf.angle() * (progress - 1.0F)));
                    matrices.method_22904(-p.field_1352, -p.field_1351, -p.field_1350);
                    OpenableMesh.renderFaces(leaf.opened().stream().map(opened::get).toList(), world, pos,
                            state.method_11657(class_2741.field_12537, true), matrices, consumers);
                } finally {
                    matrices.method_22909();
                }
            }
        }
    }

    private static final class Availability {
        static final String VERSION = version();
        /**
         * Outside the client, or without the mod, VERSION is empty and accepts rejects every
         * state.
         */
        private static String version() { var l = FabricLoader.getInstance();
            return l.getEnvironmentType() == EnvType.CLIENT
                    ? l.getModContainer("refurbished_furniture")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("") : ""; }
    }
}
