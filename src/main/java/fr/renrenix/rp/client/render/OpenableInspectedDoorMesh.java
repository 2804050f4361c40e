/*
 * Builds an animated door from a closed mesh and an open mesh, but only after proving that the
 * resources and geometry behind them are the expected ones. capture first compares the SHA-256
 * digest of every resource listed in ASSETS for the door's id. It then reads both endpoint meshes,
 * requires each to match the mesh read from the native model, and fits a turn plan. For
 * conquest:heavy_wooden_door the turn is a fixed hinge transform, with the lower half fitted face
 * by face and the upper half required to turn the same way. render draws an endpoint mesh near
 * progress 0 or 1, and otherwise rotates the closed mesh about the hinge pivot; exactly one of
 * plan and heavyLower is non-null on every built instance.
 */
package fr.renrenix.rp.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1087;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2750;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_638;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/** Rigidly interpolates a checksum-verified native door mesh. */
final class OpenableInspectedDoorMesh {
    /**
     * Byte cap for one verified resource: 256 * 1024 = 262144 bytes.
     */
    private static final int RESOURCE_LIMIT = 256 * 1024;
    /**
     * Per door id string, the resource paths whose lowercase SHA-256 hex digests must all match
     * before capture proceeds; applies accepts only ids listed here.
     */
    private static final Map<String, Map<String, String>> ASSETS = Map.ofEntries(
        Map.entry("minecraft:jungle_door", Map.ofEntries(
            Map.entry("minecraft:blockstates/jungle_door.json", "0a83cc1481e9b9d51f04393c1c73f0b92db93a109f274e8fc4752849887130b5"),
            Map.entry("minecraft:models/block/jungle_door_bottom.json", "888d0274a2e4e1210b920680abcc87acdcd833a7fb2559a397239bf15f5dee38"),
            Map.entry("minecraft:models/block/jungle_door_bottom_rh.json", "2971b0458f8c1f6a018cb76d8b2fd6b0388e19608d5939fd33e1504dc240fa14"),
            Map.entry("minecraft:models/block/jungle_door_top.json", "9fb9837cf775403077227d24af13312b753558b45dbee8f4d5b006234592428d"),
            Map.entry("minecraft:models/block/jungle_door_top_rh.json", "6cfe6da02f596828b61595667732590ef62e09a9fee8fc1f8816b6e439664002"))),
        Map.entry("minecraft:iron_door", Map.ofEntries(
            Map.entry("minecraft:blockstates/iron_door.json", "9dabcfe6601064470ee872e40c91f5b7ff0bfc9d884cce30c24db4361127f69a"),
            Map.entry("minecraft:models/block/door_iron_bottom.json", "4d03ad732dffa4a468fe4b5c13be8cfc53d6625435230425eb5068588e2f67c5"),
            Map.entry("minecraft:models/block/door_iron_bottom_rh.json", "4d03ad732dffa4a468fe4b5c13be8cfc53d6625435230425eb5068588e2f67c5"),
            Map.entry("minecraft:models/block/door_iron_top.json", "92b0c4051ec75e8bde476260d2bc6a30979593bab06b57d6d69f4a550aa455f5"),
            Map.entry("minecraft:models/block/door_iron_top_rh.json", "f709348f2b26f1938f26dccf3cf3ba7f3f93d4f629d67a9e1be5533495c086c7"))),
        Map.entry("minecraft:dark_oak_door", Map.ofEntries(
            Map.entry("minecraft:blockstates/dark_oak_door.json", "3ea20a1cb3a5bd5e2135c921e9a2dad8f4d362d794c57d6a76ed69fa75d1e466"),
            Map.entry("minecraft:models/block/dark_oak_door_bottom.json", "f169ccd710d3e5ede35384687057ea22c45f14aa9277ee72ca5d1e8bd98bf98d"),
            Map.entry("minecraft:models/block/door_bottom.json", "80d871fcb0cb4faf2bd684f5bfbfa10d66f380029b1a0c17014133612e0fd857"),
            Map.entry("minecraft:models/block/dark_oak_door_bottom_hinge.json", "1c1bdd7b9f1de8f5f44aca3fee4250b59fa49810845546ebb253b6b3f7ed5e1d"),
            Map.entry("minecraft:models/block/door_bottom_rh.json", "3d26903c5cacba39ef09a6efea06f2be27dc469f8b989bd3c44d1ee97790cca8"),
            Map.entry("minecraft:models/block/dark_oak_door_top.json", "0198bdaf933e6cb7eb9bbde27763498ef58dd0085771bc818a3c1300e26c2091"),
            Map.entry("minecraft:models/block/dark_oak_door_top_rh.json", "cb0466d52f07236ff311e609aa0f111f5afc859c7003fdb7370581fcdc491c6a"))),
        Map.entry("minecraft:crimson_door", Map.ofEntries(
            Map.entry("minecraft:blockstates/crimson_door.json", "4c829248d88d8ff10ae7a51e9e4bc749771f234a554621a19c3a3d23b2384dae"),
            Map.entry("minecraft:models/block/crimson_door_bottom.json", "dc04933d76cb5cf7ee51d59a60c96e6690d29f6330ac3a91f255ee00e4a14c27"),
            Map.entry("minecraft:models/block/crimson_door_bottom_hinge.json", "b6fb0329dd14d809c1bbd8222921b77a15958f950efcc43b3b57c790ba61fb85"),
            Map.entry("minecraft:models/block/crimson_door_top.json", "3422d8930a9516acd2f3eed4e43379693acaaa910899d460d0d53fa7f3030815"),
            Map.entry("minecraft:models/block/crimson_door_top_hinge.json", "84d8882706146042b6ce3423c9eeca612bf20f463cf63c2786e64234f0094c6e"))),
        Map.entry("minecraft:warped_door", Map.ofEntries(
            Map.entry("minecraft:blockstates/warped_door.json", "d529cbd3d281a0ca59b6f3cdb637625f56ab92a88a2d9684be777ad51e1bb223"),
            Map.entry("minecraft:models/block/warped_door_bottom.json", "06175a4cdbf4332a7fb8c851af03781e5fd903e489bea093383277aa3d7f065a"),
            Map.entry("minecraft:models/block/warped_door_bottom_hinge.json", "b31f4fa229b6772fdd363190f575cbc2f054fe5dcafa9fc12beb917ae38d5bbb"),
            Map.entry("minecraft:models/block/warped_door_top.json", "3a22fc794138f73ac8f184ab82125952957a5bdd507541fd7b26de31aec6114f"),
            Map.entry("minecraft:models/block/warped_door_top_hinge.json", "f24e30930f950ce5f92fdb8403dba9686c868138040a421d2fbd08a416e6bdfd"))),
        Map.entry("conquest:heavy_wooden_door", Map.ofEntries(
            Map.entry("conquest:blockstates/heavy_wooden_door.json", "5897ff5730739364c1e6123be53ea05adee4941d5967012c07592ad1d315fec8"),
            Map.entry("conquest:models/block/heavy_wooden_door_bottom.json", "531a0330ca9999424c69a6baf6910a13045e7da3bce3ec0019ed333810b50db4"),
            Map.entry("conquest:models/block/heavy_wooden_door_top.json", "702416f80eaee694f7de96ca0f9f18996b93eef1bc35756f4b246f16920f6f66"),
            Map.entry("conquest:models/block/heavy_wooden_door_top_rh.json", "ab4bdf38f1b847ad726f5107886e7dfad4c3892f9cbf07446ea70994c4e458c4"))));

