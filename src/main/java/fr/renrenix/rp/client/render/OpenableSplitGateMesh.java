/*
 * Draws one specific fence gate as two leaves that swing open, instead of switching straight
 * between its closed and open models. capture reads both models, checks the sprite's identity and
 * file hash, fits a Plan and verifies the post faces; any failure yields null. render draws the
 * plain closed or opened faces at the ends of the animation. In between it draws each leaf's
 * opened quads, turned about the leaf pivot by the leaf angle scaled by progress minus one. Their
 * UVs are blended from the closed-pose samples toward the opened ones by interpolateUvs.
 */
package fr.renrenix.rp.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1058;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

final class OpenableSplitGateMesh {
    /**
     * Upper bound of 1 MiB on the texture file; one byte more is read so that a larger file can be
     * detected.
     */
    private static final int MAX_TEXTURE_BYTES = 1_048_576;
    // SHA-256 of the expected PNG file bytes of the inspected texture.
    private static final String TEXTURE_SHA256 =
            "cc99c7ccbcd9b5045386413e800a093223ba247d2392e01a8014a79bfa921280";

    private final List<OpenableMesh.Face> closed;
    private final List<OpenableMesh.Face> opened;
    private final OpenableSplitGateGeometry.Plan plan;
    /**
     * Stored with field_12537 false, and used for the closed draw and for every animated leaf.
     */
    private final class_2680 state;

    private OpenableSplitGateMesh(List<OpenableMesh.Face> closed, List<OpenableMesh.Face> opened,
                                  OpenableSplitGateGeometry.Plan plan, class_2680 state) {
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        this.plan = plan;
        this.state = state;
    }

    /**
     * Requires a fence gate whose registry id matches one exact string.
     */
    static boolean applies(class_2680 state) {
        return OpenableStates.isFenceGate(state) && class_7923.field_41175.method_10221(state.method_26204())
                .toString().equals("conquest:asian_acacia_wood_fence_gate");
    }

    static OpenableSplitGateMesh capture(class_638 world, class_2338 position, class_2680 state) {
        // The mesh is read twice, with field_12537 false and then true, giving the closed and
        // opened face lists that fit expects.
        var closed = OpenableMesh.read(world, position, state.method_11657(class_2741.field_12537, false));
        var opened = OpenableMesh.read(world, position, state.method_11657(class_2741.field_12537, true));
        // Only the sprite of the first closed face is checked against the inspected texture.
        if (closed.isEmpty() || !opaqueInspectedTexture(closed.get(0))) return null;
        var closedGeometry = closed.stream().map(OpenableSplitGateMesh::geometry).toList();
        var openedGeometry = opened.stream().map(OpenableSplitGateMesh::geometry).toList();
        var plan = OpenableSplitGateGeometry.fit(closedGeometry, openedGeometry);
        if (plan == null) return null;
        int postFaces = 0;
        // Every closed face matching a post side must keep all its UVs inside the opaque post
        // region, and exactly four faces must match. UVs are first normalized into the sprite's
        // range: with a range of 0.25 to 0.5, u 0.3125 becomes 0.25, or 4/16, which is outside
        // 7/16 to 9/16 and rejects the gate.
        for (int i = 0; i < closedGeometry.size(); i++) {
            if (OpenableSplitGateGeometry.isCentralPostFace(closedGeometry.get(i), plan.orientation())) {
                var sprite = closed.get(i).quad().method_35788();
                for (var vertex : closedGeometry.get(i).vertices()) {
                    float u = (vertex.u() - sprite.method_4594()) / (sprite.method_4577() - sprite.method_4594());
                    float v = (vertex.v() - sprite.method_4593()) / (sprite.method_4575() - sprite.method_4593());
                    if (!inOpaquePostRegion(u, v)) return null;
                }
                postFaces++;
            }
        }
        return postFaces == 4 ? new OpenableSplitGateMesh(closed, opened, plan, state.method_11657(class_2741.field_12537, false)) : null;
    }

    /**
     * NaN or infinite values, such as those from a sprite with equal bounds, fail the finite test.
     */
    static boolean inOpaquePostRegion(float u, float v) {
        // Opaque region of the inspected texture, in relative sprite coordinates.
        return Float.isFinite(u) && Float.isFinite(v) &&
                u >= 7f / 16f && u <= 9f / 16f &&
                v >= 7f / 16f && v <= 14f / 16f;
    }

    /**
     * Accepts the sprite only when its id, both size values of 32, the frame marker and the
     * SHA-256 of its PNG file all match. The file is looked up in the id's namespace under
     * textures/ with a .png suffix. A missing resource returns false, while a read failure throws
     * IllegalArgumentException.
     */
    private static boolean opaqueInspectedTexture(OpenableMesh.Face sourceFace) {
        var sprite = sourceFace.quad().method_35788();
        var contents = sprite.method_45851();
        var textureId = contents.method_45816();
        if (!textureId.toString().equals("conquest:block/1_basic_refined/3_wood/asian_acacia_wood_fence_gate") ||
                contents.method_45807() != 32 || contents.method_45815() != 32) return false;
        // Only a sprite with a single static frame is accepted.
        if (!inspectedStaticFrameMarker(contents.method_45817().limit(2).toArray())) return false;
        var resource = class_310.method_1551().method_1478().method_14486(new class_2960(
                textureId.method_12836(), "textures/" + textureId.method_12832() + ".png"));
        if (resource.isEmpty()) return false;
        try (var input = resource.get().method_14482()) {
            return inspectedTexture(input.readNBytes(MAX_TEXTURE_BYTES + 1));
        } catch (IOException failure) {
            throw new IllegalArgumentException("Cannot inspect split gate occlusion texture", failure);
        }
    }

