/*
 * Animates a vertical column of matching blocks by sliding its closed faces upward, clipped to the
 * owning block's unit cell. Capture scans up and down from the owner for blocks that are the same
 * block with an equal class_2741.field_12529 value. It checks that each block's connection label
 * fits its place in the column and builds parts from each block's closed faces. Build rejects the
 * mesh unless the column, fully slid, matches the owner's open model. Watching and context checks
 * let callers notice when the column changes.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_777;

final class OpenableRetractingMesh {
    /**
     * Limits both the scan in each direction and the total height of the column.
     */
    static final int MAX_COLUMN = 64;
    private record Part(List<OpenableMesh.Face> faces, int y) {}
    private final List<Part> column; private final List<OpenableMesh.Face> closed, open;
    private final class_2680 tintState; private final int distance;
    private final List<class_2680> structuralStates; private final int ownIndex;
    private OpenableRetractingMesh(List<Part> column, List<OpenableMesh.Face> closed, List<OpenableMesh.Face> open, int distance, class_2680 tintState, List<class_2680> states, int own) {
        this.column = List.copyOf(column); this.closed = List.copyOf(closed); this.open = List.copyOf(open);
        this.distance = distance; this.tintState = tintState;
        structuralStates = states.stream().map(state -> state.method_11657(class_2741.field_12537, false)).toList();
        ownIndex = own;
    }
    static OpenableRetractingMesh capture(class_638 world, class_2338 pos, class_2680 state) {
        // Each scan stops at 64, and a column taller than 64 is rejected; for example, 40 below
        // plus 30 above plus 1 gives 71.
        int below = 0, above = 0;
        while (below < MAX_COLUMN && same(world, pos.method_10087(below + 1), state)) below++;
        while (above < MAX_COLUMN && same(world, pos.method_10086(above + 1), state)) above++;
        if (below + above + 1 > MAX_COLUMN) return null;
        ArrayList<class_2680> states = new ArrayList<>();
        // Index y+below counts from the bottom, so the bottom block must be labelled "above" and
        // the top one "under".
        for (int y = -below; y <= above; y++) {
            class_2680 current = world.method_8320(pos.method_10086(y));
            if (!same(world, pos.method_10086(y), state)
                    || !OpenableStates.portcullisConnection(current).equals(connection(y + below, below + above + 1)))
                return null;
            states.add(current);
        }
        return build(world, pos, states, below);
    }
    private static boolean same(class_638 world, class_2338 pos, class_2680 state) {
        if (!world.method_2935().method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4)) return false;
        class_2680 other = world.method_8320(pos);
        return other.method_27852(state.method_26204()) && other.method_28498(class_2741.field_12529)
                && other.method_11654(class_2741.field_12529) == state.method_11654(class_2741.field_12529);
    }

    /**
     * Height 1 gives "none"; height 3 gives "above", "both" and "under" from bottom to top.
     */
    static String connection(int index, int height) {
        if (height < 1 || height > MAX_COLUMN || index < 0 || index >= height) throw new IllegalArgumentException("Invalid portcullis column");
        return height == 1 ? "none" : index == 0 ? "above" : index == height - 1 ? "under" : "both";
    }

    /**
     * Builds a column of height 1 or 3 made only from the state's own connection value, with the
     * owner at the matching index, so the models can be tested without neighbouring blocks.
     */
    static boolean verifyModels(class_638 world, class_2338 pos, class_2680 state) {
        String connection = OpenableStates.portcullisConnection(state);
        int height = connection.equals("none") ? 1 : 3;
        int own = switch (connection) { case "none", "above" -> 0; case "both" -> 1; case "under" -> 2; default -> throw new IllegalArgumentException("Unknown portcullis connection"); };
        ArrayList<class_2680> states = new ArrayList<>();
        for (int y = 0; y < height; y++) states.add(OpenableStates.withPortcullisConnection(state, connection(y, height)));
        return build(world, pos, states, own) != null;
    }

    private static OpenableRetractingMesh build(class_638 world, class_2338 pos, List<class_2680> states, int own) {
        ArrayList<Part> parts = new ArrayList<>();
        int count = 0;
        for (int y = 0; y < states.size(); y++) {
            // Each part is read closed at its offset from the owner; an empty part, or more than
            // 4096 faces in total, aborts the build.
            List<OpenableMesh.Face> faces = OpenableMesh.read(world, pos.method_10086(y - own), states.get(y).method_11657(class_2741.field_12537, false));
            if (faces.isEmpty() || (count += faces.size()) > 4096) return null;
            parts.add(new Part(List.copyOf(faces), y - own));
        }
        List<OpenableMesh.Face> closed = parts.get(own).faces;
        // The closed faces come from the owner's own part, while the open faces are read at the
        // owner with class_2741.field_12537 set to true.
        List<OpenableMesh.Face> open = OpenableMesh.read(world, pos, states.get(own).method_11657(class_2741.field_12537, true));
        // The distance is height-1, so at full progress every part is offset by that many blocks.
        OpenableRetractingMesh mesh = new OpenableRetractingMesh(parts, closed, open, Math.max(0, states.size() - 1), states.get(own).method_11657(class_2741.field_12537, false), states, own);
        // The column at progress 1 must match the open model, or the slide could not end on the
        // open pose.
        if (!OpenablePoseGeometry.equivalent(mesh.at(1).stream().map(OpenablePoseMesh::geometry).toList(), open.stream().map(OpenablePoseMesh::geometry).toList())) return null;
        return mesh;
    }
    /**
     * Covers the owner's x and z, from one block below the column to one block above it; with own
     * index 1, 3 states and owner y 10, that is y 8 to 12.
     */
    boolean watches(class_2338 owner, class_2338 changed) {
        return owner.method_10263() == changed.method_10263() && owner.method_10260() == changed.method_10260()
                && changed.method_10264() >= owner.method_10264() - ownIndex - 1
                && changed.method_10264() <= owner.method_10264() - ownIndex + structuralStates.size();
    }
    boolean contextMatches(class_638 world, class_2338 pos) {
        for (int i = 0; i < structuralStates.size(); i++) if (!OpenableStates.sameStructure(structuralStates.get(i), world.method_8320(pos.method_10086(i - ownIndex)))) return false;
        // A matching block just past either end would mean the column has grown, so the captured
        // mesh no longer fits.
        return !same(world, pos.method_10087(ownIndex + 1), tintState) && !same(world, pos.method_10086(structuralStates.size() - ownIndex), tintState);
    }
    private List<OpenableMesh.Face> at(float progress) {
        ArrayList<OpenableMesh.Face> result = new ArrayList<>();
        // Each face is clipped with the part's offset plus distance times progress and the range 0
        // to 1, and every clipped piece becomes a new quad that keeps the original's other
        // attributes.
        for (Part part : column) for (OpenableMesh.Face face : part.faces) for (int[] data : OpenableVerticalClip.clip(
                face.quad().method_3357(), part.y + (double) distance * progress, 0, 1)) {
            class_777 original = face.quad();
            result.add(new OpenableMesh.Face(new class_777(data, original.method_3359(), original.method_3358(),
                    original.method_35788(), original.method_24874()), face.layer(), face.emissive()));
        }
        return result;
    }
    void render(float progress, class_638 world, class_2338 pos, class_4587 matrices, class_4597 consumers) {
        // The ends use the captured closed and open faces and skip clipping.
        List<OpenableMesh.Face> faces = progress <= 1.0e-5f ? closed : progress >= 0.99999f ? open : at(progress);
        OpenableMesh.renderFaces(faces, world, pos, tintState, matrices, consumers);
    }
}
