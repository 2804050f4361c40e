/*
 * Turns a door or gate block's baked model into geometry that can be drawn while it swings.
 * capture tries a fixed sequence of specialised meshes and, when none claims the state, reads the
 * closed and open models and lets fitBinary split their faces into a fixed set shared by both and
 * a moving set that must land on the open model after rotation by the transform plus a centroid
 * correction. Each instance holds either those two face lists or one pose source; hasPoses tells
 * callers which, so they pick renderPoses, or render and renderAsEntity. Every face read passes
 * through add, which caps the count, validates vertex data and drops degenerate quads.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_777;

/**
 * Door geometry read from block models, either split into fixed and moving faces or delegated to a specialised
 * pose mesh.
 */
final class OpenableMesh {
    /**
     * Maximum faces a single read may collect; the next face makes add throw, so an oversized
     * model is rejected as a whole rather than truncated.
     */
    private static final int LIMIT = 2_048;
    /**
     * Faces whose keys appear in both the closed and the open model; drawn when render is called
     * with animate false.
     */
    private final List<Face> fixed;
    /**
     * Closed-model faces that differ between the two models; fitBinary keeps them only when each
     * one, rotated by the transform and shifted by correction, matches exactly one open-model
     * face.
     */
    private final List<Face> moving;
    /**
     * Offset added after rotation so the rotated moving faces line up with the open model; the
     * zero vector when there are no moving faces or the mesh is a pose source.
     */
    final net.minecraft.class_243 correction;
    private final OpenablePoseMesh poses;
    private final OpenableRetractingMesh retracting;
    private final OpenableSplitGateMesh splitGate;
    private final OpenableSlidingDoorMesh slidingDoor;
    private final OpenableCabinetMesh cabinet;
    private final OpenableTallDoorMesh tallDoor;
    /**
     * Not final because its constructor first delegates to the list constructor and only then
     * stores the callback; it takes precedence over every other source in renderPoses.
     */
    private ExtraPose extraPose;

    /**
     * One quad with the layer it is drawn in; emissive faces skip directional shading in
     * renderFaces, and only quads captured through the Fabric renderer can set the flag.
     */
    record Face(class_777 quad, class_1921 layer, boolean emissive) {
    }

    @FunctionalInterface
    private interface ExtraPose {
        /**
         * Has the same shape as the render methods of the authored, refurbished, rustic and
         * inspected meshes, so capture wraps them as method references.
         */
        void render(float openness, class_638 world, class_2338 pos,
                class_4587 matrices, class_4597 consumers);
    }

    /**
     * Starts from empty face lists and a zero correction, then stores the callback; a null
     * callback throws at once.
     */
    private OpenableMesh(ExtraPose extraPose) {
        this(java.util.List.of(), java.util.List.of(), net.minecraft.class_243.field_1353);
        this.extraPose = java.util.Objects.requireNonNull(extraPose);
    }

    /**
     * Copies both lists so later changes by the caller cannot reach the mesh; every pose source is
     * null here, so hasPoses is false unless extraPose is set afterwards.
     */
    private OpenableMesh(List<Face> fixed, List<Face> moving, net.minecraft.class_243 correction) {
        this.fixed = List.copyOf(fixed);
        this.moving = List.copyOf(moving);
        this.correction = correction;
        this.poses = null;
        this.retracting = null;
        this.splitGate = null;
        this.slidingDoor = null;
        this.cabinet = null;
        this.tallDoor = null;
    }