    private final class_2680 closedState;
    private final class_2680 openState;
    private final List<OpenableMesh.Face> closed;
    private final List<OpenableMesh.Face> opened;
    /**
     * Set for every door except the lower half of the heavy wooden door, where it is null.
     */
    private final OpenableInspectedDoorGeometry.Plan plan;
    /**
     * Non-null only for the heavy wooden door's lower half, whose vertices are also moved per face
     * while rendering.
     */
    private final OpenableInspectedDoorGeometry.HeavyLowerPlan heavyLower;

    private OpenableInspectedDoorMesh(class_2680 closedState, class_2680 openState, List<OpenableMesh.Face> closed,
        List<OpenableMesh.Face> opened, OpenableInspectedDoorGeometry.Plan plan,
        OpenableInspectedDoorGeometry.HeavyLowerPlan heavyLower) {
        this.closedState = closedState;
        this.openState = openState;
        // Immutable copies, so later changes to the caller's lists cannot change what render
        // draws; List.copyOf also rejects null elements.
        this.closed = List.copyOf(closed);
        this.opened = List.copyOf(opened);
        this.plan = plan;
        this.heavyLower = heavyLower;
    }

    /**
     * True only for class_2323 blocks whose method_31709 is false and whose registry id string has
     * an entry in ASSETS.
     */
    static boolean applies(class_2680 state) {
        return state.method_26204() instanceof class_2323 && !state.method_31709()
            && ASSETS.containsKey(class_7923.field_41175.method_10221(state.method_26204()).toString());
    }

    /**
     * Unknown ids give an empty map, which capture treats as a failed proof.
     */
    static Map<String, String> expectedAssets(String id) {
        return ASSETS.getOrDefault(id, Map.of());
    }

