/*
 * Turns the CAPE batches of an OutfitMesh into a welded cloth graph, and each frame into a
 * corrected copy of its deformed geometry. Source triangles that share an exact edge form
 * components. Each component is tessellated on a barycentric grid whose samples weld into shared
 * nodes by position and edge keys. The component with the largest source height range becomes the
 * carrier, and the nodes of every other component are bound to their closest carrier
 * micro-triangle. prepare deforms each node once, moves attachments with the carrier, tries
 * profile-specific carrier transforms that clear the leg envelope and shape limits, audits what
 * remains, and transports normals by area-weighted triangle rotations into a reusable Prepared.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Source-weld cloth graph, adaptive material surface, attachment graph, and reusable frame state. */
final class OutfitClothTopology {
    /**
     * Subdivision count for source triangles whose longest edge or double area reaches the large
     * thresholds; a component uses the largest count of any of its triangles.
     */
    private static final int MAXIMUM_SUBDIVISIONS = 4;
    /**
     * Edge and area thresholds are stored squared, so subdivisions compares them with squared
     * lengths and takes no square roots. A longest edge of at least 1.5 or a double area of at
     * least 1 (area 0.5) picks two subdivisions; an edge of at least 4 or a double area of at
     * least 4 picks the maximum.
     */
    private static final float MEDIUM_EDGE_LENGTH_SQUARED = 1.5F * 1.5F;
    private static final float LARGE_EDGE_LENGTH_SQUARED = 4.0F * 4.0F;
    private static final float MEDIUM_DOUBLE_AREA_SQUARED = 1.0F;
    private static final float LARGE_DOUBLE_AREA_SQUARED = 4.0F * 4.0F;
    /**
     * Largest distance, 2 × 8 = 16 units, that any node may end up from its analytic position
     * before residualTranslationsWithinLimit rejects the frame or candidate.
     */
    private static final float MAXIMUM_COLLISION_TRANSLATION = 2.0F * 8.0F;
    // Rest-orientation signed-area floor: reject overlapped or reversed micro-triangles.
    private static final double MINIMUM_ORIENTED_AREA_RATIO = 0.001D;
    /**
     * Subtracted from the ratio floor, so a micro-triangle still passes while its current normal,
     * projected on the rest normal, keeps at least 0.0009 of the rest double area squared.
     */
    private static final double ORIENTED_AREA_TOLERANCE = 1.0e-4D;
    // Material stretch tolerance for the trace of the inverse rest metric applied to the current metric.
    private static final double MAXIMUM_STRETCH_FROBENIUS_SQUARED = 64.0D;
    /**
     * Added to the 64 limit, so a stretch up to 64.001 still passes. An unchanged triangle scores
     * 2 and a uniform in-plane scale s scores 2s², which puts the limit near s ≈ 5.66.
     */
    private static final double STRETCH_TOLERANCE = 1.0e-3D;
    /**
     * Clearance from the leg envelope that the intersection, containment and authored-side checks
     * all require.
     */
    private static final float RESIDUAL_COLLISION_MARGIN = 0.3F;
    /**
     * The authored-side check skips source triangles that lie entirely beyond ±0.35 in source z.
     */
    private static final float AUTHORED_SIDE_SOURCE_LIMIT = 0.35F;
    /**
     * Slack on the authored-side z comparison, so a corner sitting within 0.0002 of the required
     * clearance is not counted.
     */
    private static final float AUTHORED_SIDE_TOLERANCE = 2.0e-4F;
    /**
     * Added to the 16-unit translation limit before squaring.
     */
    private static final float COLLISION_TRANSLATION_TOLERANCE = 1.0e-4F;
    /**
     * Floor below which squared lengths, double areas and rotation denominators count as
     * degenerate; the same value also guards some unsquared quantities.
     */
    private static final double MINIMUM_NORMAL_LENGTH_SQUARED = 1.0e-12D;
    /**
     * Two corner normals of a node share a normal group only when their dot product reaches this
     * value, which allows about 0.08 degrees between unit normals.
     */
    private static final double NORMAL_GROUP_MINIMUM_DOT = 0.999999D;
    /**
     * Kind codes stored in Prepared.residualAnchoredKind for diagnostics; NONE means no candidate
     * transform was accepted this frame.
     */
    private static final int ANCHORED_TRANSFORM_NONE = 0;
    private static final int ANCHORED_TRANSFORM_PROFILE_SMOOTHSTEP = 1;
    private static final int ANCHORED_TRANSFORM_HEIGHT_RAMP = 2;
    private static final int ANCHORED_TRANSFORM_ROTATION_X = 3;
    private static final int ANCHORED_TRANSFORM_AFFINE_X = 4;
    /**
     * Number of pin and full fractions that anchoredHeightRampPin and anchoredHeightRampFull
     * define, as variants 0 to 3.
     */
    private static final int ANCHORED_HEIGHT_RAMP_COUNT = 4;
    /**
     * Largest lateral offset tried in the ramp searches; amplitudes 1 to 16 are tried with both
     * signs.
     */
    private static final int ANCHORED_MAXIMUM_AMPLITUDE = 64 / 4;
    /**
     * Rotation candidates run from 5 to 60 degrees in 5-degree steps, twelve candidates in all.
     */
    private static final int ANCHORED_MAXIMUM_ROTATION_DEGREES = 60;
    private static final int ANCHORED_ROTATION_STEP_DEGREES = 5;
    /**
     * Depth added along the node's side and scaled by the ramp weight, so a fully ramped front
     * node moves +0.10 in z and a back node moves −0.10.
     */
    private static final double ANCHORED_OUTWARD_DEPTH = 0.10D;
    /**
     * Fraction of the way each attachment node moves toward its rigidly fitted position: the new
     * position is 0.328 × current + 0.672 × fitted.
     */
    private static final double MAGE_ATTACHMENT_RIGID_BLEND = 0.672D;
    /**
     * When the summed rotation scores have a smaller magnitude than this, the fit angle is taken
     * as zero instead of calling atan2 on near-zero input.
     */
    private static final double MAGE_ATTACHMENT_RIGID_FIT_MINIMUM_SCALE = 1.0e-12D;

    /**
     * Welded sample points of every component, in creation order. A node's index equals its
     * position in this list and indexes every per-node array in Prepared.
     */
    private final List<Node> nodes;
    /**
     * One corner per grid sample per source triangle. Corners of different source triangles may
     * share a node, but each keeps its own u, v and normal.
     */
    private final List<Corner> corners;
    private final List<Component> components;
    private final List<Batch> batches;
    /**
     * Corners of one node grouped by nearly equal source normals. Normals are transported per
     * group and then written to every corner in that group.
     */
    private final List<NormalGroup> normalGroups;
    /**
     * Maps each corner index to the index of its normal group.
     */
    private final int[] normalGroupByCorner;
    /**
     * Component with the largest vertical extent; it is null only when the mesh had no CAPE
     * triangles.
     */
    private final Component carrier;
    /**
     * Count of flattened source triangles before tessellation.
     */
    private final int sourceTriangleCount;
    /**
     * Source Y range of the carrier nodes, used to turn height-ramp fractions into heights; both
     * values are 0 when there is no carrier.
     */
    private final float carrierSourceMinimumY;
    private final float carrierSourceMaximumY;
    /**
     * Source Y at the tenth-percentile position of the carrier's sorted node heights. The SHAMAN
     * and CLANDESTINE rotation pivot averages only the nodes at or below it.
     */
    private final float carrierUpperDecileThresholdY;

