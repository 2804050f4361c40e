/*
 * Renders the conquest rustic cross fence gate as an animated mesh, but only after three of its
 * model and blockstate resources hash to pinned SHA-256 digests. capture checks those resources
 * and reads the closed and open baked poses. It then asks OpenableRusticGateGeometry.fit to split
 * the closed faces into fixed and moving sets plus a hinge transform, and returns null if the
 * check or the fit fails. render draws either full pose at the ends and swings the moving faces in
 * between.
 */
package fr.renrenix.rp.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

final class OpenableRusticGateMesh {
    /**
     * Cap of 65536 bytes per inspected asset; inspectedResources reads one byte past it, so an
     * oversized file shows up as too long instead of being truncated and hashed.
     */
    private static final int MAX_ASSET_BYTES = 64 * 1024;
    /**
     * Expected lowercase hex SHA-256 for each resource path under the conquest namespace; the key
     * set is both the list inspectedResources checks and the only paths inspectedAsset accepts.
     */
    private static final Map<String, String> ASSETS = Map.of(
            "models/block/rustic_cross_fence_gate.json", "910181a28da50f906762cc22b182e9af6cb325ec3848436ad0cb1a3a54c7aa62",
            "models/block/rustic_cross_fence_gate_open.json", "dc71466d2cfa124a226cb564309f34d8e603310519587b5d9c7144972d0457e9",
            "blockstates/rustic_cross_fence_gate.json", "fbf0914e04c76710d50216d4f30801fa2d11083d761e683f007f38e63706eaa5");
    private final List<OpenableMesh.Face> closed;
    private final List<OpenableMesh.Face> opened;
    /**
     * Sublists of the closed faces picked by the plan's indices: fixed stays put mid-animation,
     * moving is rotated.
     */
    private final List<OpenableMesh.Face> fixed;
    private final List<OpenableMesh.Face> moving;
    /**
     * Pose states derived once from the captured state with field_12537 forced to false and true,
     * so render never rebuilds them per frame.
     */
    private final class_2680 closedState;
    private final class_2680 openState;
    private final OpenableAnimationMath.Transform transform;

    private OpenableRusticGateMesh(
            List<OpenableMesh.Face> closed,
            List<OpenableMesh.Face> opened,
            OpenableRusticGateGeometry.Plan plan,
            class_2680 state) {
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        // Plan indices are positions in the closed list; an index outside it makes List.get throw
        // here.
        fixed = plan.fixed().stream().map(closed::get).toList();
        moving = plan.moving().stream().map(closed::get).toList();
        transform = plan.transform();
        closedState = state.method_11657(class_2741.field_12537, false);
        openState = state.method_11657(class_2741.field_12537, true);
    }

    static boolean applies(class_2680 state) {
        return OpenableStates.isFenceGate(state)
                && class_7923.field_41175.method_10221(state.method_26204())
                .toString().equals("conquest:rustic_cross_fence_gate");
    }

    /**
     * Returns null rather than a mesh when inspection fails or the poses do not fit the expected
     * gate shape, so callers must handle null.
     */
    static OpenableRusticGateMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        if (!inspectedResources()) {
            return null;
        }
        var closed = OpenableMesh.read(world, pos,
                state.method_11657(class_2741.field_12537, false));
        var opened = OpenableMesh.read(world, pos,
                state.method_11657(class_2741.field_12537, true));
        // Each of the four horizontal facing constants maps to the rotation the fitter expects;
        // any other value throws.
        int rotation = switch (state.method_11654(class_2741.field_12481)) {
            case field_11043 -> 90;
            case field_11035 -> 270;
            case field_11034 -> 0;
            case field_11039 -> 180;
            default -> throw new IllegalStateException("Non-horizontal gate");
        };
        var plan = OpenableRusticGateGeometry.fit(
                closed.stream().map(OpenablePoseMesh::geometry).toList(),
                opened.stream().map(OpenablePoseMesh::geometry).toList(),
                rotation);
        return plan == null ? null : new OpenableRusticGateMesh(closed, opened, plan, state);
    }

    /**
     * Re-reads and hashes every asset on each call; returns false if any is absent or mismatched,
     * and rethrows an I/O error as IllegalArgumentException.
     */
    private static boolean inspectedResources() {
        for (var entry : ASSETS.entrySet()) {
            var resource = class_310.method_1551().method_1478()
                    .method_14486(new class_2960("conquest", entry.getKey()));
            if (resource.isEmpty()) {
                return false;
            }
            try (var input = resource.get().method_14482()) {
                if (!inspectedAsset(entry.getKey(), input.readNBytes(MAX_ASSET_BYTES + 1))) {
                    return false;
                }
            } catch (IOException failure) {
                throw new IllegalArgumentException("Cannot inspect rustic gate model", failure);
            }
        }
        return true;
    }

    /**
     * Accepts only non-null contents of 1 to MAX_ASSET_BYTES bytes, for a path in ASSETS, whose
     * SHA-256 in lowercase hex equals the pinned value.
     */
    static boolean inspectedAsset(String path, byte[] contents) {
        if (contents == null || contents.length == 0 || contents.length > MAX_ASSET_BYTES) {
            return false;
        }
        var expected = ASSETS.get(path);
        if (expected == null) {
            return false;
        }
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(contents);
            return HexFormat.of().formatHex(digest).equals(expected);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    void render(float openness, class_638 world, class_2338 pos,
                class_4587 matrices, class_4597 consumers) {
        // Openness is clamped to [0,1]; within 0.00001 of either end the baked closed or open
        // faces are drawn unchanged.
        float progress = Math.max(0.0F, Math.min(1.0F, openness));
        if (progress <= 0.00001F) {
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
            return;
        }
        if (progress >= 0.99999F) {
            OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers);
            return;
        }
        OpenableMesh.renderFaces(fixed, world, pos, closedState, matrices, consumers);
        matrices.method_22903();
        try {
            // Translate to the pivot, rotate, then translate back, so the turn happens about the
            // hinge point instead of the block origin; with angleDegrees 90 and progress 0.25 the
            // moving faces turn 22.5 degrees.
            matrices.method_22904(
                    transform.pivotX(), transform.pivotY(), transform.pivotZ());
            matrices.method_22907(class_7833.field_40716.rotationDegrees(
                    transform.angleDegrees() * progress));
            matrices.method_22904(
                    -transform.pivotX(), -transform.pivotY(), -transform.pivotZ());
            OpenableMesh.renderFaces(moving, world, pos, closedState, matrices, consumers);
        } finally {
            // Popping in finally keeps the caller's matrix stack balanced even if rendering
            // throws.
            matrices.method_22909();
        }
    }
}