    /**
     * Unlike applies, this does not consult ASSETS or method_31709; it only selects the whole-door
     * proof path in capture.
     */
    static boolean requiresWholeDoorProof(class_2680 state) {
        return state.method_26204() instanceof class_2323
            && class_7923.field_41175.method_10221(state.method_26204()).toString().equals("conquest:heavy_wooden_door");
    }

    /**
     * Returns null whenever any check fails, so a caller gets either a fully proved mesh or
     * nothing; preferred only supplies the angle for doors other than the heavy wooden door.
     */
    static OpenableInspectedDoorMesh capture(class_638 world, class_2338 pos, class_2680 state,
        OpenableAnimationMath.Transform preferred) {
        class_310 client = class_310.method_1551();
        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
        Map<String, String> expected = expectedAssets(id);
        // Hashes are checked before any geometry is read, so mismatched resources cost no mesh
        // work.
        if (expected.isEmpty() || !currentAssetsMatch(expected)) return null;

        // Both endpoints are derived from state whatever its current open value is, so the two
        // meshes differ only in that property.
        class_2680 closedState = OpenableStates.withOpen(state, false);
        class_2680 openState = OpenableStates.withOpen(state, true);
        List<OpenableMesh.Face> closed = OpenableMesh.read(world, pos, closedState);
        List<OpenableMesh.Face> opened = OpenableMesh.read(world, pos, openState);
        // The captured mesh of both endpoints must match the native model exactly.
        for (class_2680 endpoint : List.of(closedState, openState)) {
            class_1087 nativeModel = client.method_1541().method_3349(endpoint);
            List<OpenableMesh.Face> original = OpenableMesh.readNativeModel(
                nativeModel, endpoint, class_4696.method_23683(endpoint, false));
            // Reference comparison is enough because endpoint iterates over these same two
            // objects.
            List<OpenableMesh.Face> captured = endpoint == closedState ? closed : opened;
            if (!OpenableInspectedDoorGeometry.sameGeometry(
                original.stream().map(OpenablePoseMesh::geometry).toList(),
                captured.stream().map(OpenablePoseMesh::geometry).toList())) {
                return null; // The shape changed, so the checksums are not proof.
            }
        }
        List<OpenablePoseGeometry.Quad> source = closed.stream().map(OpenablePoseMesh::geometry).toList();
        List<OpenablePoseGeometry.Quad> target = opened.stream().map(OpenablePoseMesh::geometry).toList();
        if (requiresWholeDoorProof(state)) {
            // Facing is mapped by constant name through valueOf, which throws if no Cardinal
            // constant has that name; hinge value field_12588 becomes LEFT and any other value
            // becomes RIGHT.
            OpenableAnimationMath.Transform common = OpenableInspectedDoorGeometry.heavyTransform(
                OpenableAnimationMath.Cardinal.valueOf(state.method_11654(class_2323.field_10938).name()),
                state.method_11654(class_2323.field_10941) == class_2750.field_12588
                    ? OpenableAnimationMath.Hinge.LEFT : OpenableAnimationMath.Hinge.RIGHT);
            // The state's own half decides which proof runs: the field_12607 half is fitted face
            // by face, and the other half must match the common turn.
            if (state.method_11654(class_2323.field_10946) == class_2756.field_12607) {
                OpenableInspectedDoorGeometry.HeavyLowerPlan lower =
                    OpenableInspectedDoorGeometry.fitHeavyLower(source, target, common);
                if (lower == null) return null;
                // Closed face i is paired with the open face at targetIndex; the pair must agree
                // on layer, emissive, method_3359 and method_24874, or the capture fails.
                for (int i = 0; i < closed.size(); i++) {
                    OpenableMesh.Face a = closed.get(i);
                    OpenableMesh.Face b = opened.get(lower.faces().get(i).targetIndex());
                    if (a.layer() != b.layer() || a.emissive() != b.emissive()
                        || a.quad().method_3359() != b.quad().method_3359()
                        || a.quad().method_24874() != b.quad().method_24874()) return null;
                }
                // Stores no Plan, so render takes its transform from lower.
                return new OpenableInspectedDoorMesh(closedState, openState, closed, opened, null, lower);
            }
            // The upper half must turn exactly like the common hinge transform.
            OpenableInspectedDoorGeometry.Plan upper =
                OpenableInspectedDoorGeometry.fitInspected(id, source, target, common.angleDegrees());
            return upper == null || !OpenableInspectedDoorGeometry.sameTurn(upper.transform(), common)
                ? null : new OpenableInspectedDoorMesh(closedState, openState, closed, opened,
                    new OpenableInspectedDoorGeometry.Plan(common, upper.matchedFaces(),
                        upper.matchedArea(), upper.endpointError()), null);
        }
        // Other doors are fitted freely, using the caller's preferred angle as the target turn.
        OpenableInspectedDoorGeometry.Plan plan =
            OpenableInspectedDoorGeometry.fitInspected(id, source, target, preferred.angleDegrees());
        return plan == null ? null :
            new OpenableInspectedDoorMesh(closedState, openState, closed, opened, plan, null);
    }

