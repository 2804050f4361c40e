package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_2960;

/** Immutable material/part geometry extracted from a loaded OBJ/MTL pair. */
final class OutfitMesh {
    private final String assetId;
    private final String copyright;
    private final String sourceObjSha256;
    private final String sourceMtlSha256;
    private final List<Material> materials;
    private final Map<OutfitCatalog.Part, List<Batch>> batches;
    /**
     * volatile so that a topology written inside the synchronized block is seen fully built by
     * threads that read it without the lock.
     */
    private volatile OutfitClothTopology clothTopology;

    OutfitMesh(String assetId, String copyright, String sourceObjSha256,
            String sourceMtlSha256, List<Material> materials,
            Map<OutfitCatalog.Part, List<Batch>> batches) {
        this.assetId = Objects.requireNonNull(assetId, "assetId");
        this.copyright = Objects.requireNonNull(copyright, "copyright");
        this.sourceObjSha256 = Objects.requireNonNull(
                sourceObjSha256,
                "sourceObjSha256");
        this.sourceMtlSha256 = Objects.requireNonNull(
                sourceMtlSha256,
                "sourceMtlSha256");
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values,
        // so a null material or a null batch list fails here.
        this.materials = List.copyOf(materials);
        EnumMap<OutfitCatalog.Part, List<Batch>> copy =
                new EnumMap<>(OutfitCatalog.Part.class);
        batches.forEach((part, partBatches) ->
                copy.put(part, List.copyOf(partBatches)));
        this.batches = Map.copyOf(copy);
    }

    String assetId() {
        return assetId;
    }

    String copyright() {
        return copyright;
    }

    String sourceObjSha256() {
        return sourceObjSha256;
    }

    String sourceMtlSha256() {
        return sourceMtlSha256;
    }

    List<Material> materials() {
        return materials;
    }

    /**
     * A part missing from the map yields an empty list rather than null, so callers can iterate
     * without a check.
     */
    List<Batch> batches(OutfitCatalog.Part part) {
        return batches.getOrDefault(part, List.of());
    }

    boolean hasPart(OutfitCatalog.Part part) {
        return !batches(part).isEmpty();
    }

    /**
     * Returns the cloth topology for this mesh, built lazily once with
     * double-checked locking.
     */
    OutfitClothTopology clothTopology() {
        // Reading the volatile field once into a local lets the common, already-built case return
        // without taking the lock.
        OutfitClothTopology topology = clothTopology;
        if (topology != null) {
            return topology;
        }
        synchronized (this) {
            // Read again under the lock, because another thread may have built the topology while
            // this one waited; this keeps the build to a single run.
            topology = clothTopology;
            if (topology == null) {
                topology = OutfitClothTopology.build(this);
                clothTopology = topology;
            }
        }
        return topology;
    }

    /** Number of MTL materials represented by this immutable mesh. */
    int materialCount() {
        return materials.size();
    }

    /** Number of equipment parts that have a batch list. */
    int partCount() {
        // Counts map keys, so a part given an empty batch list counts here even though hasPart
        // returns false for it.
        return batches.size();
    }

    /** Number of per-material, per-part triangle batches. */
    int batchCount() {
        return batches.values().stream().mapToInt(List::size).sum();
    }

    /** Total triangle count represented by the immutable batches. */
    int triangleCount() {
        return batches.values().stream()
                .flatMap(Collection::stream)
                .mapToInt(batch -> batch.triangles().size())
                .sum();
    }

    /** Combined extents of the given parts, offset by each part's pivot. */
    Bounds globalBounds(Collection<OutfitCatalog.Part> parts) {
        // Example: a vertex at x = 1 in a part whose pivotX is 5 widens the box to include x = 6;
        // if no listed part has triangles, the box stays empty.
        Bounds bounds = new Bounds();
        for (OutfitCatalog.Part part : parts) {
            for (Batch batch : batches(part)) {
                for (Triangle triangle : batch.triangles()) {
                    bounds.include(triangle.first(), part);
                    bounds.include(triangle.second(), part);
                    bounds.include(triangle.third(), part);
                }
            }
        }
        return bounds;
    }

    enum MaterialKind {
        TEXTURE,
        FLAT
    }

    enum RenderType {
        OPAQUE,
        CUTOUT,
        TRANSLUCENT
    }

    record Material(String sourceName, MaterialKind kind,
            class_2960 texture, String sourceTextureSha256, float red,
            float green, float blue, float alpha, RenderType renderType,
            boolean doubleSided) {
        Material {
            Objects.requireNonNull(sourceName, "sourceName");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(texture, "texture");
            Objects.requireNonNull(sourceTextureSha256,
                    "sourceTextureSha256");
            Objects.requireNonNull(renderType, "renderType");
        }

        /**
         * Convenience form that defaults to CUTOUT rendering and double-sided faces.
         */
        Material(String sourceName, MaterialKind kind,
                class_2960 texture, String sourceTextureSha256, float red,
                float green, float blue, float alpha) {
            this(
                    sourceName,
                    kind,
                    texture,
                    sourceTextureSha256,
                    red,
                    green,
                    blue,
                    alpha,
                    RenderType.CUTOUT,
                    true);
        }
    }

    record Batch(Material material, RenderType renderType,
            boolean doubleSided, List<Triangle> triangles) {
        Batch {
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(renderType, "renderType");
            triangles = List.copyOf(triangles);
        }

        /**
         * Inherits the render type and sidedness from the material; the canonical constructor lets
         * a batch override both.
         */
        Batch(Material material, List<Triangle> triangles) {
            this(
                    material,
                    material.renderType(),
                    material.doubleSided(),
                    triangles);
        }
    }

    record Triangle(Vertex first, Vertex second, Vertex third) {
    }

    record Vertex(float x, float y, float z, float u, float v,
            float normalX, float normalY, float normalZ) {
    }

    static final class Bounds {
        /**
         * Starting at positive and negative infinity means the first included vertex sets both the
         * minimum and the maximum on every axis.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        private void include(Vertex vertex, OutfitCatalog.Part part) {
            float x = vertex.x() + part.pivotX();
            float y = vertex.y() + part.pivotY();
            float z = vertex.z() + part.pivotZ();
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        boolean isEmpty() {
            // Checking minX alone is enough because include updates all six fields together; while
            // empty, the centers are NaN (infinity plus negative infinity) and maximumExtent is
            // negative infinity.
            return !Float.isFinite(minX);
        }

        float centerX() {
            return (minX + maxX) * 0.5F;
        }

        float centerY() {
            return (minY + maxY) * 0.5F;
        }

        float centerZ() {
            return (minZ + maxZ) * 0.5F;
        }

        /**
         * Largest side across the three axes; a 2 by 6 by 1 box gives 6.
         */
        float maximumExtent() {
            return Math.max(
                    maxX - minX,
                    Math.max(maxY - minY, maxZ - minZ));
        }
    }
}