    /**
     * Freezes the built lists, derives normal groups from the corners, and measures the carrier's
     * source heights once, so the per-frame repair never rescans them.
     */
    private OutfitClothTopology(List<Node> nodes, List<Corner> corners,
                                List<Component> components, List<Batch> batches,
                                Component carrier, int sourceTriangleCount) {
        this.nodes = List.copyOf(nodes);
        this.corners = List.copyOf(corners);
        this.components = List.copyOf(components);
        this.batches = List.copyOf(batches);
        // Normal groups need the final corner list, so they are built after the copies.
        NormalGroupBuild normalGroupBuild = buildNormalGroups(this.nodes.size(), this.corners);
        this.normalGroups = normalGroupBuild.groups();
        this.normalGroupByCorner = normalGroupBuild.groupByCorner();
        this.carrier = carrier;
        this.sourceTriangleCount = sourceTriangleCount;
        // These zero defaults stand when there is no carrier or the carrier has no nodes.
        float minimumY = 0.0F;
        float maximumY = 0.0F;
        float upperDecileThreshold = 0.0F;
        if (carrier != null && carrier.nodeIndices.length != 0) {
            float[] heights = new float[carrier.nodeIndices.length];
            minimumY = Float.POSITIVE_INFINITY;
            maximumY = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < carrier.nodeIndices.length; i++) {
                float y = this.nodes.get(carrier.nodeIndices[i]).sourceY();
                heights[i] = y;
                minimumY = Math.min(minimumY, y);
                maximumY = Math.max(maximumY, y);
            }
            // Sorted ascending, index ceil(n × 0.10) − 1 picks the tenth-percentile height. With
            // 25 nodes, ceil(2.5) − 1 = 2 selects the third lowest; the max keeps the index
            // non-negative.
            Arrays.sort(heights);
            int thresholdIndex = Math.max(0,
                    (int) Math.ceil((double) heights.length * 0.10D) - 1);
            upperDecileThreshold = heights[thresholdIndex];
        }
        this.carrierSourceMinimumY = minimumY;
        this.carrierSourceMaximumY = maximumY;
        this.carrierUpperDecileThresholdY = upperDecileThreshold;
    }

    /**
     * Groups each corner with the other corners of the same node whose source normal is nearly
     * identical. Corners are visited in list order. Each joins the first existing group of its
     * node whose reference normal passes NORMAL_GROUP_MINIMUM_DOT, or founds a new group; the
     * reference comes from the group's first corner. Group indices follow creation order, and the
     * frozen normal is the normalized sum of the member normals.
     */
    private static NormalGroupBuild buildNormalGroups(int nodeCount, List<Corner> corners) {
        // Per-node group lists start null and are created on the first corner of that node, so
        // nodes without corners cost nothing.
        List<List<MutableNormalGroup>> groupsByNode = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            groupsByNode.add(null);
        }
        List<MutableNormalGroup> groups = new ArrayList<>();
        int[] groupByCorner = new int[corners.size()];
        // -1 marks an unassigned slot. Every corner in the list is assigned below, which relies on
        // each corner's index matching its list position.
        Arrays.fill(groupByCorner, -1);
        for (Corner corner : corners) {
            List<MutableNormalGroup> byNode = groupsByNode.get(corner.nodeIndex());
            if (byNode == null) {
                byNode = new ArrayList<>();
                groupsByNode.set(corner.nodeIndex(), byNode);
            }

            MutableNormalGroup selected = null;
            // Matching against the reference normal rather than a running average keeps a group
            // from drifting as corners are added.
            for (MutableNormalGroup candidate : byNode) {
                if (candidate.matches(corner)) {
                    selected = candidate;
                    break;
                }
            }
            if (selected == null) {
                selected = new MutableNormalGroup(groups.size(), corner.nodeIndex(), corner);
                groups.add(selected);
                byNode.add(selected);
            }
            // The founding corner is included here as well, so every group contains its own
            // reference corner.
            selected.include(corner);
            groupByCorner[corner.index()] = selected.index;
        }

        List<NormalGroup> frozen = new ArrayList<>(groups.size());
        for (MutableNormalGroup group : groups) {
            frozen.add(group.freeze());
        }
        return new NormalGroupBuild(List.copyOf(frozen), groupByCorner);
    }

    /**
     * Builds the topology from the mesh's CAPE batches in four steps. It flattens the triangles
     * with global indices, joins them into components by shared edges, tessellates each component
     * into welded nodes, corners and micro-triangles, then picks the carrier and binds every other
     * component's nodes to it. Micro-triangles are also regrouped into one Batch per source batch,
     * in source batch order.
     */
    static OutfitClothTopology build(OutfitMesh mesh) {
        Objects.requireNonNull(mesh, "mesh");
        List<OutfitMesh.Batch> sourceBatches = mesh.batches(OutfitCatalog.Part.CAPE);
        List<SourceTriangle> triangles = flatten(sourceBatches);
        // With no triangles the topology has no nodes and a null carrier, which prepare treats as
        // already finished.
        if (triangles.isEmpty()) {
            return new OutfitClothTopology(List.of(), List.of(), List.of(),
                    List.of(), null, 0);
        }

        DisjointSet sets = connectBySharedEdges(triangles);
        // LinkedHashMap keeps components in the order their first triangle appears, so component,
        // node and corner indices are stable for a given mesh.
        Map<Integer, MutableComponent> byRoot = new LinkedHashMap<>();
        for (SourceTriangle triangle : triangles) {
            int root = sets.find(triangle.index());
            byRoot.computeIfAbsent(root, ignored -> new MutableComponent()).include(triangle);
        }

        List<Node> nodes = new ArrayList<>();
        List<Corner> corners = new ArrayList<>();
        // One list per source batch; tessellation appends each micro-triangle to the list of the
        // batch its source triangle came from.
        List<MicroTriangle>[] sortedTriangles = new List[sourceBatches.size()];
        for (int i = 0; i < sortedTriangles.length; i++) {
            sortedTriangles[i] = new ArrayList<>();
        }
        List<Component> components = new ArrayList<>(byRoot.size());
        int componentIndex = 0;
        // finish appends to the shared node and corner lists, so each component's nodes form a
        // block of consecutive indices, and corner indices run across all components.
        for (MutableComponent mutable : byRoot.values()) {
            mutable.finish(componentIndex++, nodes, corners, sortedTriangles);
            components.add(mutable.freeze());
        }

        // The carrier is the component with the largest source Y range; equal ranges fall back to
        // the larger source triangle count. components is never empty at this point, so the result
        // here is never null.
        Component carrier = components.stream()
                .max((left, right) -> {
                    int byHeight = Float.compare(left.verticalExtent(), right.verticalExtent());
                    return byHeight != 0 ? byHeight
                            : Integer.compare(left.sourceTriangleCount(),
                            right.sourceTriangleCount());
                })
                .orElse(null);
        // Binding needs every component finished, because it reads the carrier's micro-triangles
        // and the node normals that finish averages.
        bindAttachments(nodes, components, carrier);

        // Batch i pairs source batch i with the micro-triangles tessellated from it, in component
        // order.
        List<Batch> sortedBatches = new ArrayList<>(sourceBatches.size());
        for (int i = 0; i < sourceBatches.size(); i++) {
            sortedBatches.add(new Batch(sourceBatches.get(i), sortedTriangles[i]));
        }
        return new OutfitClothTopology(nodes, corners, components, sortedBatches,
                carrier, triangles.size());
    }

    /**
     * Flattens the batches into one list. Each SourceTriangle gets a global index equal to its
     * list position, plus its batch index and in-batch index, so tessellation can route
     * micro-triangles back to the right batch.
     */
    private static List<SourceTriangle> flatten(List<OutfitMesh.Batch> sourceBatches) {
        List<SourceTriangle> triangles = new ArrayList<>();
        for (int batchIndex = 0; batchIndex < sourceBatches.size(); batchIndex++) {
            List<OutfitMesh.Triangle> source = sourceBatches.get(batchIndex).triangles();
            for (int triangleIndex = 0; triangleIndex < source.size(); triangleIndex++) {
                triangles.add(new SourceTriangle(triangles.size(), batchIndex, triangleIndex,
                        sourceBatches.get(batchIndex), source.get(triangleIndex)));
            }
        }
        return triangles;
    }

    /**
     * Joins triangles that share an edge. Edges are keyed by their two exact vertex positions in
     * canonical order, so an edge walked A→B by one triangle and B→A by another still matches.
     * Triangles that only touch at a vertex, or whose shared vertices differ in any float bit,
     * stay in separate components.
     */
    private static DisjointSet connectBySharedEdges(List<SourceTriangle> triangles) {
        DisjointSet sets = new DisjointSet(triangles.size());
        Map<EdgeKey, Integer> firstTriangleByEdge = new HashMap<>();
        for (SourceTriangle triangle : triangles) {
            PositionKey first = PositionKey.of(triangle.triangle().first());
            PositionKey second = PositionKey.of(triangle.triangle().second());
            PositionKey third = PositionKey.of(triangle.triangle().third());
            connect(sets, firstTriangleByEdge, new EdgeKey(first, second), triangle.index());
            connect(sets, firstTriangleByEdge, new EdgeKey(second, third), triangle.index());
            connect(sets, firstTriangleByEdge, new EdgeKey(third, first), triangle.index());
        }
        return sets;
    }

    private static void connect(DisjointSet sets, Map<EdgeKey, Integer> firstTriangleByEdge,
                                EdgeKey edge, int triangleIndex) {
        // The first triangle to use an edge is recorded, and any later triangle on the same edge
        // is unioned with it, so three triangles on one edge all end up in one set.
        Integer existing = firstTriangleByEdge.putIfAbsent(edge, triangleIndex);
        if (existing != null) {
            sets.union(existing, triangleIndex);
        }
    }

    /**
     * Binds each node of every non-carrier component to the carrier; carrier nodes keep a null
     * binding. The search uses source positions, so a binding is fixed for the topology's lifetime
     * and reused by each prepare.
     */
    private static void bindAttachments(List<Node> nodes, List<Component> components,
                                        Component carrier) {
        if (carrier == null || carrier.microTriangles().isEmpty()) {
            return;
        }
        for (Component component : components) {
            if (component == carrier) {
                continue;
            }
            for (int nodeIndex : component.nodeIndices()) {
                Node node = nodes.get(nodeIndex);
                node.binding = closestCarrierBinding(node, nodes, carrier.microTriangles());
            }
        }
    }

    /**
     * Finds the closest point on any carrier micro-triangle to the node's source position, and
     * returns that triangle's three nodes with the barycentric weights of the point. The first
     * pass accepts only triangles on the node's own side, so a front attachment binds to the front
     * of the carrier. The second pass runs only if the first found nothing and accepts any side.
     * The result is null only when there are no carrier triangles.
     */
    private static Binding closestCarrierBinding(Node node, List<Node> nodes,
                                                 List<MicroTriangle> carrierTriangles) {
        // Uses the node's averaged normal, which MutableComponent.finish has already completed.
        int preferredSide = stableSide(node.sourceZ(), node.normalZ());
        ClosestPoint closest = new ClosestPoint();
        for (int pass = 0; pass < 2 && closest.triangle == null; pass++) {
            boolean requireSideMatch = pass == 0;
            for (MicroTriangle triangle : carrierTriangles) {
                if (requireSideMatch && triangle.side() != preferredSide) {
                    continue;
                }
                Node first = nodes.get(triangle.first().nodeIndex());
                Node second = nodes.get(triangle.second().nodeIndex());
                Node third = nodes.get(triangle.third().nodeIndex());
                closest.consider(node, triangle, first, second, third);
            }
        }
        return closest.triangle == null ? null
                : new Binding(closest.triangle.first().nodeIndex(),
                closest.triangle.second().nodeIndex(),
                closest.triangle.third().nodeIndex(),
                closest.firstWeight, closest.secondWeight, closest.thirdWeight);
    }

    int nodeCount() {
        return nodes.size();
    }

    int cornerCount() {
        return corners.size();
    }

    int sourceTriangleCount() {
        return sourceTriangleCount;
    }

    /**
     * Counts micro-triangles across all batches. Each micro-triangle is added to exactly one
     * batch, so this equals the tessellated total.
     */
    int emittedTriangleCount() {
        int count = 0;
        for (Batch batch : batches) {
            count += batch.triangles().size();
        }
        return count;
    }

    /**
     * Unmodifiable list of components, in the order their first source triangle appeared.
     */
    List<Component> components() {
        return components;
    }

    List<Batch> batches() {
        return batches;
    }

    Component carrier() {
        return carrier;
    }

    Node node(int index) {
        return nodes.get(index);
    }

    Corner corner(int index) {
        return corners.get(index);
    }

    /**
     * Resolves one frame into prepared, and the order of steps matters. Every node is deformed
     * first and the carrier takes those analytic positions. Attachments follow the carrier, the
     * carrier is repaired against the leg envelope, and attachments are resampled from the
     * repaired carrier. The result is then audited and measured, and only after that are normals
     * transported from the final surface. Corner accessors on prepared throw until the prepared
     * flag is set at the end.
     */
    void prepare(OutfitClothDeformer.Prepared deformation, Prepared prepared) {
        Objects.requireNonNull(prepared, "output");
        // bind resizes the reusable arrays to this topology and clears the counters and the
        // prepared flag.
        prepared.bind(this);
        // The carrier is null only for a mesh without CAPE triangles, in which case there are no
        // nodes to deform.
        if (carrier == null) {
            prepared.prepared = true;
            return;
        }

        // Deform each welded source node exactly once and retain its analytical position. Every
        // micro-corner of a node shares that node's direction and therefore its position.
        for (Node node : nodes) {
            int index = node.index();
            // The side computed from source depth and averaged normal is the fallback when the
            // deformer reports direction 0.
            int side = stableSide(node.sourceZ(), node.normalZ());
            int direction = projectionDirection(deformation,
                    node.sourceZ(), node.normalZ(), side);
            // Stored so that writeTransportedNormal can deform the normal with the same direction
            // as the position.
            prepared.nodeDirections[index] = direction;
            OutfitClothDeformer.deformMotionOnly(deformation, node.sourceX(), node.sourceY(),
                    node.sourceZ(), node.normalX(), node.normalY(), node.normalZ(), direction,
                    prepared.analyticPositions[index]);
        }
        // Carrier nodes start from their analytic positions; basePositions keeps that state while
        // positions may later be moved by the repair.
        for (int nodeIndex : carrier.nodeIndices) {
            prepared.basePositions[nodeIndex].copyFrom(prepared.analyticPositions[nodeIndex]);
            prepared.positions[nodeIndex].copyFrom(prepared.analyticPositions[nodeIndex]);
        }

        // Places the attachment nodes against the unrepaired carrier, before any repair candidate
        // moves it.
        updateAttachments(prepared);
        repairResidualLateral(deformation, prepared);
        // Attachments are resampled from the final resolved carrier surface.
        updateResolvedAttachments(prepared);

        // Counts every remaining violation into projectionConflictCount; any non-zero count also
        // passes a fixed 17.0 to recordTopologyProjection.
        auditUnresolvedIntersections(deformation, prepared);
        if (prepared.projectionConflictCount > 0) {
            OutfitClothDeformer.recordTopologyProjection(deformation, 17.0F);
        }

        // Record each node's distance from its analytical position.
        for (Node node : nodes) {
            int index = node.index();
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[index];
            OutfitClothDeformer.VertexOutput position = prepared.positions[index];
            // This is the full 3D length of the node's correction. It is zero for carrier nodes
            // that no accepted candidate moved, and non-zero for attachments whose carrier moved.
            double deltaX = position.x() - analytical.x();
            double deltaY = position.y() - analytical.y();
            double deltaZ = position.z() - analytical.z();
            OutfitClothDeformer.recordTopologyProjection(deformation,
                    (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ));
        }

        // Lighting uses the finished triangle surface after attachments and residual repair.
        transportResolvedNormals(deformation, prepared);
        prepared.prepared = true;
    }

    /**
     * Clears the per-group quaternion sums, adds each micro-triangle's rotation from analytic to
     * final positions into the groups of its three corners, then writes one normal per group. Only
     * the first groupCount slots are cleared, because the arrays may be larger after an earlier,
     * bigger topology.
     */
    void transportResolvedNormals(OutfitClothDeformer.Prepared deformation, Prepared prepared) {
        int groupCount = normalGroups.size();
        Arrays.fill(prepared.normalQuaternionX, 0, groupCount, 0.0D);
        Arrays.fill(prepared.normalQuaternionY, 0, groupCount, 0.0D);
        Arrays.fill(prepared.normalQuaternionZ, 0, groupCount, 0.0D);
        Arrays.fill(prepared.normalQuaternionW, 0, groupCount, 0.0D);
        Arrays.fill(prepared.normalQuaternionWeight, 0, groupCount, 0.0D);

        // Accumulate each micro-triangle's polar rotation (analytic to final) into the normal
        // groups of its three corners, then rotate each group's motion normal by the average.
        for (int component = 0; component < components.size(); component++) {
            List<MicroTriangle> triangles = components.get(component).microTriangles();
            for (int index = 0; index < triangles.size(); index++) {
                MicroTriangle triangle = triangles.get(index);
                // Degenerate or non-finite triangles return false and add nothing, so a group can
                // end with zero weight and fall back to the identity rotation.
                if (calculateTrianglePolarRotation(triangle, prepared, prepared.normalRotationScratch)) {
                    accumulateNormalRotation(normalGroupByCorner[triangle.first().index()],
                            prepared.normalRotationScratch, prepared);
                    accumulateNormalRotation(normalGroupByCorner[triangle.second().index()],
                            prepared.normalRotationScratch, prepared);
                    accumulateNormalRotation(normalGroupByCorner[triangle.third().index()],
                            prepared.normalRotationScratch, prepared);
                }
            }
        }
        for (int group = 0; group < groupCount; group++) {
            writeTransportedNormal(normalGroups.get(group), deformation, prepared);
        }
    }

    /**
     * Computes the rotation part of the map from a triangle's analytic shape to its final shape.
     * Each shape gets an orthonormal frame: T1 along AB, T2 the unit normal, and T3 = T2 × T1 in
     * the plane toward C. In these frames the in-plane map is upper triangular, [[a, b], [0, c]],
     * and its polar rotation angle is atan2(−b, a + c). R then maps the analytic frame onto the
     * final frame turned by that angle, and its quaternion is weighted by the analytic double
     * area.
     */
    private static boolean calculateTrianglePolarRotation(MicroTriangle triangle,
                                                          Prepared prepared,
                                                          TriangleRotation output) {
        OutfitClothDeformer.VertexOutput analyticA = prepared.analyticPositions[triangle.first().nodeIndex()];
        OutfitClothDeformer.VertexOutput analyticB = prepared.analyticPositions[triangle.second().nodeIndex()];
        OutfitClothDeformer.VertexOutput analyticC = prepared.analyticPositions[triangle.third().nodeIndex()];
        OutfitClothDeformer.VertexOutput finalA = prepared.positions[triangle.first().nodeIndex()];
        OutfitClothDeformer.VertexOutput finalB = prepared.positions[triangle.second().nodeIndex()];
        OutfitClothDeformer.VertexOutput finalC = prepared.positions[triangle.third().nodeIndex()];

        double analyticAbX = analyticB.x() - analyticA.x();
        double analyticAbY = analyticB.y() - analyticA.y();
        double analyticAbZ = analyticB.z() - analyticA.z();
        double analyticAcX = analyticC.x() - analyticA.x();
        double analyticAcY = analyticC.y() - analyticA.y();
        double analyticAcZ = analyticC.z() - analyticA.z();
        double finalAbX = finalB.x() - finalA.x();
        double finalAbY = finalB.y() - finalA.y();
        double finalAbZ = finalB.z() - finalA.z();
        double finalAcX = finalC.x() - finalA.x();
        double finalAcY = finalC.y() - finalA.y();
        double finalAcZ = finalC.z() - finalA.z();

        double analyticNormalX = analyticAbY * analyticAcZ - analyticAbZ * analyticAcY;
        double analyticNormalY = analyticAbZ * analyticAcX - analyticAbX * analyticAcZ;
        double analyticNormalZ = analyticAbX * analyticAcY - analyticAbY * analyticAcX;
        double finalNormalX = finalAbY * finalAcZ - finalAbZ * finalAcY;
        double finalNormalY = finalAbZ * finalAcX - finalAbX * finalAcZ;
        double finalNormalZ = finalAbX * finalAcY - finalAbY * finalAcX;

        double analyticAbLengthSquared = dot(analyticAbX, analyticAbY, analyticAbZ,
                analyticAbX, analyticAbY, analyticAbZ);
        double finalAbLengthSquared = dot(finalAbX, finalAbY, finalAbZ, finalAbX, finalAbY, finalAbZ);
        double analyticNormalLengthSquared = dot(analyticNormalX, analyticNormalY, analyticNormalZ,
                analyticNormalX, analyticNormalY, analyticNormalZ);
        double finalNormalLengthSquared = dot(finalNormalX, finalNormalY, finalNormalZ,
                finalNormalX, finalNormalY, finalNormalZ);
        // Edges or areas at or below the floor, or non-finite values, leave the frames undefined,
        // so the triangle contributes nothing.
        if (!Double.isFinite(analyticAbLengthSquared) || !Double.isFinite(finalAbLengthSquared)
                || !Double.isFinite(analyticNormalLengthSquared)
                || !Double.isFinite(finalNormalLengthSquared)
                || analyticAbLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED
                || finalAbLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED
                || analyticNormalLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED
                || finalNormalLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            return false;
        }

        double analyticAbLength = Math.sqrt(analyticAbLengthSquared);
        double finalAbLength = Math.sqrt(finalAbLengthSquared);
        double analyticDoubleArea = Math.sqrt(analyticNormalLengthSquared);
        double finalDoubleArea = Math.sqrt(finalNormalLengthSquared);
        double analyticT1X = analyticAbX / analyticAbLength;
        double analyticT1Y = analyticAbY / analyticAbLength;
        double analyticT1Z = analyticAbZ / analyticAbLength;
        double analyticT2X = analyticNormalX / analyticDoubleArea;
        double analyticT2Y = analyticNormalY / analyticDoubleArea;
        double analyticT2Z = analyticNormalZ / analyticDoubleArea;
        // T3 lies in the triangle's plane, perpendicular to AB and on C's side.
        double analyticT3X = analyticT2Y * analyticT1Z - analyticT2Z * analyticT1Y;
        double analyticT3Y = analyticT2Z * analyticT1X - analyticT2X * analyticT1Z;
        double analyticT3Z = analyticT2X * analyticT1Y - analyticT2Y * analyticT1X;
        double finalT1X = finalAbX / finalAbLength;
        double finalT1Y = finalAbY / finalAbLength;
        double finalT1Z = finalAbZ / finalAbLength;
        double finalT2X = finalNormalX / finalDoubleArea;
        double finalT2Y = finalNormalY / finalDoubleArea;
        double finalT2Z = finalNormalZ / finalDoubleArea;
        double finalT3X = finalT2Y * finalT1Z - finalT2Z * finalT1Y;
        double finalT3Y = finalT2Z * finalT1X - finalT2X * finalT1Z;
        double finalT3Z = finalT2X * finalT1Y - finalT2Y * finalT1X;

        // AC expressed in (T1, T3) coordinates; AB is (|AB|, 0) by construction.
        double analyticAc1 = dot(analyticAcX, analyticAcY, analyticAcZ, analyticT1X, analyticT1Y, analyticT1Z);
        double analyticAc3 = dot(analyticAcX, analyticAcY, analyticAcZ, analyticT3X, analyticT3Y, analyticT3Z);
        double finalAc1 = dot(finalAcX, finalAcY, finalAcZ, finalT1X, finalT1Y, finalT1Z);
        double finalAc3 = dot(finalAcX, finalAcY, finalAcZ, finalT3X, finalT3Y, finalT3Z);
        // Because T3 points to C's side, AC's T3 coordinate is positive for any non-degenerate
        // triangle. This test rejects slivers and non-finite input before the divisions that
        // follow.
        if (!Double.isFinite(analyticAc3) || !Double.isFinite(finalAc3)
                || analyticAc3 <= MINIMUM_NORMAL_LENGTH_SQUARED
                || finalAc3 <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            return false;
        }

        // Solving F·(|AB|, 0) = (|AB'|, 0) and F·(ac1, ac3) = (ac1', ac3') gives a = |AB'|/|AB|, b
        // = (ac1' − a·ac1)/ac3 and c = ac3'/ac3. Example: the unit right triangle sheared so that
        // AC goes from (0, 1) to (1, 1) gives a = 1, b = 1, c = 1, so the angle is atan2(−1, 2) ≈
        // −26.6°.
        double polarA = finalAbLength / analyticAbLength;
        double polarB = (finalAc1 - polarA * analyticAc1) / analyticAc3;
        double polarC = finalAc3 / analyticAc3;
        double rotationTrace = polarA + polarC;
        double rotationSkew = -polarB;
        double rotationLength = Math.hypot(rotationTrace, rotationSkew);
        if (!Double.isFinite(rotationLength) || rotationLength <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            return false;
        }

        // Turning the final in-plane axes by the polar angle gives the frame that the analytic
        // frame maps to under the pure rotation, with stretch and shear removed.
        double cosine = rotationTrace / rotationLength;
        double sine = rotationSkew / rotationLength;
        double finalRotatedT1X = cosine * finalT1X + sine * finalT3X;
        double finalRotatedT1Y = cosine * finalT1Y + sine * finalT3Y;
        double finalRotatedT1Z = cosine * finalT1Z + sine * finalT3Z;
        double finalRotatedT3X = -sine * finalT1X + cosine * finalT3X;
        double finalRotatedT3Y = -sine * finalT1Y + cosine * finalT3Y;
        double finalRotatedT3Z = -sine * finalT1Z + cosine * finalT3Z;

        // R = [T1r T3r T2'] · [T1 T3 T2]ᵀ, written out entry by entry; it sends each analytic axis
        // to the matching turned final axis.
        double matrix00 = finalRotatedT1X * analyticT1X
                + finalRotatedT3X * analyticT3X
                + finalT2X * analyticT2X;
        double matrix01 = finalRotatedT1X * analyticT1Y
                + finalRotatedT3X * analyticT3Y
                + finalT2X * analyticT2Y;
        double matrix02 = finalRotatedT1X * analyticT1Z
                + finalRotatedT3X * analyticT3Z
                + finalT2X * analyticT2Z;
        double matrix10 = finalRotatedT1Y * analyticT1X
                + finalRotatedT3Y * analyticT3X
                + finalT2Y * analyticT2X;
        double matrix11 = finalRotatedT1Y * analyticT1Y
                + finalRotatedT3Y * analyticT3Y
                + finalT2Y * analyticT2Y;
        double matrix12 = finalRotatedT1Y * analyticT1Z
                + finalRotatedT3Y * analyticT3Z
                + finalT2Y * analyticT2Z;
        double matrix20 = finalRotatedT1Z * analyticT1X
                + finalRotatedT3Z * analyticT3X
                + finalT2Z * analyticT2X;
        double matrix21 = finalRotatedT1Z * analyticT1Y
                + finalRotatedT3Z * analyticT3Y
                + finalT2Z * analyticT2Y;
        double matrix22 = finalRotatedT1Z * analyticT1Z
                + finalRotatedT3Z * analyticT3Z
                + finalT2Z * analyticT2Z;

        // The rotation is weighted by the analytical double area of the triangle.
        return quaternionFromRotationMatrix(matrix00, matrix01, matrix02, matrix10, matrix11, matrix12,
                matrix20, matrix21, matrix22, analyticDoubleArea, output);
    }

    /**
     * Converts a rotation matrix to a unit quaternion. The branch is chosen by the trace or by the
     * largest diagonal entry so that the divisor scale stays large. The result is normalized and
     * flipped to a canonical sign with w ≥ 0 (ties broken by x, then y, then z), because q and −q
     * give the same rotation. It returns false and leaves output untouched on a tiny scale, a
     * non-finite or tiny length, or a weight that is non-finite or not positive. Example: the
     * identity has trace 3, so scale = 4 and q = (0, 0, 0, 1).
     */
    private static boolean quaternionFromRotationMatrix(double m00, double m01, double m02,
                                                        double m10, double m11, double m12,
                                                        double m20, double m21, double m22,
                                                        double weight, TriangleRotation output) {
        double qx;
        double qy;
        double qz;
        double qw;
        double trace = m00 + m11 + m22;
        if (trace > 0.0D) {
            double scale = Math.sqrt(Math.max(0.0D, trace + 1.0D)) * 2.0D;
            if (scale <= 1.0e-12D) {
                return false;
            }
            qw = 0.25D * scale;
            qx = (m21 - m12) / scale;
            qy = (m02 - m20) / scale;
            qz = (m10 - m01) / scale;
        } else if (m00 >= m11 && m00 >= m22) {
            double scale = Math.sqrt(Math.max(0.0D, 1.0D + m00 - m11 - m22)) * 2.0D;
            if (scale <= 1.0e-12D) {
                return false;
            }
            qw = (m21 - m12) / scale;
            qx = 0.25D * scale;
            qy = (m01 + m10) / scale;
            qz = (m02 + m20) / scale;
        } else if (m11 >= m22) {
            double scale = Math.sqrt(Math.max(0.0D, 1.0D + m11 - m00 - m22)) * 2.0D;
            if (scale <= 1.0e-12D) {
                return false;
            }
            qw = (m02 - m20) / scale;
            qx = (m01 + m10) / scale;
            qy = 0.25D * scale;
            qz = (m12 + m21) / scale;
        } else {
            double scale = Math.sqrt(Math.max(0.0D, 1.0D + m22 - m00 - m11)) * 2.0D;
            if (scale <= 1.0e-12D) {
                return false;
            }
            qw = (m10 - m01) / scale;
            qx = (m02 + m20) / scale;
            qy = (m12 + m21) / scale;
            qz = 0.25D * scale;
        }

        double lengthSquared = qx * qx + qy * qy + qz * qz + qw * qw;
        if (!Double.isFinite(lengthSquared) || !Double.isFinite(weight)
                || lengthSquared <= 1.0e-12D || weight <= 0.0D) {
            return false;
        }
        double inverseLength = 1.0D / Math.sqrt(lengthSquared);
        qx *= inverseLength;
        qy *= inverseLength;
        qz *= inverseLength;
        qw *= inverseLength;
        if (qw < 0.0D || (qw == 0.0D && (qx < 0.0D || (qx == 0.0D && (qy < 0.0D
                || (qy == 0.0D && qz < 0.0D)))))) {
            qx = -qx;
            qy = -qy;
            qz = -qz;
            qw = -qw;
        }
        output.x = qx;
        output.y = qy;
        output.z = qz;
        output.w = qw;
        output.weight = weight;
        return true;
    }

    /** Accumulates a weighted rotation after aligning it to the hemisphere of the running sum. */
    private static void accumulateNormalRotation(int groupIndex, TriangleRotation rotation,
                                                 Prepared prepared) {
        // The first contribution to an empty group is taken as is. Later ones are negated when
        // they point away from the running sum, so averaging q and −q does not cancel to zero.
        double signedInput = 1.0D;
        if (prepared.normalQuaternionWeight[groupIndex] > 0.0D) {
            double alignment = prepared.normalQuaternionX[groupIndex] * rotation.x
                    + prepared.normalQuaternionY[groupIndex] * rotation.y
                    + prepared.normalQuaternionZ[groupIndex] * rotation.z
                    + prepared.normalQuaternionW[groupIndex] * rotation.w;
            signedInput = alignment < 0.0D ? -1.0D : 1.0D;
        }
        double weightedSign = signedInput * rotation.weight;
        prepared.normalQuaternionX[groupIndex] += rotation.x * weightedSign;
        prepared.normalQuaternionY[groupIndex] += rotation.y * weightedSign;
        prepared.normalQuaternionZ[groupIndex] += rotation.z * weightedSign;
        prepared.normalQuaternionW[groupIndex] += rotation.w * weightedSign;
        // The weight total is summed unsigned. Here it only tells whether the group already holds
        // a contribution, since the final normal normalizes the summed quaternion.
        prepared.normalQuaternionWeight[groupIndex] += rotation.weight;
    }

    /**
     * Normalizes the group's summed quaternion, falling back to the identity when the sum is tiny
     * or non-finite. It deforms the group's source normal at its node, using the node's stored
     * direction, to get the motion normal. That normal is rotated by the quaternion, and the unit
     * result is written to every corner of the group.
     */
    private void writeTransportedNormal(NormalGroup group,
                                        OutfitClothDeformer.Prepared deformation,
                                        Prepared prepared) {
        int groupIndex = group.index();
        double quaternionX = prepared.normalQuaternionX[groupIndex];
        double quaternionY = prepared.normalQuaternionY[groupIndex];
        double quaternionZ = prepared.normalQuaternionZ[groupIndex];
        double quaternionW = prepared.normalQuaternionW[groupIndex];
        double quaternionLengthSquared = quaternionX * quaternionX + quaternionY * quaternionY
                + quaternionZ * quaternionZ + quaternionW * quaternionW;
        if (Double.isFinite(quaternionLengthSquared)
                && quaternionLengthSquared > MINIMUM_NORMAL_LENGTH_SQUARED) {
            double inverseQuaternionLength = 1.0D / Math.sqrt(quaternionLengthSquared);
            quaternionX *= inverseQuaternionLength;
            quaternionY *= inverseQuaternionLength;
            quaternionZ *= inverseQuaternionLength;
            quaternionW *= inverseQuaternionLength;
        } else {
            quaternionX = 0.0D;
            quaternionY = 0.0D;
            quaternionZ = 0.0D;
            quaternionW = 1.0D;
        }

        Node node = nodes.get(group.nodeIndex());
        // Only the normal written to normalScratch is read afterwards; the call passes the node's
        // source position and the group's averaged normal.
        OutfitClothDeformer.deformMotionOnly(deformation, node.sourceX(), node.sourceY(), node.sourceZ(),
                group.normalX(), group.normalY(), group.normalZ(),
                prepared.nodeDirections[group.nodeIndex()], prepared.normalScratch);
        double motionNormalX = prepared.normalScratch.normalX();
        double motionNormalY = prepared.normalScratch.normalY();
        double motionNormalZ = prepared.normalScratch.normalZ();

        // Rotate the motion normal by the averaged quaternion: n' = n + w t + q x t, t = 2(q x n).
        double crossX = 2.0D * (quaternionY * motionNormalZ - quaternionZ * motionNormalY);
        double crossY = 2.0D * (quaternionZ * motionNormalX - quaternionX * motionNormalZ);
        double crossZ = 2.0D * (quaternionX * motionNormalY - quaternionY * motionNormalX);
        // Example: q = (0, 0, √½, √½), a 90° turn about z, sends n = (1, 0, 0) through t = (0, √2,
        // 0), w·t = (0, 1, 0) and q × t = (−1, 0, 0) to (0, 1, 0).
        double normalX = motionNormalX + quaternionW * crossX + quaternionY * crossZ - quaternionZ * crossY;
        double normalY = motionNormalY + quaternionW * crossY + quaternionZ * crossX - quaternionX * crossZ;
        double normalZ = motionNormalZ + quaternionW * crossZ + quaternionX * crossY - quaternionY * crossX;
        double normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        // Fall back to the motion normal, then to the group's source normal.
        if (!Double.isFinite(normalLengthSquared) || normalLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            normalX = motionNormalX;
            normalY = motionNormalY;
            normalZ = motionNormalZ;
            normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        }
        if (!Double.isFinite(normalLengthSquared)
                || normalLengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            normalX = group.normalX();
            normalY = group.normalY();
            normalZ = group.normalZ();
            // The group normal is unit length from MutableNormalGroup.freeze, so its squared
            // length is taken as 1.
            normalLengthSquared = 1.0D;
        }

        double inverseLength = 1.0D / Math.sqrt(normalLengthSquared);
        float finalNormalX = (float) (normalX * inverseLength);
        float finalNormalY = (float) (normalY * inverseLength);
        float finalNormalZ = (float) (normalZ * inverseLength);
        for (int cornerIndex : group.cornerIndices()) {
            prepared.normalX[cornerIndex] = finalNormalX;
            prepared.normalY[cornerIndex] = finalNormalY;
            prepared.normalZ[cornerIndex] = finalNormalZ;
        }
    }

    /**
     * Recomputes every attachment node from the carrier's current positions, so the carrier must
     * already hold the positions for this step when this is called.
     */
    private void updateAttachments(Prepared prepared) {
        for (Component component : components) {
            if (component == carrier) {
                continue;
            }
            for (int nodeIndex : component.nodeIndices) {
                updateAttachmentNode(nodeIndex, prepared);
            }
        }
    }

    /**
     * Resamples attachments from the resolved carrier, then reapplies the rigid blend if
     * anchoredTransformComplete recorded an accepted MAGE affine candidate.
     */
    private void updateResolvedAttachments(Prepared prepared) {
        updateAttachments(prepared);
        if (prepared.residualRigidAttachmentFit) {
            regularizeMageAttachmentComponents(prepared);
        }
    }

    /**
     * For each non-carrier component, fits one rotation about the z axis that best turns the
     * component's analytic shape onto its current one, then moves each node 67.2% of the way to
     * that rigid fit. Offsets are taken from each shape's centroid, and the angle is atan2(Σ
     * cross, Σ dot) over the x and y offsets; z offsets carry over unrotated. Example: a node
     * offset (1, 0) in the analytic shape and (0, 1) now gives dot 0 and cross 1, an angle of 90°.
     */
    private void regularizeMageAttachmentComponents(Prepared prepared) {
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            Component component = components.get(componentIndex);
            if (component == carrier || component.nodeIndices.length == 0) {
                continue;
            }
            double analyticCenterX = 0.0D;
            double analyticCenterY = 0.0D;
            double analyticCenterZ = 0.0D;
            double finalCenterX = 0.0D;
            double finalCenterY = 0.0D;
            double finalCenterZ = 0.0D;
            for (int nodeIndex : component.nodeIndices) {
                OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
                OutfitClothDeformer.VertexOutput position = prepared.positions[nodeIndex];
                analyticCenterX += analytical.x();
                analyticCenterY += analytical.y();
                analyticCenterZ += analytical.z();
                finalCenterX += position.x();
                finalCenterY += position.y();
                finalCenterZ += position.z();
            }
            // Empty components were skipped above, so the divisor is at least 1.
            double inverseNodeCount = 1.0D / (double) component.nodeIndices.length;
            analyticCenterX *= inverseNodeCount;
            analyticCenterY *= inverseNodeCount;
            analyticCenterZ *= inverseNodeCount;
            finalCenterX *= inverseNodeCount;
            finalCenterY *= inverseNodeCount;
            finalCenterZ *= inverseNodeCount;

            double cosineScore = 0.0D;
            double sineScore = 0.0D;
            for (int nodeIndex : component.nodeIndices) {
                OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
                OutfitClothDeformer.VertexOutput position = prepared.positions[nodeIndex];
                double analyticX = analytical.x() - analyticCenterX;
                double analyticY = analytical.y() - analyticCenterY;
                double finalX = position.x() - finalCenterX;
                double finalY = position.y() - finalCenterY;
                cosineScore += analyticX * finalX + analyticY * finalY;
                sineScore += analyticX * finalY - analyticY * finalX;
            }
            double radius = Math.hypot(cosineScore, sineScore);
            double angle = radius > MAGE_ATTACHMENT_RIGID_FIT_MINIMUM_SCALE
                    ? Math.atan2(sineScore, cosineScore)
                    : 0.0D;
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);

            for (int nodeIndex : component.nodeIndices) {
                OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
                OutfitClothDeformer.VertexOutput position = prepared.positions[nodeIndex];
                double localX = analytical.x() - analyticCenterX;
                double localY = analytical.y() - analyticCenterY;
                double localZ = analytical.z() - analyticCenterZ;
                double fittedX = finalCenterX + cosine * localX - sine * localY;
                double fittedY = finalCenterY + sine * localX + cosine * localY;
                double fittedZ = finalCenterZ + localZ;
                // Blends toward the fit: with current x = 2 and fitted x = 3, the new x is 2 +
                // 0.672 × 1 = 2.672.
                position.setPosition(
                        (float) (position.x() + MAGE_ATTACHMENT_RIGID_BLEND
                                * (fittedX - position.x())),
                        (float) (position.y() + MAGE_ATTACHMENT_RIGID_BLEND
                                * (fittedY - position.y())),
                        (float) (position.z() + MAGE_ATTACHMENT_RIGID_BLEND
                                * (fittedZ - position.z())));
            }
        }
    }

    /**
     * Sets an attachment node to its analytic position plus the weighted displacement of its three
     * bound carrier nodes. basePositions keeps that result and positions receives a copy. A node
     * with no binding stays at its analytic position.
     */
    private void updateAttachmentNode(int nodeIndex, Prepared prepared) {
        Node node = nodes.get(nodeIndex);
        OutfitClothDeformer.VertexOutput target = prepared.analyticPositions[nodeIndex];
        OutfitClothDeformer.VertexOutput base = prepared.basePositions[nodeIndex];
        base.copyFrom(target);
        Binding binding = node.binding();
        if (binding != null) {
            float deltaX = boundDisplacement(binding, prepared, 0);
            float deltaY = boundDisplacement(binding, prepared, 1);
            float deltaZ = boundDisplacement(binding, prepared, 2);
            base.translate(deltaX, deltaY, deltaZ);
        }
        prepared.positions[nodeIndex].copyFrom(base);
    }

    /**
     * Returns the displacement on one axis (0 is x, 1 is y, any other value z) as the weighted sum
     * of each bound carrier node's current coordinate minus its analytic coordinate. Example:
     * weights 0.5, 0.5, 0, with the first node moved +2 and the second unmoved, give +1.
     */
    private static float boundDisplacement(Binding binding, Prepared prepared, int axis) {
        OutfitClothDeformer.VertexOutput first = prepared.positions[binding.firstNode()];
        OutfitClothDeformer.VertexOutput second = prepared.positions[binding.secondNode()];
        OutfitClothDeformer.VertexOutput third = prepared.positions[binding.thirdNode()];
        OutfitClothDeformer.VertexOutput firstBase = prepared.analyticPositions[binding.firstNode()];
        OutfitClothDeformer.VertexOutput secondBase = prepared.analyticPositions[binding.secondNode()];
        OutfitClothDeformer.VertexOutput thirdBase = prepared.analyticPositions[binding.thirdNode()];
        return barycentricDisplacement(
                coordinate(first, axis), coordinate(firstBase, axis), binding.firstWeight(),
                coordinate(second, axis), coordinate(secondBase, axis), binding.secondWeight(),
                coordinate(third, axis), coordinate(thirdBase, axis), binding.thirdWeight());
    }

    /**
     * Counts micro-triangles, carrier and attachment alike, that fail shapeConstraintsSatisfied at
     * the current positions.
     */
    private int countShapeConstraintViolations(Prepared prepared) {
        int violations = 0;
        for (Component component : components) {
            for (MicroTriangle triangle : component.microTriangles()) {
                if (!shapeConstraintsSatisfied(triangle, prepared)) {
                    violations++;
                }
            }
        }
        return violations;
    }

    /**
     * Checks one micro-triangle against its analytic rest shape: it must not flip or collapse, and
     * must not stretch past the limit. A triangle that is already degenerate at rest fails here,
     * so it counts as a violation every time.
     */
    private static boolean shapeConstraintsSatisfied(MicroTriangle triangle, Prepared prepared) {
        int nodeA = triangle.first().nodeIndex();
        int nodeB = triangle.second().nodeIndex();
        int nodeC = triangle.third().nodeIndex();
        OutfitClothDeformer.VertexOutput analyticA = prepared.analyticPositions[nodeA];
        OutfitClothDeformer.VertexOutput analyticB = prepared.analyticPositions[nodeB];
        OutfitClothDeformer.VertexOutput analyticC = prepared.analyticPositions[nodeC];

        double analyticAbX = analyticB.x() - analyticA.x();
        double analyticAbY = analyticB.y() - analyticA.y();
        double analyticAbZ = analyticB.z() - analyticA.z();
        double analyticAcX = analyticC.x() - analyticA.x();
        double analyticAcY = analyticC.y() - analyticA.y();
        double analyticAcZ = analyticC.z() - analyticA.z();
        double analyticNormalX = analyticAbY * analyticAcZ - analyticAbZ * analyticAcY;
        double analyticNormalY = analyticAbZ * analyticAcX - analyticAbX * analyticAcZ;
        double analyticNormalZ = analyticAbX * analyticAcY - analyticAbY * analyticAcX;
        double analyticDoubleAreaSquared = analyticNormalX * analyticNormalX
                + analyticNormalY * analyticNormalY + analyticNormalZ * analyticNormalZ;
        // The rest metric is the Gram matrix of AB and AC. Its determinant equals the squared
        // double area, so both tests below guard the same degeneracy.
        double material00 = analyticAbX * analyticAbX + analyticAbY * analyticAbY
                + analyticAbZ * analyticAbZ;
        double material01 = analyticAbX * analyticAcX + analyticAbY * analyticAcY
                + analyticAbZ * analyticAcZ;
        double material11 = analyticAcX * analyticAcX + analyticAcY * analyticAcY
                + analyticAcZ * analyticAcZ;
        double materialDeterminant = material00 * material11 - material01 * material01;
        if (!Double.isFinite(analyticDoubleAreaSquared) || !Double.isFinite(materialDeterminant)
                || analyticDoubleAreaSquared <= MINIMUM_NORMAL_LENGTH_SQUARED
                || materialDeterminant <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            return false;
        }

        OutfitClothDeformer.VertexOutput a = prepared.positions[nodeA];
        OutfitClothDeformer.VertexOutput b = prepared.positions[nodeB];
        OutfitClothDeformer.VertexOutput c = prepared.positions[nodeC];
        double abX = b.x() - a.x();
        double abY = b.y() - a.y();
        double abZ = b.z() - a.z();
        double acX = c.x() - a.x();
        double acY = c.y() - a.y();
        double acZ = c.z() - a.z();
        double normalX = abY * acZ - abZ * acY;
        double normalY = abZ * acX - abX * acZ;
        double normalZ = abX * acY - abY * acX;
        // Projects the current normal on the rest normal, scaled so that an unchanged triangle
        // gives 1, a flipped one gives a negative value, and one shrunk to half its side lengths
        // gives 0.25.
        double orientedRatio = (normalX * analyticNormalX
                + normalY * analyticNormalY
                + normalZ * analyticNormalZ) / analyticDoubleAreaSquared;
        if (!Double.isFinite(orientedRatio)
                || orientedRatio < MINIMUM_ORIENTED_AREA_RATIO - ORIENTED_AREA_TOLERANCE) {
            return false;
        }

        // Stretch is the trace of the inverse rest metric applied to the current metric.
        double inverseDeterminant = 1.0D / materialDeterminant;
        double inverse00 = material11 * inverseDeterminant;
        double inverse01 = -material01 * inverseDeterminant;
        double inverse11 = material00 * inverseDeterminant;
        double current00 = abX * abX + abY * abY + abZ * abZ;
        double current01 = abX * acX + abY * acY + abZ * acZ;
        double current11 = acX * acX + acY * acY + acZ * acZ;
        // Example: for a rest right triangle with unit legs, moving C from (0, 1) to (0, 3) gives
        // 1 + 9 = 10, which is within the limit.
        double stretch = inverse00 * current00 + 2.0D * inverse01 * current01 + inverse11 * current11;
        return Double.isFinite(stretch)
                && stretch <= MAXIMUM_STRETCH_FROBENIUS_SQUARED + STRETCH_TOLERANCE;
    }

    private static double dot(double ax, double ay, double az,
                              double bx, double by, double bz) {
        return ax * bx + ay * by + az * bz;
    }

    /**
     * Searches for a carrier transform after which no micro-triangle hits the leg envelope, no
     * node lies inside it, no corner sits on the wrong side, every triangle keeps its shape, and
     * every node stays within 16 units. If the untouched carrier already passes, it returns at
     * once. Otherwise it tries fixed candidates chosen by the cloth profile, each starting from
     * the analytic carrier, and keeps the first one that passes. If none passes, the carrier is
     * restored and the method returns false.
     */
    private boolean repairAnchoredTransform(OutfitClothDeformer.Prepared deformation,
            OutfitLegEnvelope.Prepared envelope, Prepared prepared) {
        restoreAnalyticCarrier(prepared);
        updateAttachments(prepared);
        long baseline = countResidualSatIntersections(envelope, prepared);
        int baselineContainedNodes = countResidualContainedNodes(envelope, prepared);
        int baselineSideViolations = countAuthoredSideViolations(deformation, envelope, prepared);
        int baselineShapeViolations = countShapeConstraintViolations(prepared);
        boolean baselineTranslation = residualTranslationsWithinLimit(prepared);
        if (totalCollisionCount(baseline) == 0 && baselineContainedNodes == 0
                && baselineSideViolations == 0 && baselineShapeViolations == 0
                && baselineTranslation) {
            return true;
        }

        OutfitCatalog.ClothProfile profile = deformation.profile();
        // PALADIN first tries a smoothstep-squared ramp between source heights 1 and 12, with
        // offsets ±1 to ±16, smallest first (32 candidates), before the generic height ramps.
        if (profile == OutfitCatalog.ClothProfile.PALADIN) {
            for (int amplitude = 1; amplitude <= ANCHORED_MAXIMUM_AMPLITUDE; amplitude++) {
                for (int sign = 0; sign < 2; sign++) {
                    int signedAmplitude = sign == 0 ? amplitude : -amplitude;
                    restoreAnalyticCarrier(prepared);
                    applyAnchoredProfileSmoothstepSquared(1.0D, 12.0D, signedAmplitude, prepared);
                    prepared.residualAnchoredCandidates++;
                    if (anchoredTransformComplete(deformation, envelope,
                            ANCHORED_TRANSFORM_PROFILE_SMOOTHSTEP, 0, signedAmplitude, 0, prepared)) {
                        return true;
                    }
                }
            }
            if (tryAnchoredHeightRamps(deformation, envelope, prepared)) {
                return true;
            }
        } else if (profile == OutfitCatalog.ClothProfile.GUILD_MASTER
                || profile == OutfitCatalog.ClothProfile.MAGE) {
            // MAGE tries its two fixed affine candidates first; GUILD_MASTER goes straight to the
            // height ramps.
            if (profile == OutfitCatalog.ClothProfile.MAGE
                    && tryAnchoredMageAffine(deformation, envelope, prepared)) {
                return true;
            }
            if (tryAnchoredHeightRamps(deformation, envelope, prepared)) {
                return true;
            }
        } else if (profile == OutfitCatalog.ClothProfile.SHAMAN
                || profile == OutfitCatalog.ClothProfile.CLANDESTINE) {
            // The rotation pivot is the mean analytic y and z of the carrier nodes whose source
            // height is at or below the tenth-percentile threshold.
            double pivotY = 0.0D;
            double pivotZ = 0.0D;
            int pivotCount = 0;
            for (int nodeIndex : carrier.nodeIndices) {
                if (nodes.get(nodeIndex).sourceY() > carrierUpperDecileThresholdY) {
                    continue;
                }
                OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
                pivotY += analytical.y();
                pivotZ += analytical.z();
                pivotCount++;
            }
            // With no pivot nodes the rotation is skipped. Otherwise twelve angles from 5° to 60°
            // are tried, in the positive direction only.
            if (pivotCount != 0) {
                pivotY /= pivotCount;
                pivotZ /= pivotCount;
                for (int degrees = ANCHORED_ROTATION_STEP_DEGREES;
                     degrees <= ANCHORED_MAXIMUM_ROTATION_DEGREES;
                     degrees += ANCHORED_ROTATION_STEP_DEGREES) {
                    restoreAnalyticCarrier(prepared);
                    applyAnchoredRotationX(pivotY, pivotZ, degrees, prepared);
                    prepared.residualAnchoredCandidates++;
                    if (anchoredTransformComplete(deformation, envelope,
                            ANCHORED_TRANSFORM_ROTATION_X, 0, degrees, 0, prepared)) {
                        return true;
                    }
                }
            }
            if (tryAnchoredHeightRamps(deformation, envelope, prepared)) {
                return true;
            }
        }

        // For profiles not listed, or when every candidate fails, the carrier is left analytic;
        // attachment positions are recomputed later by updateResolvedAttachments.
        restoreAnalyticCarrier(prepared);
        return false;
    }

    /**
     * Tries the two MAGE affine candidates on ramp variant 2 (pin 0.05, full 0.30): base offset 4
     * with hem 14, then base −3 with hem −10. A carrier without positive source height cannot map
     * fractions to heights, so nothing is tried in that case.
     */
    private boolean tryAnchoredMageAffine(OutfitClothDeformer.Prepared deformation,
            OutfitLegEnvelope.Prepared envelope, Prepared prepared) {
        double height = carrierSourceMaximumY - carrierSourceMinimumY;
        if (!Double.isFinite(height) || height <= 0.0D) {
            return false;
        }

        if (tryAnchoredMageAffineCandidate(deformation, envelope, prepared, height,
                2, 4, 14)) {
            return true;
        }
        return tryAnchoredMageAffineCandidate(deformation, envelope, prepared, height,
                2, -3, -10);
    }

    /**
     * Applies one affine candidate to the analytic carrier, counts it, and tests it.
     */
    private boolean tryAnchoredMageAffineCandidate(OutfitClothDeformer.Prepared deformation,
            OutfitLegEnvelope.Prepared envelope, Prepared prepared, double height,
            int variant, int baseX, int hemX) {
        restoreAnalyticCarrier(prepared);
        applyAnchoredAffineHeightRamp(height, anchoredHeightRampPin(variant),
                anchoredHeightRampFull(variant), baseX, hemX, prepared);
        prepared.residualAnchoredCandidates++;
        return anchoredTransformComplete(deformation, envelope,
                ANCHORED_TRANSFORM_AFFINE_X, variant, baseX, hemX, prepared);
    }

    /**
     * Tries the generic linear height ramps, 128 candidates in all. Amplitude is the outermost
     * loop, from 1 to 16, then the four pin/full variants, then both signs, so the smallest offset
     * that works is found first.
     */
    private boolean tryAnchoredHeightRamps(OutfitClothDeformer.Prepared deformation,
            OutfitLegEnvelope.Prepared envelope, Prepared prepared) {
        double height = carrierSourceMaximumY - carrierSourceMinimumY;
        if (!Double.isFinite(height) || height <= 0.0D) {
            return false;
        }

        for (int amplitude = 1; amplitude <= ANCHORED_MAXIMUM_AMPLITUDE; amplitude++) {
            for (int variant = 0; variant < ANCHORED_HEIGHT_RAMP_COUNT; variant++) {
                double pin = anchoredHeightRampPin(variant);
                double full = anchoredHeightRampFull(variant);
                for (int sign = 0; sign < 2; sign++) {
                    int signedAmplitude = sign == 0 ? amplitude : -amplitude;
                    restoreAnalyticCarrier(prepared);
                    applyAnchoredHeightRamp(height, pin, full, signedAmplitude, prepared);
                    prepared.residualAnchoredCandidates++;
                    if (anchoredTransformComplete(deformation, envelope,
                            ANCHORED_TRANSFORM_HEIGHT_RAMP, variant, signedAmplitude,
                            0, prepared)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets only carrier nodes; attachment positions catch up the next time updateAttachments
     * runs.
     */
    private void restoreAnalyticCarrier(Prepared prepared) {
        for (int nodeIndex : carrier.nodeIndices) {
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            prepared.positions[nodeIndex].setPosition(analytical.x(),
                    analytical.y(), analytical.z());
        }
    }

    /**
     * Shifts each carrier node in x by directionU times a squared smoothstep of its source height,
     * taken between the absolute heights pin and full. It also pushes the node outward in z on its
     * side by 0.10 times the same weight, and leaves y analytic. Example: with pin 1 and full 12,
     * a node at source height 6.5 has t = 0.5, smoothstep 0.5 and weight 0.25, so amplitude 4
     * moves x by 1.0 and z by 0.025.
     */
    private void applyAnchoredProfileSmoothstepSquared(double pin, double full, int directionU,
                                                       Prepared prepared) {
        double inverseRange = 1.0D / (full - pin);
        for (int nodeIndex : carrier.nodeIndices) {
            Node node = nodes.get(nodeIndex);
            double t = clampUnit((node.sourceY() - pin) * inverseRange);
            double smooth = t * t * (3.0D - 2.0D * t);
            double eased = smooth * smooth;
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            int side = stableSide(node.sourceZ(), node.normalZ());
            prepared.positions[nodeIndex].setPosition(
                    (float) (analytical.x() + directionU * eased),
                    analytical.y(),
                    (float) (analytical.z() + side * ANCHORED_OUTWARD_DEPTH * eased));
        }
    }

    /**
     * Like the smoothstep ramp, but linear and measured as fractions of the carrier's source
     * height. Example: height 20 with variant 0 puts the pin at minimum + 2 and full weight at
     * minimum + 11, so a node at minimum + 6.5 gets weight 0.5.
     */
    private void applyAnchoredHeightRamp(double height, double pinFraction, double fullFraction,
                                         int directionU, Prepared prepared) {
        double pinY = carrierSourceMinimumY + pinFraction * height;
        double inverseRange = 1.0D / ((fullFraction - pinFraction) * height);
        for (int nodeIndex : carrier.nodeIndices) {
            Node node = nodes.get(nodeIndex);
            double weight = clampUnit((node.sourceY() - pinY) * inverseRange);
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            int side = stableSide(node.sourceZ(), node.normalZ());
            prepared.positions[nodeIndex].setPosition(
                    (float) (analytical.x() + directionU * weight),
                    analytical.y(),
                    (float) (analytical.z() + side * ANCHORED_OUTWARD_DEPTH * weight));
        }
    }

    /**
     * Combines a collar ramp and a hem ramp into one x offset, while the z push follows the collar
     * weight only. Example: height 20 with variant 2 puts the pin at minimum + 1, collar full
     * weight at minimum + 2 and hem full weight at minimum + 6. With base 4 and hem 14, a node at
     * minimum + 3.5 gets collar 1 and hem ramp 0.5, so x moves by 4 + 0.5 × 10 = 9.
     */
    private void applyAnchoredAffineHeightRamp(double height, double pinFraction,
            double fullFraction, int baseU, int hemU, Prepared prepared) {
        double pinY = carrierSourceMinimumY + pinFraction * height;
        double collarFullY = carrierSourceMinimumY + 2.0D * pinFraction * height;
        double inverseCollarRange = 1.0D / (collarFullY - carrierSourceMinimumY);
        double inverseRange = 1.0D / ((fullFraction - pinFraction) * height);
        for (int nodeIndex : carrier.nodeIndices) {
            Node node = nodes.get(nodeIndex);
            double collar = clampUnit((node.sourceY() - carrierSourceMinimumY)
                    * inverseCollarRange);
            double hemRamp = clampUnit((node.sourceY() - pinY) * inverseRange);
            // The collar ramps to the base x over twice the pin fraction; the hem then ramps
            // from the base x towards the hem x.
            double deltaU = baseU * collar + hemRamp * (hemU - baseU);
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            int side = stableSide(node.sourceZ(), node.normalZ());
            prepared.positions[nodeIndex].setPosition(
                    (float) (analytical.x() + deltaU),
                    analytical.y(),
                    (float) (analytical.z() + side * ANCHORED_OUTWARD_DEPTH * collar));
        }
    }

    /**
     * Rotates each carrier node by the given degrees about the x axis through (pivotY, pivotZ),
     * leaving x unchanged. At 90°, a node 1 above the pivot in y moves to 1 beyond it in z.
     */
    private void applyAnchoredRotationX(double pivotY, double pivotZ, int degrees,
                                        Prepared prepared) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        for (int nodeIndex : carrier.nodeIndices) {
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            double y = analytical.y() - pivotY;
            double z = analytical.z() - pivotZ;
            prepared.positions[nodeIndex].setPosition(
                    analytical.x(),
                    (float) (pivotY + cosine * y - sine * z),
                    (float) (pivotZ + sine * y + cosine * z));
        }
    }

    /**
     * Tests the candidate currently applied to the carrier. Attachments are recomputed first, and
     * rigidly regularized for a MAGE affine candidate, so the checks see the same attachment shape
     * that prepare will produce. The checks stop at the first failure. On success, the candidate's
     * kind, variant and parameters are recorded for residualDiagnostics, and the rigid-fit flag is
     * kept for updateResolvedAttachments.
     */
    private boolean anchoredTransformComplete(OutfitClothDeformer.Prepared deformation,
            OutfitLegEnvelope.Prepared envelope, int kind, int variant, int u, int secondary,
            Prepared prepared) {
        // Cleared first, so a rejected candidate never leaves the rigid fit enabled.
        prepared.residualRigidAttachmentFit = false;
        updateAttachments(prepared);
        boolean exactAffineAttachment = deformation.profile() == OutfitCatalog.ClothProfile.MAGE
                && kind == ANCHORED_TRANSFORM_AFFINE_X;
        if (exactAffineAttachment) {
            regularizeMageAttachmentComponents(prepared);
        }
        long collisions = countResidualSatIntersections(envelope, prepared);
        if (totalCollisionCount(collisions) != 0) {
            return false;
        }
        if (countResidualContainedNodes(envelope, prepared) != 0) {
            return false;
        }
        if (countAuthoredSideViolations(deformation, envelope, prepared) != 0) {
            return false;
        }
        if (countShapeConstraintViolations(prepared) != 0) {
            return false;
        }
        if (!residualTranslationsWithinLimit(prepared)) {
            return false;
        }
        prepared.residualAnchoredAccepted++;
        prepared.residualAnchoredKind = kind;
        prepared.residualAnchoredVariant = variant;
        prepared.residualAnchoredParameter = u;
        prepared.residualAnchoredSecondaryParameter = secondary;
        prepared.residualRigidAttachmentFit = exactAffineAttachment;
        return true;
    }

    /**
     * Height fraction at which ramp variants 0 to 3 start. Later variants start lower and reach
     * full weight sooner, narrowing from 0.10–0.55 to 0.02–0.20. Callers pass only 0 to 3; any
     * other value gives NaN.
     */
    private static double anchoredHeightRampPin(int variant) {
        return switch (variant) {
            case 0 -> 0.10D;
            case 1 -> 0.08D;
            case 2 -> 0.05D;
            case 3 -> 0.02D;
            default -> Double.NaN;
        };
    }

    /**
     * Height fraction at which each variant reaches full weight, paired by index with
     * anchoredHeightRampPin.
     */
    private static double anchoredHeightRampFull(int variant) {
        return switch (variant) {
            case 0 -> 0.55D;
            case 1 -> 0.42D;
            case 2 -> 0.30D;
            case 3 -> 0.20D;
            default -> Double.NaN;
        };
    }

    /**
     * Clamps to [0, 1]; a NaN input comes out of Math.min and Math.max as NaN.
     */
    private static double clampUnit(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Runs the anchored repair only when the deformer has a leg envelope. Its boolean result is
     * not needed here, because auditUnresolvedIntersections counts whatever remains afterwards.
     */
    private void repairResidualLateral(OutfitClothDeformer.Prepared deformation,
                                            Prepared prepared) {
        OutfitLegEnvelope.Prepared envelope = deformation.legEnvelope();
        if (envelope == null) {
            return;
        }
        repairAnchoredTransform(deformation, envelope, prepared);
    }

    /**
     * Fails when any node, carrier or attachment, has moved more than 16.0001 units from its
     * analytic position; a non-finite distance also fails.
     */
    private boolean residualTranslationsWithinLimit(Prepared prepared) {
        double limit = MAXIMUM_COLLISION_TRANSLATION + COLLISION_TRANSLATION_TOLERANCE;
        double maximumSquared = limit * limit;
        for (Node node : nodes) {
            int nodeIndex = node.index();
            OutfitClothDeformer.VertexOutput position = prepared.positions[nodeIndex];
            OutfitClothDeformer.VertexOutput analytical = prepared.analyticPositions[nodeIndex];
            double deltaX = position.x() - analytical.x();
            double deltaY = position.y() - analytical.y();
            double deltaZ = position.z() - analytical.z();
            double squared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (!Double.isFinite(squared) || squared > maximumSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the envelope intersection counts over all micro-triangles, keeping carrier and
     * attachment totals apart. The carrier count goes in the high 32 bits and the attachment count
     * in the low 32, so 3 and 5 pack to (3L << 32) | 5. Masking the low half stops its sign bit
     * from spilling into the high half.
     */
    private long countResidualSatIntersections(OutfitLegEnvelope.Prepared envelope,
                                               Prepared prepared) {
        int carrierIntersections = 0;
        int attachmentIntersections = 0;
        for (Component component : components) {
            for (MicroTriangle triangle : component.microTriangles) {
                int intersections = OutfitLegEnvelope.triangleIntersectionCount(envelope,
                        RESIDUAL_COLLISION_MARGIN,
                        prepared.positions[triangle.first().nodeIndex()],
                        prepared.positions[triangle.second().nodeIndex()],
                        prepared.positions[triangle.third().nodeIndex()]);
                if (component == carrier) {
                    carrierIntersections += intersections;
                } else {
                    attachmentIntersections += intersections;
                }
            }
        }
        return ((long) carrierIntersections << Integer.SIZE)
                | (attachmentIntersections & 0xffff_ffffL);
    }

    private static int carrierCollisionCount(long packedCounts) {
        return (int) (packedCounts >>> Integer.SIZE);
    }

    private static int attachmentCollisionCount(long packedCounts) {
        return (int) packedCounts;
    }

    /**
     * Adds the unpacked carrier and attachment counts; the callers shown only compare the total
     * with zero or add it to the audit.
     */
    private static int totalCollisionCount(long packedCounts) {
        return carrierCollisionCount(packedCounts) + attachmentCollisionCount(packedCounts);
    }

    /**
     * Counts nodes whose current position lies inside the leg envelope grown by the residual
     * margin.
     */
    private int countResidualContainedNodes(OutfitLegEnvelope.Prepared envelope,
            Prepared prepared) {
        int contained = 0;
        for (Node node : nodes) {
            OutfitClothDeformer.VertexOutput value = prepared.positions[node.index()];
            if (OutfitLegEnvelope.containsPoint(envelope, value.x(), value.y(), value.z(),
                    RESIDUAL_COLLISION_MARGIN)) {
                contained++;
            }
        }
        return contained;
    }

    /**
     * Sums the corner side violations over every micro-triangle of every component.
     */
    private int countAuthoredSideViolations(OutfitClothDeformer.Prepared deformation,
                                            OutfitLegEnvelope.Prepared envelope,
                                            Prepared prepared) {
        int violations = 0;
        for (Component component : components) {
            for (MicroTriangle triangle : component.microTriangles) {
                violations += countAuthoredSideViolations(deformation, envelope, triangle, prepared);
            }
        }
        return violations;
    }

    /**
     * Counts the corners of one micro-triangle that sit on the wrong side of the leg envelope for
     * the triangle's source side. The skip test uses the bounding box of the whole source
     * triangle, so every micro-triangle of one source triangle shares it. Triangles wholly beyond
     * ±0.35 in source z count zero, as do those whose x, y box the deformer says needs no leg
     * tessellation.
     */
    private int countAuthoredSideViolations(OutfitClothDeformer.Prepared deformation,
                                            OutfitLegEnvelope.Prepared envelope,
                                            MicroTriangle triangle,
                                            Prepared prepared) {
        OutfitMesh.Triangle original = triangle.sourceTriangle();
        float minimumX = Math.min(original.first().x(),
                Math.min(original.second().x(), original.third().x()));
        float maximumX = Math.max(original.first().x(),
                Math.max(original.second().x(), original.third().x()));
        float minimumY = Math.min(original.first().y(),
                Math.min(original.second().y(), original.third().y()));
        float maximumY = Math.max(original.first().y(),
                Math.max(original.second().y(), original.third().y()));
        float minimumTriangleZ = Math.min(original.first().z(),
                Math.min(original.second().z(), original.third().z()));
        float maximumTriangleZ = Math.max(original.first().z(),
                Math.max(original.second().z(), original.third().z()));
        if (minimumTriangleZ > AUTHORED_SIDE_SOURCE_LIMIT
                || maximumTriangleZ < -AUTHORED_SIDE_SOURCE_LIMIT
                || !deformation.needsLegTessellation(minimumX, maximumX, minimumY, maximumY)) {
            return 0;
        }

        int violations = 0;
        for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
            OutfitClothDeformer.VertexOutput value = prepared.positions[
                    triangle.corner(cornerIndex).nodeIndex()];
            OutfitLegEnvelope.Boundary boundary = prepared.residualSideBoundary;
            // Corners where the envelope reports no boundary at their x, y are not checked.
            if (!OutfitLegEnvelope.boundary(envelope, value.x(), value.y(),
                    triangle.side(), boundary)) {
                continue;
            }
            // Front corners must stay at least the margin in front of the boundary, and back
            // corners at least the margin behind it. Example: with boundary z 2, a front corner at
            // z 2.25 fails, since the floor is 2 + 0.3 − 0.0002 = 2.2998.
            if ((triangle.side() == 1
                    && value.z() < boundary.z() + RESIDUAL_COLLISION_MARGIN
                    - AUTHORED_SIDE_TOLERANCE)
                    || (triangle.side() != 1
                    && value.z() > boundary.z() - RESIDUAL_COLLISION_MARGIN
                    + AUTHORED_SIDE_TOLERANCE)) {
                violations++;
            }
        }
        return violations;
    }

    /**
     * Adds up every remaining problem: shape violations, one more for a translation over the
     * limit, and, when there is an envelope, intersections, contained nodes and side violations.
     * prepare reads the total to decide whether to record a conflict.
     */
    private void auditUnresolvedIntersections(OutfitClothDeformer.Prepared deformation,
                                              Prepared prepared) {
        OutfitLegEnvelope.Prepared envelope = deformation.legEnvelope();
        int invalidFrames = countShapeConstraintViolations(prepared);
        if (!residualTranslationsWithinLimit(prepared)) {
            invalidFrames++;
        }
        if (envelope != null) {
            invalidFrames += totalCollisionCount(countResidualSatIntersections(envelope, prepared));
            invalidFrames += countResidualContainedNodes(envelope, prepared);
            invalidFrames += countAuthoredSideViolations(deformation, envelope, prepared);
        }
        prepared.projectionConflictCount = invalidFrames;
    }

    /**
     * Axis 0 reads x, 1 reads y, and any other value reads z.
     */
    private static float coordinate(OutfitClothDeformer.VertexOutput output, int axis) {
        return axis == 0 ? output.x()
                : axis == 1 ? output.y()
                : output.z();
    }

    /**
     * Uses the deformer's projection direction unless it is 0. In that case the node's source
     * side, 1 or −1, is used instead, so a stored direction is never 0.
     */
    private static int projectionDirection(OutfitClothDeformer.Prepared deformation,
                                           float sourceZ, float sourceNormalZ, int sideFallback) {
        int direction = OutfitClothDeformer.projectionDirection(deformation,
                sourceZ, sourceNormalZ);
        return direction != 0 ? direction : sideFallback;
    }

    /**
     * Weighted sum of the three displacements; when the weights sum to 1, three equal
     * displacements give back that same displacement.
     */
    private static float barycentricDisplacement(float firstFinal, float firstAnalytical,
                                                 float firstWeight,
                                                 float secondFinal, float secondAnalytical,
                                                 float secondWeight,
                                                 float thirdFinal, float thirdAnalytical,
                                                 float thirdWeight) {
        return (firstFinal - firstAnalytical) * firstWeight
                + (secondFinal - secondAnalytical) * secondWeight
                + (thirdFinal - thirdAnalytical) * thirdWeight;
    }

    /**
     * Chooses 4, 2 or 1 subdivisions from the squared longest edge and the squared double area
     * (cross product length). Example: a right triangle with legs 2 and 1 has longest edge √5
     * (squared 5 ≥ 2.25) and double area 2 (squared 4 < 16), so it gets 2.
     */
    private static int subdivisions(OutfitMesh.Triangle triangle) {
        OutfitMesh.Vertex a = triangle.first();
        OutfitMesh.Vertex b = triangle.second();
        OutfitMesh.Vertex c = triangle.third();
        float abX = b.x() - a.x();
        float abY = b.y() - a.y();
        float abZ = b.z() - a.z();
        float acX = c.x() - a.x();
        float acY = c.y() - a.y();
        float acZ = c.z() - a.z();
        float bcX = c.x() - b.x();
        float bcY = c.y() - b.y();
        float bcZ = c.z() - b.z();
        float maximumEdgeLengthSquared = Math.max(lengthSquared(abX, abY, abZ),
                Math.max(lengthSquared(acX, acY, acZ), lengthSquared(bcX, bcY, bcZ)));
        float crossX = abY * acZ - abZ * acY;
        float crossY = abZ * acX - abX * acZ;
        float crossZ = abX * acY - abY * acX;
        float doubleAreaSquared = lengthSquared(crossX, crossY, crossZ);

        if (maximumEdgeLengthSquared >= LARGE_EDGE_LENGTH_SQUARED
                || doubleAreaSquared >= LARGE_DOUBLE_AREA_SQUARED) {
            return MAXIMUM_SUBDIVISIONS;
        }
        if (maximumEdgeLengthSquared >= MEDIUM_EDGE_LENGTH_SQUARED
                || doubleAreaSquared >= MEDIUM_DOUBLE_AREA_SQUARED) {
            return 2;
        }
        return 1;
    }

    private static float lengthSquared(float x, float y, float z) {
        return x * x + y * y + z * z;
    }

    /** Barycentric interpolation of three values. */
    private static float interpolate(float a, float b, float c,
                                     float wa, float wb, float wc) {
        return a * wa + b * wb + c * wc;
    }

    /** Classifies a source point as front (1) or back (-1) by depth, then by normal, then by sign of depth. */
    private static int stableSide(float sourceZ, float sourceNormalZ) {
        // Depth beyond ±0.2 decides first, then the normal's z beyond ±0.2, and only then the sign
        // of depth. Examples: z 0.5 gives 1; z 0.1 with normal z −0.8 gives −1; z −0.1 with normal
        // z 0.1 gives −1; z 0 or −0.0 gives 1.
        float side = sourceZ > 0.2F ? sourceZ : sourceZ < -0.2F ? sourceZ : sourceNormalZ;
        if (side > 0.2F) {
            return 1;
        }
        if (side < -0.2F) {
            return -1;
        }
        return sourceZ >= 0.0F ? 1 : -1;
    }

    /**
     * Returns one component of the unit vector, and callers call it three times with the same
     * input. A zero, tiny or non-finite vector becomes (0, 0, 1).
     */
    private static float normalized(float x, float y, float z, int component) {
        double lengthSquared = (double) x * x + (double) y * y + (double) z * z;
        if (!Double.isFinite(lengthSquared) || lengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            return component == 2 ? 1.0F : 0.0F;
        }
        double inverseLength = 1.0D / Math.sqrt(lengthSquared);
        return (float) ((component == 0 ? x : component == 1 ? y : z) * inverseLength);
    }

    /**
     * Welded sample point of one component. Its source position is fixed, and its normal is summed
     * from every corner sample and averaged once by finishNormal. Non-carrier nodes get a carrier
     * binding after all components are finished.
     */
    static final class Node {
        private final int index;
        private final int componentIndex;
        private final float sourceX;
        private final float sourceY;
        private final float sourceZ;
        private float normalX;
        private float normalY;
        private float normalZ;
        private int normalSamples;
        private Binding binding;

        private Node(int index, int componentIndex, float sourceX, float sourceY, float sourceZ) {
            this.index = index;
            this.componentIndex = componentIndex;
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.sourceZ = sourceZ;
        }

        /**
         * Sums the unit sample normals of each corner created at this node; the fields hold the
         * running sum until finishNormal runs.
         */
        private void includeNormal(float x, float y, float z) {
            normalX += x;
            normalY += y;
            normalZ += z;
            normalSamples++;
        }

        /**
         * Turns the sum into a unit normal; a node with no samples becomes (0, 0, 1). Samples that
         * cancel exactly also fall back to (0, 0, 1) through normalized.
         */
        private void finishNormal() {
            if (normalSamples == 0) {
                normalZ = 1.0F;
                return;
            }
            float x = normalX;
            float y = normalY;
            float z = normalZ;
            normalX = normalized(x, y, z, 0);
            normalY = normalized(x, y, z, 1);
            normalZ = normalized(x, y, z, 2);
        }

        int index() {
            return index;
        }

        int componentIndex() {
            return componentIndex;
        }

        float sourceX() {
            return sourceX;
        }

        float sourceY() {
            return sourceY;
        }

        float sourceZ() {
            return sourceZ;
        }

        float normalX() {
            return normalX;
        }

        float normalY() {
            return normalY;
        }

        float normalZ() {
            return normalZ;
        }

        Binding binding() {
            return binding;
        }
    }

    /**
     * Per-source-triangle sample of a node, with its own u, v and unit sample normal. The methods
     * that take a Prepared read per-frame values and throw unless the corner belongs to a finished
     * frame of the same topology.
     */
    record Corner(
            int index,
            int nodeIndex,
            float u,
            float v,
            float normalX,
            float normalY,
            float normalZ
    ) {
        float x(Prepared prepared) {
            return prepared.x(this);
        }

        float y(Prepared prepared) {
            return prepared.y(this);
        }

        float z(Prepared prepared) {
            return prepared.z(this);
        }

        /**
         * u and v do not change per frame but are still guarded, so reading them from an
         * unfinished frame fails the same way as reading positions.
         */
        float u(Prepared prepared) {
            prepared.requireCorner(this);
            return u;
        }

        float v(Prepared prepared) {
            prepared.requireCorner(this);
            return v;
        }

        float normalX(Prepared prepared) {
            return prepared.normalX(this);
        }

        float normalY(Prepared prepared) {
            return prepared.normalY(this);
        }

        float normalZ(Prepared prepared) {
            return prepared.normalZ(this);
        }
    }

    /** Immutable identities and source metric of a rendered adaptive microtriangle. */
    record MicroTriangle(
            OutfitMesh.Batch sourceBatch,
            OutfitMesh.Triangle sourceTriangle,
            int sourceIndex,
            int sourceTriangleIndex,
            Corner first,
            Corner second,
            Corner third,
            int componentIndex,
            int side,
            float sourceCentroidX,
            float sourceCentroidY,
            float sourceCentroidZ,
            float sourceNormalX,
            float sourceNormalY,
            float sourceNormalZ
    ) {
        /**
         * Rejects null identities, so every micro-triangle has a source batch, a source triangle
         * and three corners.
         */
        MicroTriangle {
            Objects.requireNonNull(sourceBatch, "sourceBatch");
            Objects.requireNonNull(sourceTriangle, "sourceTriangle");
            Objects.requireNonNull(first, "first");
            Objects.requireNonNull(second, "second");
            Objects.requireNonNull(third, "third");
        }

        /**
         * Indices 0, 1 and 2 map to first, second and third; any other index throws.
         */
        Corner corner(int index) {
            return switch (index) {
                case 0 -> first;
                case 1 -> second;
                case 2 -> third;
                default -> throw new IndexOutOfBoundsException(index);
            };
        }

        float x(int index, Prepared prepared) {
            return corner(index).x(prepared);
        }

        float y(int index, Prepared prepared) {
            return corner(index).y(prepared);
        }

        float z(int index, Prepared prepared) {
            return corner(index).z(prepared);
        }

        float u(int index, Prepared prepared) {
            return corner(index).u(prepared);
        }

        float v(int index, Prepared prepared) {
            return corner(index).v(prepared);
        }

        float normalX(int index, Prepared prepared) {
            return corner(index).normalX(prepared);
        }

        float normalY(int index, Prepared prepared) {
            return corner(index).normalY(prepared);
        }

        float normalZ(int index, Prepared prepared) {
            return corner(index).normalZ(prepared);
        }
    }

    /**
     * Pairs a source batch with the micro-triangles tessellated from it, held as an unmodifiable
     * copy.
     */
    record Batch(OutfitMesh.Batch source, List<MicroTriangle> triangles) {
        Batch {
            Objects.requireNonNull(source, "source");
            triangles = List.copyOf(triangles);
        }
    }

    /**
     * Clones the array, so later changes to the caller's array do not reach the stored map.
     */
    private record NormalGroupBuild(List<NormalGroup> groups, int[] groupByCorner) {
        private NormalGroupBuild {
            groups = List.copyOf(groups);
            groupByCorner = groupByCorner.clone();
        }
    }

    /** Immutable normal identity for one node under the conservative smoothing predicate. */
    private record NormalGroup(int index, int nodeIndex, float normalX, float normalY,
                               float normalZ, int[] cornerIndices) {
        private NormalGroup {
            cornerIndices = cornerIndices.clone();
        }
    }

    /**
     * Collects one node's corners while the groups are built. The first corner fixes the reference
     * normal used for matching, and the sum of the member normals gives the frozen normal.
     */
    private static final class MutableNormalGroup {
        private final int index;
        private final int nodeIndex;
        private final float referenceNormalX;
        private final float referenceNormalY;
        private final float referenceNormalZ;
        private final List<Integer> cornerIndices = new ArrayList<>();
        private double normalSumX;
        private double normalSumY;
        private double normalSumZ;

        private MutableNormalGroup(int index, int nodeIndex, Corner reference) {
            this.index = index;
            this.nodeIndex = nodeIndex;
            this.referenceNormalX = reference.normalX();
            this.referenceNormalY = reference.normalY();
            this.referenceNormalZ = reference.normalZ();
        }

        private boolean matches(Corner corner) {
            return dot(referenceNormalX, referenceNormalY, referenceNormalZ,
                    corner.normalX(), corner.normalY(), corner.normalZ()) >= NORMAL_GROUP_MINIMUM_DOT;
        }

        private void include(Corner corner) {
            cornerIndices.add(corner.index());
            normalSumX += corner.normalX();
            normalSumY += corner.normalY();
            normalSumZ += corner.normalZ();
        }

        /**
         * Normalizes the summed normals, with the reference normal as the fallback if the sum is
         * tiny or non-finite. Every member is within about 0.08° of the reference, so the sum
         * stays close to it.
         */
        private NormalGroup freeze() {
            double lengthSquared = normalSumX * normalSumX + normalSumY * normalSumY
                    + normalSumZ * normalSumZ;
            float x = referenceNormalX;
            float y = referenceNormalY;
            float z = referenceNormalZ;
            if (Double.isFinite(lengthSquared) && lengthSquared > MINIMUM_NORMAL_LENGTH_SQUARED) {
                double inverseLength = 1.0D / Math.sqrt(lengthSquared);
                x = (float) (normalSumX * inverseLength);
                y = (float) (normalSumY * inverseLength);
                z = (float) (normalSumZ * inverseLength);
            }
            int[] corners = new int[cornerIndices.size()];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = cornerIndices.get(i);
            }
            return new NormalGroup(index, nodeIndex, x, y, z, corners);
        }
    }

    /**
     * Scratch output for one triangle's rotation: a unit quaternion with w ≥ 0, weighted by the
     * analytic double area.
     */
    private static final class TriangleRotation {
        private double x;
        private double y;
        private double z;
        private double w;
        private double weight;
    }

    /** Reusable per-frame corrected geometry and transported normals. */
    static final class Prepared {
        /**
         * Topology last bound by prepare; requireCorner checks corners against it.
         */
        private OutfitClothTopology owner;
        /**
         * Node positions straight from the deformer for the current frame; repairs, bindings and
         * all limits are measured against them.
         */
        private OutfitClothDeformer.VertexOutput[] analyticPositions =
                new OutfitClothDeformer.VertexOutput[0];
        /**
         * Analytic positions for carrier nodes and bound positions for attachment nodes, as set by
         * prepare and updateAttachmentNode.
         */
        private OutfitClothDeformer.VertexOutput[] basePositions =
                new OutfitClothDeformer.VertexOutput[0];
        /**
         * Final per-node positions, which the corner accessors return.
         */
        private OutfitClothDeformer.VertexOutput[] positions =
                new OutfitClothDeformer.VertexOutput[0];
        /**
         * Deformer projection direction per node, reused when transporting normals.
         */
        private int[] nodeDirections = new int[0];
        /**
         * Final unit normal per corner.
         */
        private float[] normalX = new float[0];
        private float[] normalY = new float[0];
        private float[] normalZ = new float[0];
        /**
         * Per-normal-group quaternion sums and weight totals for the current frame.
         */
        private double[] normalQuaternionX = new double[0];
        private double[] normalQuaternionY = new double[0];
        private double[] normalQuaternionZ = new double[0];
        private double[] normalQuaternionW = new double[0];
        private double[] normalQuaternionWeight = new double[0];
        private final OutfitClothDeformer.VertexOutput normalScratch =
                new OutfitClothDeformer.VertexOutput();
        private final TriangleRotation normalRotationScratch = new TriangleRotation();
        private final OutfitLegEnvelope.Boundary residualSideBoundary =
                new OutfitLegEnvelope.Boundary();
        /**
         * Problem count from the frame's final audit.
         */
        private int projectionConflictCount;
        /**
         * Candidate and acceptance counters and the last accepted transform, reported by
         * residualDiagnostics.
         */
        private int residualAnchoredCandidates;
        private int residualAnchoredAccepted;
        private int residualAnchoredKind;
        private int residualAnchoredVariant;
        private int residualAnchoredParameter;
        private int residualAnchoredSecondaryParameter;
        private boolean residualRigidAttachmentFit;
        /**
         * Set only at the end of prepare; corner accessors throw while it is false.
         */
        private boolean prepared;

        /**
         * Grows the arrays to the topology's node, corner and group counts without ever shrinking
         * them. Existing VertexOutput objects are reused, so binding the same topology again
         * allocates nothing. New node slots get fresh outputs, because Arrays.copyOf pads them
         * with null. It then resets directions, counters and flags for a new frame.
         */
        private void bind(OutfitClothTopology owner) {
            int nodeCount = owner.nodes.size();
            int cornerCount = owner.corners.size();
            int normalGroupCount = owner.normalGroups.size();
            if (positions.length < nodeCount) {
                int oldCapacity = positions.length;
                analyticPositions = Arrays.copyOf(analyticPositions, nodeCount);
                basePositions = Arrays.copyOf(basePositions, nodeCount);
                positions = Arrays.copyOf(positions, nodeCount);
                for (int i = oldCapacity; i < nodeCount; i++) {
                    analyticPositions[i] = new OutfitClothDeformer.VertexOutput();
                    basePositions[i] = new OutfitClothDeformer.VertexOutput();
                    positions[i] = new OutfitClothDeformer.VertexOutput();
                }
                nodeDirections = Arrays.copyOf(nodeDirections, nodeCount);
            }
            if (normalX.length < cornerCount) {
                normalX = Arrays.copyOf(normalX, cornerCount);
                normalY = Arrays.copyOf(normalY, cornerCount);
                normalZ = Arrays.copyOf(normalZ, cornerCount);
            }
            if (normalQuaternionX.length < normalGroupCount) {
                normalQuaternionX = Arrays.copyOf(normalQuaternionX, normalGroupCount);
                normalQuaternionY = Arrays.copyOf(normalQuaternionY, normalGroupCount);
                normalQuaternionZ = Arrays.copyOf(normalQuaternionZ, normalGroupCount);
                normalQuaternionW = Arrays.copyOf(normalQuaternionW, normalGroupCount);
                normalQuaternionWeight = Arrays.copyOf(normalQuaternionWeight, normalGroupCount);
            }
            this.owner = owner;
            Arrays.fill(nodeDirections, 0, nodeCount, 0);
            projectionConflictCount = 0;
            residualAnchoredCandidates = 0;
            residualAnchoredAccepted = 0;
            residualAnchoredKind = ANCHORED_TRANSFORM_NONE;
            residualAnchoredVariant = 0;
            residualAnchoredParameter = 0;
            residualAnchoredSecondaryParameter = 0;
            residualRigidAttachmentFit = false;
            prepared = false;
        }

        int projectionConflictCount() {
            return projectionConflictCount;
        }

        boolean rigidAttachmentFitApplied() {
            return residualRigidAttachmentFit;
        }

        /**
         * Compact summary: c is candidates tried, ok accepted, k the kind code, v the variant, and
         * p and q the candidate's parameters.
         */
        String residualDiagnostics() {
            return "residual{anchored=[c=" + residualAnchoredCandidates
                    + ",ok=" + residualAnchoredAccepted
                    + ",k=" + residualAnchoredKind
                    + ",v=" + residualAnchoredVariant
                    + ",p=" + residualAnchoredParameter
                    + ",q=" + residualAnchoredSecondaryParameter + "]}";
        }

        /**
         * Rejects reads before prepare has finished, and corners that are not the very instance
         * stored at their index in the bound topology. Because the test is by identity, an
         * equal-valued corner from another topology still fails.
         */
        private void requireCorner(Corner corner) {
            if (!prepared || owner == null || corner.index() < 0
                    || corner.index() >= owner.corners.size()
                    || owner.corners.get(corner.index()) != corner) {
                throw new IllegalStateException("Corner does not belong to the prepared cloth frame");
            }
        }

        float x(Corner corner) {
            requireCorner(corner);
            return positions[corner.nodeIndex()].x();
        }

        float y(Corner corner) {
            requireCorner(corner);
            return positions[corner.nodeIndex()].y();
        }

        float z(Corner corner) {
            requireCorner(corner);
            return positions[corner.nodeIndex()].z();
        }

        float u(Corner corner) {
            requireCorner(corner);
            return corner.u();
        }

        float v(Corner corner) {
            requireCorner(corner);
            return corner.v();
        }

        float normalX(Corner corner) {
            requireCorner(corner);
            return normalX[corner.index()];
        }

        float normalY(Corner corner) {
            requireCorner(corner);
            return normalY[corner.index()];
        }

        float normalZ(Corner corner) {
            requireCorner(corner);
            return normalZ[corner.index()];
        }
    }

    /**
     * Frozen component: its shared subdivision count, its number of source triangles, the source Y
     * range of their vertices, its sorted node indices, and its micro-triangles in tessellation
     * order.
     */
    record Component(
            int index,
            int subdivisions,
            int sourceTriangleCount,
            float minimumY,
            float maximumY,
            int[] nodeIndices,
            List<MicroTriangle> microTriangles
    ) {
        Component {
            nodeIndices = nodeIndices.clone();
            microTriangles = List.copyOf(microTriangles);
        }

        /**
         * Source Y range, used to choose the carrier.
         */
        float verticalExtent() {
            return maximumY - minimumY;
        }

        /**
         * Returns a copy so callers cannot change the stored indices; much of the code inside the
         * topology reads the field directly to avoid the copy.
         */
        public int[] nodeIndices() {
            return nodeIndices.clone();
        }
    }

    /**
     * Three carrier nodes and the barycentric weights of an attachment node's closest point among
     * them, found in source space.
     */
    record Binding(
            int firstNode,
            int secondNode,
            int thirdNode,
            float firstWeight,
            float secondWeight,
            float thirdWeight
    ) {}

    /**
     * Accumulates one component's source triangles, then tessellates them all with one subdivision
     * count.
     */
    private static final class MutableComponent {
        private final List<SourceTriangle> sourceTriangles = new ArrayList<>();
        private final List<MicroTriangle> microTriangles = new ArrayList<>();
        private final List<Integer> nodeIndices = new ArrayList<>();
        private float minimumY = Float.POSITIVE_INFINITY;
        private float maximumY = Float.NEGATIVE_INFINITY;
        private int index;
        /**
         * Largest subdivision count of any included triangle. Sharing one count means both sides
         * of a shared edge sample the same points, so their edge keys weld.
         */
        private int subdivisions = 1;

        private void include(SourceTriangle triangle) {
            sourceTriangles.add(triangle);
            subdivisions = Math.max(subdivisions, OutfitClothTopology.subdivisions(triangle.triangle()));
            minimumY = Math.min(minimumY, Math.min(triangle.triangle().first().y(),
                    Math.min(triangle.triangle().second().y(), triangle.triangle().third().y())));
            maximumY = Math.max(maximumY, Math.max(triangle.triangle().first().y(),
                    Math.max(triangle.triangle().second().y(), triangle.triangle().third().y())));
        }

        /**
         * Must run after every include, because tessellation uses the final subdivision count. The
         * sample-key map is local to the component, so nodes are never shared between components.
         * Afterwards, each node used by a micro-triangle has its normal finished and its index
         * recorded in ascending order.
         */
        private void finish(int componentIndex, List<Node> nodes, List<Corner> corners,
                            List<MicroTriangle>[] batches) {
            index = componentIndex;
            Map<SampleKey, Node> sampleNodes = new HashMap<>();
            for (SourceTriangle source : sourceTriangles) {
                tessellate(source, sampleNodes, nodes, corners, batches[source.batchIndex()]);
            }
            IdentityHashMap<Node, Boolean> unique = new IdentityHashMap<>();
            for (MicroTriangle triangle : microTriangles) {
                unique.put(nodes.get(triangle.first().nodeIndex()), Boolean.TRUE);
                unique.put(nodes.get(triangle.second().nodeIndex()), Boolean.TRUE);
                unique.put(nodes.get(triangle.third().nodeIndex()), Boolean.TRUE);
            }
            for (Node node : unique.keySet()) {
                node.finishNormal();
                nodeIndices.add(node.index());
            }
            nodeIndices.sort(Integer::compareTo);
        }

        /**
         * Samples one source triangle on a barycentric grid of (n + 1)(n + 2)/2 points, where row
         * is the weight of the second vertex and column the weight of the third, and emits n²
         * micro-triangles. Each sample finds or creates its node by key and always gets a new
         * corner with interpolated u, v and unit normal. Example: n = 4 gives 15 corners and 16
         * micro-triangles.
         */
        private void tessellate(SourceTriangle source, Map<SampleKey, Node> sampleNodes,
                                List<Node> nodes, List<Corner> corners,
                                List<MicroTriangle> targetBatch) {
            OutfitMesh.Triangle triangle = source.triangle();
            float sourceCentroidX = (triangle.first().x()
                    + triangle.second().x() + triangle.third().x()) / 3.0F;
            float sourceCentroidY = (triangle.first().y()
                    + triangle.second().y() + triangle.third().y()) / 3.0F;
            float sourceCentroidZ = (triangle.first().z()
                    + triangle.second().z() + triangle.third().z()) / 3.0F;
            float sourceNormalX = (triangle.first().normalX()
                    + triangle.second().normalX() + triangle.third().normalX()) / 3.0F;
            float sourceNormalY = (triangle.first().normalY()
                    + triangle.second().normalY() + triangle.third().normalY()) / 3.0F;
            float sourceNormalZ = (triangle.first().normalZ()
                    + triangle.second().normalZ() + triangle.third().normalZ()) / 3.0F;
            // One side for the whole source triangle, from its centroid depth and average normal
            // z, shared by all of its micro-triangles.
            int side = stableSide(sourceCentroidZ, sourceNormalZ);
            Corner[][] grid = new Corner[subdivisions + 1][];
            float inverse = 1.0F / subdivisions;
            for (int row = 0; row <= subdivisions; row++) {
                grid[row] = new Corner[subdivisions - row + 1];
                for (int column = 0; column <= subdivisions - row; column++) {
                    float localB = row * inverse;
                    float localC = column * inverse;
                    float localA = 1.0F - localB - localC;
                    SampleKey key = sampleKey(source, triangle, row, column);
                    float x = interpolate(triangle.first().x(), triangle.second().x(),
                            triangle.third().x(), localA, localB, localC);
                    float y = interpolate(triangle.first().y(), triangle.second().y(),
                            triangle.third().y(), localA, localB, localC);
                    float z = interpolate(triangle.first().z(), triangle.second().z(),
                            triangle.third().z(), localA, localB, localC);
                    // A node keeps the position of the first sample that created it; later samples
                    // with the same key only add their normal.
                    Node node = sampleNodes.get(key);
                    if (node == null) {
                        node = new Node(nodes.size(), index, x, y, z);
                        sampleNodes.put(key, node);
                        nodes.add(node);
                    }
                    float normalX = interpolate(triangle.first().normalX(), triangle.second().normalX(),
                            triangle.third().normalX(), localA, localB, localC);
                    float normalY = interpolate(triangle.first().normalY(), triangle.second().normalY(),
                            triangle.third().normalY(), localA, localB, localC);
                    float normalZ = interpolate(triangle.first().normalZ(), triangle.second().normalZ(),
                            triangle.third().normalZ(), localA, localB, localC);
                    float sampleNormalX = normalized(normalX, normalY, normalZ, 0);
                    float sampleNormalY = normalized(normalX, normalY, normalZ, 1);
                    float sampleNormalZ = normalized(normalX, normalY, normalZ, 2);
                    node.includeNormal(sampleNormalX, sampleNormalY, sampleNormalZ);
                    Corner corner = new Corner(corners.size(), node.index(),
                            interpolate(triangle.first().u(), triangle.second().u(),
                                    triangle.third().u(), localA, localB, localC),
                            interpolate(triangle.first().v(), triangle.second().v(),
                                    triangle.third().v(), localA, localB, localC),
                            sampleNormalX, sampleNormalY, sampleNormalZ);
                    corners.add(corner);
                    grid[row][column] = corner;
                }
            }
            // Each cell emits an upward triangle and, except at the last column of a row, a
            // downward one. Both keep the source winding, and with n = 1 the single triangle is
            // the source triangle itself.
            for (int row = 0; row < subdivisions; row++) {
                for (int column = 0; column < subdivisions - row; column++) {
                    addMicroTriangle(grid[row][column], grid[row + 1][column],
                            grid[row][column + 1], side, sourceCentroidX,
                            sourceCentroidY, sourceCentroidZ, sourceNormalX,
                            sourceNormalY, sourceNormalZ, source, targetBatch);
                    if (column < subdivisions - row - 1) {
                        addMicroTriangle(grid[row + 1][column], grid[row + 1][column + 1],
                                grid[row][column + 1], side, sourceCentroidX,
                                sourceCentroidY, sourceCentroidZ, sourceNormalX,
                                sourceNormalY, sourceNormalZ, source, targetBatch);
                    }
                }
            }
        }

        private void addMicroTriangle(Corner first, Corner second, Corner third,
                                      int side, float sourceCentroidX,
                                      float sourceCentroidY, float sourceCentroidZ,
                                      float sourceNormalX, float sourceNormalY,
                                      float sourceNormalZ,
                                      SourceTriangle source,
                                      List<MicroTriangle> targetBatch) {
            MicroTriangle triangle = new MicroTriangle(source.batch(), source.triangle(),
                    source.index(), source.triangleIndex(), first, second, third, index, side,
                    sourceCentroidX, sourceCentroidY, sourceCentroidZ,
                    sourceNormalX, sourceNormalY, sourceNormalZ);
            microTriangles.add(triangle);
            targetBatch.add(triangle);
        }

        /**
         * Keys a sample so that neighbouring triangles find the same node. Grid corners are keyed
         * by exact vertex position and edge samples by canonical edge and step. Interior samples
         * are keyed by source triangle, row and column, so interior nodes are never shared.
         */
        private SampleKey sampleKey(SourceTriangle source, OutfitMesh.Triangle triangle,
                                    int row, int column) {
            PositionKey a = PositionKey.of(triangle.first());
            PositionKey b = PositionKey.of(triangle.second());
            PositionKey c = PositionKey.of(triangle.third());
            if (row == 0 && column == 0) {
                return new VertexKey(a);
            }
            if (row == subdivisions && column == 0) {
                return new VertexKey(b);
            }
            if (row == 0 && column == subdivisions) {
                return new VertexKey(c);
            }
            if (column == 0) {
                return edgeSample(a, b, row);
            }
            if (row == 0) {
                return edgeSample(a, c, column);
            }
            // On edge b–c, the column counts steps from b toward c.
            if (row + column == subdivisions) {
                return edgeSample(b, c, column);
            }
            return new InteriorKey(source.index(), row, column);
        }

        /**
         * Counts the step from the edge's canonical first endpoint, so the same point reached from
         * either direction gets one key. Example: with 4 subdivisions, step 1 from a toward b
         * becomes step 3 when b is the canonical first endpoint.
         */
        private EdgeSampleKey edgeSample(PositionKey first, PositionKey second, int index) {
            EdgeKey edge = new EdgeKey(first, second);
            int canonicalIndex = edge.first().equals(first) ? index : subdivisions - index;
            return new EdgeSampleKey(edge, canonicalIndex);
        }

        private Component freeze() {
            int[] nodes = nodeIndices.stream().mapToInt(Integer::intValue).toArray();
            return new Component(index, subdivisions, sourceTriangles.size(),
                    minimumY, maximumY, nodes, microTriangles);
        }
    }

    private sealed interface SampleKey permits VertexKey, EdgeSampleKey, InteriorKey {}

    private record VertexKey(PositionKey position) implements SampleKey {}

    private record EdgeSampleKey(EdgeKey edge, int index) implements SampleKey {}

    private record InteriorKey(int sourceTriangle, int row, int column) implements SampleKey {}

    /**
     * Exact float bits of a vertex position, so welding needs bit-equal coordinates; 0.0 and −0.0
     * map to the same key.
     */
    private record PositionKey(int xBits, int yBits, int zBits)
            implements Comparable<PositionKey> {
        private static PositionKey of(OutfitMesh.Vertex vertex) {
            return new PositionKey(bits(vertex.x()), bits(vertex.y()), bits(vertex.z()));
        }

        /**
         * -0.0 == 0.0 is true, so negative zero is replaced by positive zero before the bits are
         * taken.
         */
        private static int bits(float value) {
            return Float.floatToIntBits(value == 0.0F ? 0.0F : value);
        }

        /**
         * Orders by unsigned raw bits, x then y then z. This gives a consistent total order for
         * canonical edges, not numeric order, since negative values sort after positive ones.
         */
        @Override
        public int compareTo(PositionKey other) {
            int byX = Integer.compareUnsigned(xBits, other.xBits);
            if (byX != 0) {
                return byX;
            }
            int byY = Integer.compareUnsigned(yBits, other.yBits);
            return byY != 0 ? byY : Integer.compareUnsigned(zBits, other.zBits);
        }
    }

    /**
     * Unordered edge: the endpoints are swapped into compareTo order, so A–B and B–A are equal
     * keys.
     */
    private record EdgeKey(PositionKey first, PositionKey second) {
        private EdgeKey {
            if (first.compareTo(second) > 0) {
                PositionKey swapped = first;
                first = second;
                second = swapped;
            }
        }
    }

    /**
     * Source triangle with its global index, its batch index and its index within the batch.
     */
    private record SourceTriangle(
            int index,
            int batchIndex,
            int triangleIndex,
            OutfitMesh.Batch batch,
            OutfitMesh.Triangle triangle
    ) {}

    /**
     * Union-find over global triangle indices, with path compression and union by rank. A rank
     * grows only when two roots of equal rank merge, so it stays at most about log2 of the
     * triangle count and fits in a byte.
     */
    private static final class DisjointSet {
        private final int[] parents;
        private final byte[] ranks;

        private DisjointSet(int size) {
            this.parents = new int[size];
            this.ranks = new byte[size];
            for (int i = 0; i < size; i++) {
                parents[i] = i;
            }
        }

        /**
         * Returns the root and points every node on the path straight at it.
         */
        private int find(int value) {
            int parent = parents[value];
            if (parent != value) {
                parents[value] = find(parent);
            }
            return parents[value];
        }

        /**
         * Attaches the lower-rank root under the higher one; on equal ranks the first root wins
         * and its rank grows by one.
         */
        private void union(int first, int second) {
            int firstRoot = find(first);
            int secondRoot = find(second);
            if (firstRoot == secondRoot) {
                return;
            }
            if (ranks[firstRoot] < ranks[secondRoot]) {
                parents[firstRoot] = secondRoot;
            } else if (ranks[firstRoot] > ranks[secondRoot]) {
                parents[secondRoot] = firstRoot;
            } else {
                parents[secondRoot] = firstRoot;
                ranks[firstRoot]++;
            }
        }
    }

    /**
     * Tracks the nearest carrier triangle seen so far for one attachment node, keeping the winning
     * weights apart from the scratch weights of the triangle under test.
     */
    private static final class ClosestPoint {
        private MicroTriangle triangle;
        private float firstWeight;
        private float secondWeight;
        private float thirdWeight;

        private float candidateFirstWeight;
        private float candidateSecondWeight;
        private float candidateThirdWeight;
        private double distanceSquared = Double.POSITIVE_INFINITY;

        /**
         * Measures the distance from the source node to the closest point of the candidate
         * triangle, in source space. Only a strictly smaller distance replaces the best, so among
         * equal distances the first triangle visited wins.
         */
        private void consider(Node source, MicroTriangle candidate,
                              Node first, Node second, Node third) {
            closestWeights(source.sourceX(), source.sourceY(), source.sourceZ(),
                    first.sourceX(), first.sourceY(), first.sourceZ(),
                    second.sourceX(), second.sourceY(), second.sourceZ(),
                    third.sourceX(), third.sourceY(), third.sourceZ());
            float closestX = first.sourceX() * candidateFirstWeight
                    + second.sourceX() * candidateSecondWeight
                    + third.sourceX() * candidateThirdWeight;
            float closestY = first.sourceY() * candidateFirstWeight
                    + second.sourceY() * candidateSecondWeight
                    + third.sourceY() * candidateThirdWeight;
            float closestZ = first.sourceZ() * candidateFirstWeight
                    + second.sourceZ() * candidateSecondWeight
                    + third.sourceZ() * candidateThirdWeight;
            double deltaX = source.sourceX() - closestX;
            double deltaY = source.sourceY() - closestY;
            double deltaZ = source.sourceZ() - closestZ;
            double candidateDistance = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (candidateDistance >= distanceSquared) {
                return;
            }
            triangle = candidate;
            firstWeight = candidateFirstWeight;
            secondWeight = candidateSecondWeight;
            thirdWeight = candidateThirdWeight;
            distanceSquared = candidateDistance;
        }

        /**
         * Finds the barycentric weights of the point on triangle ABC closest to P, by testing its
         * regions in turn: vertex A, vertex B, edge AB, vertex C, edge AC, edge BC, then the
         * interior. Example: A (0,0,0), B (1,0,0), C (0,1,0) and P (0.25, 0.25, 1) fall in the
         * interior with va = 0.5 and vb = vc = 0.25, giving weights (0.5, 0.25, 0.25).
         */
        private void closestWeights(float px, float py, float pz,
                                    float ax, float ay, float az,
                                    float bx, float by, float bz,
                                    float cx, float cy, float cz) {
            float abx = bx - ax;
            float aby = by - ay;
            float abz = bz - az;
            float acx = cx - ax;
            float acy = cy - ay;
            float acz = cz - az;
            float apx = px - ax;
            float apy = py - ay;
            float apz = pz - az;
            float d1 = dot(abx, aby, abz, apx, apy, apz);
            float d2 = dot(acx, acy, acz, apx, apy, apz);
            // P lies behind A along both edges, so A itself is closest; for the triangle above, P
            // = (−1, −1, 0) lands here.
            if (d1 <= 0.0F && d2 <= 0.0F) {
                setCandidateWeights(1.0F, 0.0F, 0.0F);
                return;
            }

            float bpx = px - bx;
            float bpy = py - by;
            float bpz = pz - bz;
            float d3 = dot(abx, aby, abz, bpx, bpy, bpz);
            float d4 = dot(acx, acy, acz, bpx, bpy, bpz);
            if (d3 >= 0.0F && d4 <= d3) {
                setCandidateWeights(0.0F, 1.0F, 0.0F);
                return;
            }

            // When vc is not positive and P projects between A and B along AB, the closest point
            // is on edge AB at fraction v = d1/(d1 − d3).
            float vc = d1 * d4 - d3 * d2;
            if (vc <= 0.0F && d1 >= 0.0F && d3 <= 0.0F) {
                float v = d1 / (d1 - d3);
                setCandidateWeights(1.0F - v, v, 0.0F);
                return;
            }

            float cpx = px - cx;
            float cpy = py - cy;
            float cpz = pz - cz;
            float d5 = dot(abx, aby, abz, cpx, cpy, cpz);
            float d6 = dot(acx, acy, acz, cpx, cpy, cpz);
            if (d6 >= 0.0F && d5 <= d6) {
                setCandidateWeights(0.0F, 0.0F, 1.0F);
                return;
            }

            float vb = d5 * d2 - d1 * d6;
            if (vb <= 0.0F && d2 >= 0.0F && d6 <= 0.0F) {
                float w = d2 / (d2 - d6);
                setCandidateWeights(1.0F - w, 0.0F, w);
                return;
            }

            float va = d3 * d6 - d5 * d4;
            if (va <= 0.0F && d4 - d3 >= 0.0F && d5 - d6 >= 0.0F) {
                float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
                setCandidateWeights(0.0F, 1.0F - w, w);
                return;
            }

            // A degenerate triangle can reach this point with a near-zero denominator; vertex A is
            // then used instead of dividing.
            float denominator = va + vb + vc;
            if (!Float.isFinite(denominator) || Math.abs(denominator) <= 1.0e-12F) {
                setCandidateWeights(1.0F, 0.0F, 0.0F);
                return;
            }

            float inverse = 1.0F / denominator;
            float v = vb * inverse;
            float w = vc * inverse;
            setCandidateWeights(1.0F - v - w, v, w);
        }

        private void setCandidateWeights(float first, float second, float third) {
            candidateFirstWeight = first;
            candidateSecondWeight = second;
            candidateThirdWeight = third;
        }

        private static float dot(float ax, float ay, float az,
                                 float bx, float by, float bz) {
            return ax * bx + ay * by + az * bz;
        }
    }
}