    /**
     * A missing resource returns false, but a read failure throws instead of returning false.
     */
    private static boolean currentAssetsMatch(Map<String, String> expected) {
        class_3300 resources = class_310.method_1551().method_1478();
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            Optional<class_3298> resource = resources.method_14486(new class_2960(entry.getKey()));
            if (resource.isEmpty()) return false;
            try (InputStream input = resource.get().method_14482()) {
                // Reads one byte past the limit so that matchesHash can reject an oversized file
                // rather than hash a truncated prefix of it.
                if (!matchesHash(input.readNBytes(RESOURCE_LIMIT + 1), entry.getValue())) return false;
            } catch (IOException failure) {
                throw new IllegalArgumentException("Cannot verify inspected door model", failure);
            }
        }
        return true;
    }

    /**
     * For example, a 262144-byte input is hashed, while a 262145-byte or empty one is rejected
     * without hashing.
     */
    static boolean matchesHash(byte[] bytes, String expected) {
        if (bytes.length == 0 || bytes.length > RESOURCE_LIMIT) return false;
        try {
            // HexFormat.of() emits lowercase hex, so the expected digests must be lowercase to
            // match.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(expected);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to support SHA-256, so this branch should not be
            // reached.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Progress within 0.00001 of either end snaps to that endpoint's own mesh and state, with no
     * rotation.
     */
    void render(float progress, class_638 world, class_2338 pos,
        class_4587 matrices, class_4597 consumers) {
        if (progress >= 0.99999F) {
            OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers);
            return;
        }
        if (progress <= 0.00001F) {
            OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers);
            return;
        }
        // The heavy lower half carries its own transform; every other door uses the plan's
        // transform.
        OpenableAnimationMath.Transform turn = heavyLower == null ? plan.transform() : heavyLower.transform();
        // Rotate the closed mesh about the hinge pivot.
        matrices.method_22903();
        try {
            // Translating to the pivot, rotating, and translating back makes the rotation turn
            // about the hinge rather than the origin; for example, a 90-degree turn at progress
            // 0.5 rotates by 45 degrees.
            matrices.method_22904(turn.pivotX(), turn.pivotY(), turn.pivotZ());
            matrices.method_22907(class_7833.field_40716.rotationDegrees(turn.angleDegrees() * progress));
            matrices.method_22904(-turn.pivotX(), -turn.pivotY(), -turn.pivotZ());
            // For the heavy lower half, the faces come from localPoint on top of this matrix
            // rotation, and are drawn with closedState.
            OpenableMesh.renderFaces(heavyLower == null ? closed : interpolatedLower(progress),
                world, pos, closedState, matrices, consumers);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Builds fresh faces on each call, moving only vertex positions through heavyLower.localPoint
     * for the given progress.
     */
    private List<OpenableMesh.Face> interpolatedLower(float progress) {
        ArrayList<OpenableMesh.Face> faces = new ArrayList<>(closed.size());
        for (int i = 0; i < closed.size(); i++) {
            OpenableMesh.Face face = closed.get(i);
            class_777 quad = face.quad();
            // Cloned so the cached quad in closed is never mutated between frames.
            int[] data = quad.method_3357().clone();
            // Assumes four equal-width vertices whose first three ints are the float bits of x, y
            // and z; a 32-int array gives stride 8.
            int stride = data.length / 4;
            for (int v = 0; v < 4; v++) {
                class_243 source = new class_243(Float.intBitsToFloat(data[v * stride]),
                    Float.intBitsToFloat(data[v * stride + 1]), Float.intBitsToFloat(data[v * stride + 2]));
                class_243 point = heavyLower.localPoint(i, v, source, progress);
                // Raw bits are written back into the same slots, and all other ints of each vertex
                // are left unchanged.
                data[v * stride] = Float.floatToRawIntBits((float) point.field_1352);
                data[v * stride + 1] = Float.floatToRawIntBits((float) point.field_1351);
                data[v * stride + 2] = Float.floatToRawIntBits((float) point.field_1350);
            }
            // The new quad keeps the source quad's other properties, and each face keeps its layer
            // and emissive flag.
            faces.add(new OpenableMesh.Face(new class_777(data, quad.method_3359(), quad.method_3358(),
                quad.method_35788(), quad.method_24874()), face.layer(), face.emissive()));
        }
        return faces;
    }
}