    /**
     * The caller keeps at most two values, so any stream of two or more fails here; a single value
     * must equal 1.
     */
    static boolean inspectedStaticFrameMarker(int[] markerPrefix) {
        return markerPrefix.length == 1 && markerPrefix[0] == 1;
    }

    /**
     * HexFormat.of() writes lowercase hex, which is the case of the stored constant. SHA-256 must
     * be supported by every Java platform, so the catch is not expected to run.
     */
    static boolean inspectedTexture(byte[] encodedPng) {
        if (encodedPng.length == 0 || encodedPng.length > MAX_TEXTURE_BYTES) return false;
        try {
            return HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(encodedPng))
                    .equals(TEXTURE_SHA256);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Vertex data is split into four equal strides of at least six ints. Ints 4 and 5 hold the UV
     * as float bits, and int 3 must be -1 on every vertex or an exception is thrown.
     */
    private static OpenableSplitGateGeometry.Quad geometry(OpenableMesh.Face sourceFace) {
        var base = OpenablePoseMesh.geometry(sourceFace);
        var data = sourceFace.quad().method_3357();
        int stride = data.length / 4;
        if (stride < 6) throw new IllegalArgumentException("Missing texture coordinates on split gate");
        for (int i = 0; i < 4; i++) if (data[i * stride + 3] != -1) {
            throw new IllegalArgumentException("Unsupported vertex colours on split gate");
        }
        var vertices = new ArrayList<OpenableSplitGateGeometry.Vertex>();
        for (int i = 0; i < 4; i++) {
            vertices.add(new OpenableSplitGateGeometry.Vertex(base.points().get(i),
                    Float.intBitsToFloat(data[i * stride + 4]),
                    Float.intBitsToFloat(data[i * stride + 5])));
        }
        return new OpenableSplitGateGeometry.Quad(base.material(), vertices);
    }

    void render(float progress, class_638 world, class_2338 position, class_4587 stack, class_4597 consumers) {
        // At either end the plain face lists are drawn, and only the opened draw switches
        // field_12537 to true.
        if (progress <= 1.0e-5f) {
            OpenableMesh.renderFaces(closed, world, position, state, stack, consumers);
            return;
        }
        if (progress >= 0.99999f) {
            OpenableMesh.renderFaces(opened, world, position, state.method_11657(class_2741.field_12537, true), stack, consumers);
            return;
        }
        for (var leaf : plan.leaves()) {
            stack.method_22903();
            try {
                var pivot = leaf.pivot();
                stack.method_22904(pivot.field_1352, pivot.field_1351, pivot.field_1350);
                // The turn is angle times (progress - 1). At progress 1 there is no turn, and at 0
                // it is minus the angle, the same number canonical used to find the closed pose.
                // For the right leaf, angle 90 at progress 0.5 gives -45 degrees.
                stack.method_22907(class_7833.field_40716.rotationDegrees(leaf.angle() * (progress - 1.0f)));
                stack.method_22904(-pivot.field_1352, -pivot.field_1351, -pivot.field_1350);
                // Each face is rebuilt from its opened quad with only the UV ints replaced; the
                // other quad fields are passed through.
                var animated = new ArrayList<OpenableMesh.Face>(leaf.faces().size());
                for (var mapping : leaf.faces()) {
                    var source = opened.get(mapping.openIndex());
                    var quad = source.quad();
                    var data = interpolateUvs(quad.method_3357(), mapping, progress);
                    animated.add(new OpenableMesh.Face(new class_777(data, quad.method_3359(), quad.method_3358(),
                            quad.method_35788(), quad.method_24874()), source.layer(), source.emissive()));
                }
                OpenableMesh.renderFaces(animated, world, position, state, stack, consumers);
            } finally {
                stack.method_22909();
            }
        }
    }

    static int[] interpolateUvs(int[] source, OpenableSplitGateGeometry.Face mapping, float progress) {
        // Rejects a NaN progress, one outside 0 to 1, or data not split into four strides of at
        // least six ints.
        if (!Float.isFinite(progress) || progress < 0.0f || progress > 1.0f || source.length % 4 != 0 || source.length / 4 < 6) {
            throw new IllegalArgumentException("Invalid split gate UV interpolation");
        }
        // Works on a clone so the opened quad's own data is never changed.
        var animated = source.clone();
        // Cap faces have no closed counterpart, so they keep their opened UVs.
        if (progress == 1.0f || mapping.cap()) return animated;
        int stride = source.length / 4;
        // Each UV moves linearly from the closed-pose sample toward the opened value: closed u
        // 0.40, opened u 0.50 and progress 0.25 give 0.425.
        for (int vertex = 0; vertex < 4; vertex++) {
            var closedVertex = mapping.closedVertices().get(vertex);
            float targetU = Float.intBitsToFloat(source[vertex * stride + 4]);
            float targetV = Float.intBitsToFloat(source[vertex * stride + 5]);
            animated[vertex * stride + 4] = Float.floatToRawIntBits(
                    closedVertex.u() + (targetU - closedVertex.u()) * progress);
            animated[vertex * stride + 5] = Float.floatToRawIntBits(
                    closedVertex.v() + (targetV - closedVertex.v()) * progress);
        }
        return animated;
    }
}