    /**
     * This and the following single-source constructors leave the face lists empty and set exactly
     * one pose source.
     */
    private OpenableMesh(OpenablePoseMesh poses) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = poses;
        this.retracting = null;
        this.splitGate = null;
        this.slidingDoor = null;
        this.cabinet = null;
        this.tallDoor = null;
    }

    private OpenableMesh(OpenableRetractingMesh retracting) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = null;
        this.retracting = retracting;
        this.splitGate = null;
        this.slidingDoor = null;
        this.cabinet = null;
        this.tallDoor = null;
    }

    private OpenableMesh(OpenableSplitGateMesh splitGate) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = null;
        this.retracting = null;
        this.splitGate = splitGate;
        this.slidingDoor = null;
        this.cabinet = null;
        this.tallDoor = null;
    }

    private OpenableMesh(OpenableSlidingDoorMesh slidingDoor) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = null;
        this.retracting = null;
        this.splitGate = null;
        this.slidingDoor = slidingDoor;
        this.cabinet = null;
        this.tallDoor = null;
    }

    private OpenableMesh(OpenableCabinetMesh cabinet) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = null;
        this.retracting = null;
        this.splitGate = null;
        this.slidingDoor = null;
        this.cabinet = cabinet;
        this.tallDoor = null;
    }

    private OpenableMesh(OpenableTallDoorMesh tallDoor) {
        this.fixed = List.of();
        this.moving = List.of();
        this.correction = net.minecraft.class_243.field_1353;
        this.poses = null;
        this.retracting = null;
        this.splitGate = null;
        this.slidingDoor = null;
        this.cabinet = null;
        this.tallDoor = tallDoor;
    }

    /**
     * True for every mesh built around a pose source; false only for face-list meshes from
     * fitBinary, which are drawn through render or renderAsEntity instead.
     */
    boolean hasPoses() {
        return extraPose != null || poses != null || retracting != null || splitGate != null
                || slidingDoor != null || cabinet != null || tallDoor != null;
    }

    /**
     * A change at the block itself always matters; changes at other positions matter only to a
     * retracting mesh, which consults its own rule.
     */
    boolean watches(class_2338 owner, class_2338 changed) {
        return owner.equals(changed) || retracting != null && retracting.watches(owner, changed);
    }

    /**
     * Only a retracting mesh can report that its captured shape no longer fits the world; every
     * other mesh always matches.
     */
    boolean contextMatches(class_638 world, class_2338 pos) {
        return retracting == null || retracting.contextMatches(world, pos);
    }

    /**
     * Yields no faces unless the state has the render type compared here and the cabinet
     * compatibility check permits a chunk model; otherwise an unmodifiable list of the current
     * model's faces.
     */
    static List<Face> settled(class_638 world, class_2338 pos, class_2680 state) {
        if (state.method_26217() != net.minecraft.class_2464.field_11458
                || !RefurbishedCabinetRenderCompat.allowsChunkModel(state)) return List.of();
        try {
            return List.copyOf(read(world, pos, state));
        } catch (RuntimeException fault) {
            // A failed read is reported and yields no faces.
            OpenableModelDiagnostics.rejected(state, fault);
            return List.of();
        }
    }

    /**
     * The first non-null source in this order wins. Callers must check hasPoses first, since the
     * last branch assumes poses is set.
     */
    void renderPoses(float openness, class_638 world, class_2338 pos,
            class_4587 matrices, class_4597 consumers) {
        if (extraPose != null) extraPose.render(openness, world, pos, matrices, consumers);
        else if (tallDoor != null) tallDoor.render(openness, world, pos, matrices, consumers);
        else if (cabinet != null) cabinet.render(openness, world, pos, matrices, consumers);
        else if (slidingDoor != null) slidingDoor.render(openness, world, pos, matrices, consumers);
        else if (splitGate != null) splitGate.render(openness, world, pos, matrices, consumers);
        else if (retracting != null) retracting.render(openness, world, pos, matrices, consumers);
        else poses.render(openness, world, pos, matrices, consumers);
    }

    static OpenableMesh capture(class_638 world, class_2338 pos, class_2680 state,
            OpenableAnimationMath.Transform transform) {
        // Without a transform there is nothing to animate, so no model is read.
        if (transform == null) return null;
        try {
            // Authored, lattice, rustic and tall-door branches fall through to later strategies
            // when their capture yields null, whereas the refurbished cabinet, sliding, split,
            // portcullis, conquest cabinet, specialised and whole-door-proof branches return null
            // directly and end the search.
            if (OpenableAuthoredGateMesh.applies(state)) {
                var authored = OpenableAuthoredGateMesh.capture(world, pos, state);
                if (authored != null) return new OpenableMesh(authored::render);
            }
            if (RefurbishedCabinetMesh.applies(state)) {
                var cabinet = RefurbishedCabinetMesh.capture(world, pos, state);
                return cabinet == null ? null : new OpenableMesh(cabinet::render);
            }
            if (RefurbishedLatticeGateMesh.applies(state)) {
                var lattice = RefurbishedLatticeGateMesh.capture(world, pos, state);
                if (lattice != null) return new OpenableMesh(lattice::render);
            }
            if (OpenableRusticGateMesh.applies(state)) {
                var rustic = OpenableRusticGateMesh.capture(world, pos, state);
                if (rustic != null) return new OpenableMesh(rustic::render);
            }
            if (OpenableTallDoorMesh.applies(state)) {
                var tall = OpenableTallDoorMesh.capture(world, pos, state);
                if (tall != null) return new OpenableMesh(tall);
            }
            if (OpenableSlidingDoorMesh.applies(state)) {
                var sliding = OpenableSlidingDoorMesh.capture(world, pos, state);
                return sliding == null ? null : new OpenableMesh(sliding);
            }
            if (OpenableSplitGateMesh.applies(state)) {
                var split = OpenableSplitGateMesh.capture(world, pos, state);
                return split == null ? null : new OpenableMesh(split);
            }
            if (OpenableStates.isDawnPortcullis(state)) {
                var retracting = OpenableRetractingMesh.capture(world, pos, state);
                return retracting == null ? null : new OpenableMesh(retracting);
            }
            if (OpenableStates.isConquestCabinet(state)) {
                var cabinet = OpenableCabinetMesh.capture(world, pos, state);
                return cabinet == null ? null : new OpenableMesh(cabinet);
            }
            if (OpenableStates.specialized(state)) {
                var poses = OpenablePoseMesh.capture(world, pos, state);
                return poses == null ? null : new OpenableMesh(poses);
            }
            if (OpenableInspectedDoorMesh.requiresWholeDoorProof(state)) {
                var inspected = OpenableInspectedDoorMesh.capture(world, pos, state, transform);
                return inspected == null ? null : new OpenableMesh(inspected::render);
            }
            // Generic path: read the model with the open property false and true and try to
            // explain the difference as one rigid rotation.
            var exact = fitBinary(
                    read(world, pos, OpenableStates.withOpen(state, false)),
                    read(world, pos, OpenableStates.withOpen(state, true)), transform);
            if (exact != null) return exact;
            // Inspection is tried only after the exact fit fails, and a verified pose capture is
            // the last resort.
            if (OpenableInspectedDoorMesh.applies(state)) {
                var inspected = OpenableInspectedDoorMesh.capture(world, pos, state, transform);
                if (inspected != null) return new OpenableMesh(inspected::render);
            }
            var verifiedPoses = OpenablePoseMesh.captureBinary(world, pos, state, transform);
            return verifiedPoses == null ? null : new OpenableMesh(verifiedPoses);
        } catch (RuntimeException exception) {
            // Any failure is reported and leaves the block without an animated mesh.
            OpenableModelDiagnostics.rejected(state, exception);
            return null;
        }
    }

    /** Builds a binary hinge mesh from explicitly supplied closed and open models. */
    static OpenableMesh captureNativeDoor(class_2680 state, class_1087 closedModel, class_1087 openModel,
            OpenableAnimationMath.Transform transform) {
        if (transform == null) return null;
        try {
            // One layer, taken from the state, is given to every face of both models.
            var layer = net.minecraft.class_4696.method_23683(state, false);
            var closed = readNativeModel(closedModel, OpenableStates.withOpen(state, false), layer);
            var opened = readNativeModel(openModel, OpenableStates.withOpen(state, true), layer);
            // An empty model on either side leaves nothing to pair, so no mesh is built.
            if (closed.isEmpty() || opened.isEmpty()) return null;
            return fitBinary(closed, opened, transform);
        } catch (RuntimeException failure) {
            OpenableModelDiagnostics.rejected(state, failure);
            return null;
        }
    }

    /**
     * Reads every quad of a native model with a fixed random seed, applying the same checks and quad cap as
     * whole-door reads.
     */
    static List<Face> readNativeModel(class_1087 model, class_2680 state, class_1921 layer) {
        // A null or flagged model throws; captureNativeDoor turns that into a diagnostic and a
        // null result.
        if (model == null || model.method_4713())
            throw new IllegalArgumentException("Missing native door model");
        var result = new ArrayList<Face>();
        // One random is reseeded to 42 before each direction and before the unculled quads, so
        // random model variants pick the same quads on every read, as readVanilla's fixed seed
        // does.
        var random = net.minecraft.class_5819.method_43047();
        for (var direction : class_2350.values()) {
            random.method_43052(42L);
            for (var quad : model.method_4707(state, direction, random))
                add(result, new Face(quad, layer, false));
        }
        random.method_43052(42L);
        for (var quad : model.method_4707(state, null, random))
            add(result, new Face(quad, layer, false));
        return result;
    }

    private static OpenableMesh fitBinary(List<Face> closed, List<Face> opened,
            OpenableAnimationMath.Transform transform) {
        var unresolved = new ArrayList<>(opened);
        var fixed = new ArrayList<Face>();
        var moving = new ArrayList<Face>();
        // Open faces are bucketed by untransformed key; a closed face whose key is found takes one
        // face from its bucket, so duplicate faces pair one to one.
        var index = new HashMap<String, ArrayDeque<Face>>();
        for (var face : unresolved) index.computeIfAbsent(key(face, null,
                net.minecraft.class_243.field_1353), ignored -> new ArrayDeque<>()).add(face);
        for (var face : closed) {
            var candidates = index.get(key(face, null, net.minecraft.class_243.field_1353));
            if (candidates != null && !candidates.isEmpty()) {
                fixed.add(face);
                unresolved.remove(candidates.removeFirst());
            } else moving.add(face);
        }
        // Both sides must have the same number of unmatched faces; for example 10 closed faces
        // with 6 shared leave 4 moving, and exactly 4 open faces must remain.
        if (moving.size() != unresolved.size()) return null;
        // Identical models give a mesh with nothing to animate and zero correction.
        if (moving.isEmpty()) return new OpenableMesh(fixed, moving, net.minecraft.class_243.field_1353);
        // Correction is the centroid of the leftover open faces minus the centroid of the rotated
        // moving faces; an open centroid of (0.9, 0.5, 0.1) and a rotated one of (0.1, 0.5, 0.1)
        // give (0.8, 0, 0).
        var correction = centroid(unresolved, null).method_1020(centroid(moving, transform));
        // A squared length above 4 means the parts sit more than 2 blocks apart, which counts as
        // no fit.
        if (correction.method_1027() > 4.0) return null;
        // Multiset of leftover open keys; each rotated, corrected moving face must consume one,
        // and any face left unmatched on either side rejects the fit.
        var expected = new HashMap<String, Integer>();
        for (var face : unresolved) expected.merge(key(face, null, net.minecraft.class_243.field_1353), 1, Integer::sum);
        for (var face : moving) {
            var faceKey = key(face, transform, correction);
            int count = expected.getOrDefault(faceKey, 0);
            if (count == 0) return null;
            if (count == 1) expected.remove(faceKey); else expected.put(faceKey, count - 1);
        }
        return expected.isEmpty() ? new OpenableMesh(fixed, moving, correction) : null;
    }

    void render(boolean animate, class_638 world, class_2338 pos, class_2680 state,
            class_4587 matrices, class_4597 consumers) {
        renderFaces(animate ? moving : fixed, world, pos, state, matrices, consumers);
    }

    static void renderFaces(List<Face> faces, class_638 world, class_2338 pos, class_2680 state,
            class_4587 matrices, class_4597 consumers) {
        var client = net.minecraft.class_310.method_1551();
        // This flag for the block currently at pos changes how OpenableFaceLighting samples light
        // for each face.
        boolean fullCube = world.method_8320(pos).method_26234(world, pos);
        java.util.function.ToIntFunction<net.minecraft.class_2338> straightLight =
                position -> net.minecraft.class_761.method_23794(world, position);
        for (var face : faces) {
            var quad = face.quad();
            int light = OpenableFaceLighting.sample(pos, quad.method_3358(), fullCube,
                    face.emissive(), straightLight);
            // Quads with a tint index take the block colour for that index, others white; a colour
            // of 0x48B518 splits into 72/255, 181/255 and 24/255.
            int tint = quad.method_3360()
                    ? client.method_1505().method_1697(state, world, pos, quad.method_3359())
                    : 0x00FF_FFFF;
            // The face normal goes through the current pose's normal matrix so shading follows the
            // swinging part.
            var normal = matrices.method_23760().method_23762().transform(new org.joml.Vector3f(
                    quad.method_3358().method_10148(), quad.method_3358().method_10164(),
                    quad.method_3358().method_10165()));
            // Shaded faces get 0.6 when facing sideways or down, rising to 1.0 straight up; a
            // normal with y 0.5 gives 0.8. Unshaded and emissive faces stay at full brightness.
            float diffuse = quad.method_24874() && !face.emissive() ? 0.6F + 0.4F * Math.max(0F, normal.y) : 1F;
            // All four corners share the sampled light and shading value, with the fixed overlay
            // constant.
            consumers.getBuffer(face.layer()).method_22920(matrices.method_23760(), quad,
                    new float[] { diffuse, diffuse, diffuse, diffuse },
                    ((tint >> 16) & 255) / 255.0F, ((tint >> 8) & 255) / 255.0F,
                    (tint & 255) / 255.0F, new int[] { light, light, light, light }, net.minecraft.class_4608.field_21444, true);
        }
    }

    /** Renders the fixed or moving faces as a block entity; only binary hinge meshes are supported. */
    void renderAsEntity(boolean animate, class_2680 state, class_4587 matrices,
            class_4597 consumers, int light, int overlay) {
        // Only the two face lists can be drawn here, so a pose-source mesh is refused.
        if (hasPoses())
            throw new IllegalStateException("Native door BER requires a binary hinge mesh");
        // Drawn in white with the light and overlay supplied by the caller.
        for (var face : animate ? moving : fixed)
            consumers.getBuffer(face.layer()).method_22919(matrices.method_23760(),
                    face.quad(), 1F, 1F, 1F, light, overlay);
    }

    static List<Face> read(class_638 world, class_2338 pos, class_2680 state) {
        var client = net.minecraft.class_310.method_1551();
        // A null or flagged model, or the atlas's missing model, throws so callers report the
        // block and keep normal rendering.
        var model = client.method_1541().method_3349(state);
        if (model == null || model.method_4713() || model == client.method_1554().method_4744())
            throw new IllegalArgumentException("Missing block model");
        var result = new ArrayList<Face>();
        var layer = net.minecraft.class_4696.method_23683(state, false);
        // Vanilla-adapter models expose their quads directly per direction.
        if (model.isVanillaAdapter()) {
            readVanilla(model, state, layer, result);
            return result;
        }
        // Non-vanilla models are captured through the Fabric renderer and baked back into quads.
        var renderer = net.fabricmc.fabric.api.renderer.v1.RendererAccess.INSTANCE.getRenderer();
        if (renderer == null) throw new IllegalStateException("No Fabric renderer");
        // The block-atlas sprite finder recovers each emitted quad's sprite so it can be baked
        // back into a quad.
        var finder = net.fabricmc.fabric.api.renderer.v1.model.SpriteFinder.get(client.method_1554()
                .method_24153(net.minecraft.class_1059.field_5275));
        OpenableFabricCapture.capture(renderer, world, model, state, pos, quad -> {
            var sprite = finder.find(quad);
            var material = quad.material();
            // Translucent materials are moved to a translucent layer over the block atlas; every
            // other quad keeps the state's layer.
            var actualLayer = material.blendMode() == net.fabricmc.fabric.api.renderer
                    .v1.material.BlendMode.TRANSLUCENT
                    ? net.minecraft.class_1921.method_23580(
                            net.minecraft.class_1059.field_5275)
                    : layer;
            var baked = quad.toBakedQuad(sprite);
            // When the material disables the colour index but the quad carries one, it is rebuilt
            // with index -1 so renderFaces leaves it untinted.
            if (material.disableColorIndex() && baked.method_3360()) {
                baked = new class_777(baked.method_3357(), -1, baked.method_3358(),
                        baked.method_35788(), baked.method_24874());
            }
            add(result, new Face(baked, actualLayer, material.emissive()));
        });
        return result;
    }

    private static List<Face> vanilla(class_1087 model, class_2680 state, class_1921 layer) {
        var result = new ArrayList<Face>();
        readVanilla(model, state, layer, result);
        return result;
    }

    private static void readVanilla(class_1087 model, class_2680 state,
            class_1921 layer, List<Face> result) {
        for (var direction : class_2350.values()) {
            // Each query gets a new random seeded with 42, so the picked quads match
            // readNativeModel.
            for (var quad : model.method_4707(state, direction, net.minecraft.class_5819.method_43049(42L)))
                add(result, new Face(quad, layer, false));
        }
        for (var quad : model.method_4707(state, null, net.minecraft.class_5819.method_43049(42L)))
            add(result, new Face(quad, layer, false));
    }

    private static void add(List<Face> result, Face face) {
        // Checked before adding, so at most LIMIT faces are ever kept; a null quad or sprite
        // rejects the whole model.
        if (result.size() >= LIMIT || face.quad() == null || face.quad().method_35788() == null) {
            throw new IllegalArgumentException("Invalid or excessive door geometry");
        }
        var data = face.quad().method_3357();
        // Vertex data holds four vertices of equal stride with x, y, z first; 32 ints give a
        // stride of 8.
        int stride = data.length / 4;
        if (data.length % 4 != 0 || stride < 3) throw new IllegalArgumentException("Invalid vertex layout");
        // Every corner must be finite and within 16 blocks of the model origin on each axis.
        for (int v = 0; v < 4; v++) for (int axis = 0; axis < 3; axis++) {
            float value = Float.intBitsToFloat(data[v * stride + axis]);
            if (!Float.isFinite(value) || Math.abs(value) > 16F) throw new IllegalArgumentException("Unbounded model");
        }
        // Degenerate quads are dropped silently, and this happens before the missing-texture test,
        // so a flat quad with that sprite does not reject the model.
        if (zeroArea(data)) return;
        // A visible quad using the missing texture rejects the whole model.
        if (face.quad().method_35788().method_45851().method_45816().method_12832().equals("missingno"))
            throw new IllegalArgumentException("Invalid or excessive door geometry");
        result.add(face);
    }

    static boolean zeroArea(int[] data) {
        // Malformed or non-finite data counts as not degenerate, so only well-formed flat quads
        // return true.
        if (data == null || data.length % 4 != 0 || data.length / 4 < 3) return false;
        int stride = data.length / 4;
        class_243[] vertices = new class_243[4];
        for (int index = 0; index < 4; index++) {
            double x = Float.intBitsToFloat(data[index * stride]);
            double y = Float.intBitsToFloat(data[index * stride + 1]);
            double z = Float.intBitsToFloat(data[index * stride + 2]);
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
            vertices[index] = new class_243(x, y, z);
        }
        // The quad is degenerate only when every triangle of its corners has zero area.
        for (int first = 0; first < 2; first++)
            for (int second = first + 1; second < 3; second++)
                for (int third = second + 1; third < 4; third++)
                    if (vertices[second].method_1020(vertices[first])
                            .method_1036(vertices[third].method_1020(vertices[first])).method_1027() != 0D)
                        return false;
        // Reached only when all four corner triples, (0,1,2), (0,1,3), (0,2,3) and (1,2,3), have
        // zero cross product, as when every corner lies on one line.
        return true;
    }

    private static class_243 point(Face face, int vertex, OpenableAnimationMath.Transform transform) {
        var data = face.quad().method_3357();
        // Corner positions start every stride ints, at the vertex's index times the stride.
        int at = vertex * (data.length / 4);
        var point = new class_243(Float.intBitsToFloat(data[at]),
                Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]));
        // Without a transform the corner stays in model space; with one it is rotated about the
        // pivot.
        return transform == null ? point : OpenableMeshGeometry.rotate(point, transform);
    }

    private static class_243 centroid(List<Face> faces, OpenableAnimationMath.Transform transform) {
        var sum = class_243.field_1353;
        for (var face : faces) for (int vertex = 0; vertex < 4; vertex++) sum = sum.method_1019(point(face, vertex, transform));
        // Mean of all four corners of every face; callers pass non-empty lists, since an empty one
        // would divide by zero.
        return sum.method_1021(1D / (faces.size() * 4));
    }

    private static String key(Face face, OpenableAnimationMath.Transform transform, class_243 offset) {
        var vertices = new String[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            // Corners are snapped to 1/1024 block and sorted, so corner order and tiny float noise
            // do not change the key; (0.5, 1, 0) becomes 512,1024,0. The sprite id prefix keeps
            // same-shaped faces with different textures apart.
            var point = point(face, vertex, transform).method_1019(offset);
            vertices[vertex] = Math.round(point.field_1352 * 1024D) + "," +
                    Math.round(point.field_1351 * 1024D) + "," + Math.round(point.field_1350 * 1024D);
        }
        java.util.Arrays.sort(vertices);
        return face.quad().method_35788().method_45851().method_45816() + ":" + String.join(";", vertices);
    }
}
