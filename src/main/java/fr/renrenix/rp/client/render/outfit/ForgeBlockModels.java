/*
 * Builds the forge station's block and item models from two mesh resources. register() hooks a
 * preparable model-loading plugin: readMeshes loads and validates the meshes on the supplied
 * executor, and the resolver then maps each id in MODEL_RESOURCES to an ImportedUnbakedModel.
 * Baking recenters and scales the mesh with Bounds and turns each triangle into a quad, using
 * worldPosition and worldNormal for blocks or itemPosition for the item. One quad list is baked
 * per facing. ImportedBakedModel then picks the list that matches the block state's FACING value
 * at render time.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1100;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3665;
import net.minecraft.class_4730;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7775;
import net.minecraft.class_804;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class ForgeBlockModels {

    /**
     * Scale from mesh units to block units for placed blocks; a vertex 1.0 mesh unit from the
     * horizontal center ends up 0.64 from WORLD_CENTER.
     */
    static final float WORLD_SCALE = 0.64f;
    /**
     * Pivot on the x and z axes. The mesh's horizontal center is placed here, and rotateFacing
     * turns around it.
     */
    static final float WORLD_CENTER = 1.0f;
    /**
     * Exact triangle counts that validate() requires of the off and on meshes; a mesh with any
     * other count is rejected at load time.
     */
    static final int OFF_TRIANGLES = 962;
    static final int ON_TRIANGLES = 1034;

    /**
     * Ints per baked vertex, laid out by writeVertex as x, y, z, color, u, v, a zero word and the
     * packed normal.
     */
    private static final int VERTEX_STRIDE = 8;
    private static final int VERTICES_PER_QUAD = 4;
    /**
     * Vertex color with every channel at 0xff.
     */
    private static final int WHITE = 0xffffffff;

    private static final class_2960 OFF_RESOURCE = mesh("forge_off.astmesh");
    private static final class_2960 ON_RESOURCE = mesh("forge_on.astmesh");
    /**
     * The block-off model and the item model share OFF_RESOURCE, so the map has three keys but
     * only two distinct meshes.
     */
    private static final Map<class_2960, class_2960> MODEL_RESOURCES = Map.of(
            model("block/forge_renrenix"), OFF_RESOURCE,
            model("block/forge_renrenix_on"), ON_RESOURCE,
            model("item/forge_renrenix"), OFF_RESOURCE);

    private ForgeBlockModels() {}

    public static void register() {
        // The first function reads the meshes off-thread; the second receives that map and
        // registers a resolver that is consulted for each model id.
        PreparableModelLoadingPlugin.register(
                (resourceManager, executor) -> CompletableFuture.supplyAsync(
                        () -> readMeshes(resourceManager),
                        executor),
                (meshes, plugin) -> plugin.resolveModel().register(context -> {
                    class_2960 resource = MODEL_RESOURCES.get(context.id());
                    // Ids outside MODEL_RESOURCES return null and are left to other resolvers.
                    if (resource == null) {
                        return null;
                    }
                    // A path starting with "item/" selects the item layout. Only the off mesh gets
                    // neutral lighting, so the block-off and item models bake with shading and
                    // ambient occlusion disabled, while the on model keeps both.
                    return new ImportedUnbakedModel(
                            meshes.get(resource),
                            context.id().method_12832().startsWith("item/"),
                            OFF_RESOURCE.equals(resource));
                }));
    }

    private static Map<class_2960, OutfitMesh> readMeshes(class_3300 resourceManager) {
        Map<class_2960, OutfitMesh> meshes = new HashMap<>();
        for (class_2960 resource : MODEL_RESOURCES.values()) {
            // computeIfAbsent reads the shared OFF_RESOURCE once, even though it appears twice
            // among the values.
            meshes.computeIfAbsent(resource, key -> readMesh(resourceManager, key));
        }
        return Map.copyOf(meshes);
    }

    private static OutfitMesh readMesh(class_3300 resourceManager, class_2960 resource) {
        // Any IO or validation failure is rethrown as IllegalStateException naming the resource,
        // which completes the preparation future exceptionally.
        try (InputStream input = resourceManager.open(resource)) {
            OutfitMesh mesh = OutfitMeshLoader.read(input, resource);
            validate(mesh, resource);
            return mesh;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Unable to load supplied forge mesh " + resource,
                    exception);
        }
    }

    /**
     * Enforces the layout the baking code relies on: the expected asset id, exactly one material,
     * and exactly one STATIC batch with the expected triangle count and a TEXTURE material that
     * points at the expected texture. For example, the particle sprite is read from
     * materials().get(0).
     */
    private static void validate(OutfitMesh mesh, class_2960 resource) {
        int expectedTriangles;
        String expectedAsset;
        class_2960 expectedTexture;
        if (OFF_RESOURCE.equals(resource)) {
            expectedTriangles = OFF_TRIANGLES;
            expectedAsset = "renrenix_rp:static/forge_off";
            expectedTexture = model("block/forge/four_off");
        } else if (ON_RESOURCE.equals(resource)) {
            expectedTriangles = ON_TRIANGLES;
            expectedAsset = "renrenix_rp:static/forge_on";
            expectedTexture = model("block/forge/four_on");
        } else {
            throw new IllegalStateException("Unknown forge resource " + resource);
        }

        List<OutfitMesh.Batch> batches = mesh.batches(OutfitCatalog.Part.STATIC);
        if (!expectedAsset.equals(mesh.assetId())
                || mesh.materials().size() != 1
                || batches.size() != 1
                || batches.get(0).triangles().size() != expectedTriangles
                || batches.get(0).material().kind() != OutfitMesh.MaterialKind.TEXTURE
                || !expectedTexture.equals(batches.get(0).material().texture())) {
            throw new IllegalStateException("Supplied forge contract changed for " + resource);
        }
    }

    private static class_2960 model(String path) {
        return new class_2960("renrenix_rp", path);
    }

    private static class_2960 mesh(String name) {
        return model("static/" + name);
    }

    /**
     * Computes the axis-aligned box over every vertex of the STATIC batches. The min and max
     * values start at opposite infinities, so a mesh with no vertices leaves minX infinite, and
     * the finite check rejects it.
     */
    private static Bounds bounds(OutfitMesh mesh) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (OutfitMesh.Batch batch : mesh.batches(OutfitCatalog.Part.STATIC)) {
            for (OutfitMesh.Triangle triangle : batch.triangles()) {
                for (OutfitMesh.Vertex vertex : List.of(
                        triangle.first(),
                        triangle.second(),
                        triangle.third())) {
                    minX = Math.min(minX, vertex.x());
                    minY = Math.min(minY, vertex.y());
                    minZ = Math.min(minZ, vertex.z());
                    maxX = Math.max(maxX, vertex.x());
                    maxY = Math.max(maxY, vertex.y());
                    maxZ = Math.max(maxZ, vertex.z());
                }
            }
        }
        if (!Float.isFinite(minX)) {
            throw new IllegalStateException("Empty supplied forge mesh");
        }
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Centers the mesh in x and z, rests its lowest point on y=0 and scales by WORLD_SCALE. It
     * then swaps the axes around WORLD_CENTER (mesh x becomes +z, mesh z becomes -x) before
     * rotating for the facing. Example: mesh x=2 with centerX 0 gives sourceX 1.28 and z=2.28 at
     * field_11043.
     */
    static Vector3f worldPosition(OutfitMesh.Vertex vertex, Bounds bounds, class_2350 facing) {
        float sourceX = (vertex.x() - bounds.centerX()) * WORLD_SCALE;
        float sourceY = (vertex.y() - bounds.minY()) * WORLD_SCALE;
        float sourceZ = (vertex.z() - bounds.centerZ()) * WORLD_SCALE;
        return rotateFacing(
                new Vector3f(WORLD_CENTER - sourceZ, sourceY, WORLD_CENTER + sourceX),
                facing);
    }

    /**
     * Applies the same axis swap as worldPosition to the normal, then the facing rotation, and
     * renormalizes the result.
     */
    static Vector3f worldNormal(OutfitMesh.Vertex vertex, class_2350 facing) {
        return rotateNormal(
                new Vector3f(-vertex.normalZ(), vertex.normalY(), vertex.normalX()),
                facing).normalize();
    }

    /**
     * Fits the mesh into a unit cube centered on 0.5. Dividing every axis by the largest extent
     * keeps the proportions, so the longest side spans exactly 0 to 1. Example: extents 4, 2 and 3
     * give a scale of 0.25, and y then runs from 0.25 to 0.75.
     */
    private static Vector3f itemPosition(OutfitMesh.Vertex vertex, Bounds bounds) {
        float scale = 1.0f / bounds.maximumExtent();
        float sourceX = (vertex.x() - bounds.centerX()) * scale;
        float sourceY = (vertex.y() - bounds.centerY()) * scale;
        float sourceZ = (vertex.z() - bounds.centerZ()) * scale;
        return new Vector3f(
                0.5f - sourceZ,
                0.5f + sourceY,
                0.5f + sourceX);
    }

    /**
     * Turns a position given in the field_11043 orientation about the vertical axis through
     * WORLD_CENTER. field_11035 is a half turn, and field_11034 and field_11039 are opposite
     * quarter turns; any other value is returned unchanged. Example: an offset of x=0.5, z=0
     * becomes (1.0, y, 1.5) for field_11034.
     */
    private static Vector3f rotateFacing(Vector3f north, class_2350 facing) {
        float x = north.x() - WORLD_CENTER;
        float z = north.z() - WORLD_CENTER;
        return switch (facing) {
            case field_11043 -> north;
            case field_11035 -> new Vector3f(WORLD_CENTER - x, north.y(), WORLD_CENTER - z);
            case field_11034 -> new Vector3f(WORLD_CENTER - z, north.y(), WORLD_CENTER + x);
            case field_11039 -> new Vector3f(WORLD_CENTER + z, north.y(), WORLD_CENTER - x);
            default -> north;
        };
    }

    /**
     * Uses the same turns as rotateFacing but without the pivot, because normals are directions.
     * The two must stay in step so that lighting follows the rotated geometry.
     */
    private static Vector3f rotateNormal(Vector3f north, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> north;
            case field_11035 -> new Vector3f(-north.x(), north.y(), -north.z());
            case field_11034 -> new Vector3f(-north.z(), north.y(), north.x());
            case field_11039 -> new Vector3f(north.z(), north.y(), -north.x());
            default -> north;
        };
    }

    /**
     * Bakes one quad from a triangle. Its face direction comes from class_2350.method_10147
     * applied to the summed normals of the three real vertices; the repeated fourth vertex is left
     * out of the sum. The tint index is -1, and shading is the inverse of neutralLighting.
     */
    private static class_777 bakeTriangle(
            OutfitMesh.Triangle triangle,
            class_1058 sprite,
            Bounds bounds,
            class_2350 facing,
            boolean itemModel,
            boolean neutralLighting) {
        int[] data = new int[VERTEX_STRIDE * VERTICES_PER_QUAD];
        // The third vertex is repeated so the triangle fills a quad slot.
        OutfitMesh.Vertex[] vertices = {
                triangle.first(),
                triangle.second(),
                triangle.third(),
                triangle.third() };
        Vector3f averageNormal = new Vector3f();
        for (int index = 0; index < vertices.length; index++) {
            OutfitMesh.Vertex source = vertices[index];
            Vector3f position = itemModel
                    ? itemPosition(source, bounds)
                    : worldPosition(source, bounds, facing);
            // Item normals get only the axis swap with no facing rotation, which matches
            // itemPosition, as it also skips rotation.
            Vector3f normal = itemModel
                    ? new Vector3f(-source.normalZ(), source.normalY(),
                            source.normalX()).normalize()
                    : worldNormal(source, facing);
            if (index < 3) {
                averageNormal.add(normal);
            }
            writeVertex(data, index, position, source.u(), source.v(), normal, sprite);
        }
        class_2350 face = class_2350.method_10147(
                averageNormal.x(), averageNormal.y(), averageNormal.z());
        return new class_777(data, -1, face, sprite, !neutralLighting);
    }

    private static void writeVertex(
            int[] data,
            int vertexIndex,
            Vector3f position,
            float u,
            float v,
            Vector3f normal,
            class_1058 sprite) {
        // Each vertex occupies VERTEX_STRIDE ints from vertexIndex * 8, so index 3 fills ints 24
        // to 31 of the 32-int array.
        int offset = vertexIndex * VERTEX_STRIDE;
        data[offset] = Float.floatToRawIntBits(position.x());
        data[offset + 1] = Float.floatToRawIntBits(position.y());
        data[offset + 2] = Float.floatToRawIntBits(position.z());
        data[offset + 3] = WHITE;
        // Scaling by 16 treats u and v as 0..1 fractions of the sprite, because these sprite
        // methods take coordinates in the 0..16 range.
        data[offset + 4] = Float.floatToRawIntBits(sprite.method_4580(u * 16.0));
        data[offset + 5] = Float.floatToRawIntBits(sprite.method_4570(v * 16.0));
        data[offset + 6] = 0;
        data[offset + 7] = packNormal(normal);
    }

    /**
     * Packs x, y and z as signed bytes into the low three bytes and leaves the top byte zero.
     * Example: (0, 1, 0) packs to 0x007f00.
     */
    private static int packNormal(Vector3f normal) {
        return packNormalComponent(normal.x())
                | packNormalComponent(normal.y()) << 8
                | packNormalComponent(normal.z()) << 16;
    }

    private static int packNormalComponent(float component) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, component));
        // Clamping keeps the value within one signed byte, and the mask stores negatives as two's
        // complement: -1.0 becomes -127, stored as 0x81.
        return Math.round(clamped * 127.0f) & 0xff;
    }

    private static class_809 itemTransformations() {
        // The left-hand variants differ from the right-hand ones only by a yaw of 225 instead of
        // 45.
        class_804 thirdRight = transform(75, 45, 0, 0, 1.5f, 0, 0.2f);
        class_804 thirdLeft = transform(75, 225, 0, 0, 1.5f, 0, 0.2f);
        class_804 firstRight = transform(0, 45, 0, 0, 0, 0, 0.216f);
        class_804 firstLeft = transform(0, 225, 0, 0, 0, 0, 0.216f);
        class_804 gui = transform(28, 225, 0, 0, -1.25f, 0, 0.336f);
        class_804 ground = transform(0, 0, 0, 0, 2, 0, 0.16f);
        class_804 fixed = transform(0, 180, 0, 0, -1, 0, 0.336f);
        return new class_809(
                thirdLeft,
                thirdRight,
                firstLeft,
                firstRight,
                class_804.field_4284,
                gui,
                ground,
                fixed);
    }

    /**
     * Translations are given in sixteenths of a block and divided by 16, so 1.5 becomes 0.09375.
     * The scale is applied equally on all three axes.
     */
    private static class_804 transform(
            float rotationX, float rotationY, float rotationZ,
            float translationX, float translationY, float translationZ,
            float scale) {
        return new class_804(
                new Vector3f(rotationX, rotationY, rotationZ),
                new Vector3f(
                        translationX / 16.0f,
                        translationY / 16.0f,
                        translationZ / 16.0f),
                new Vector3f(scale, scale, scale));
    }

    /**
     * Axis-aligned box in mesh units. Its helpers give the midpoints and the largest side length
     * that the position mappers use.
     */
    record Bounds(
            float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ) {

        private float centerX() {
            return (minX + maxX) * 0.5f;
        }

        private float centerY() {
            return (minY + maxY) * 0.5f;
        }

        private float centerZ() {
            return (minZ + maxZ) * 0.5f;
        }

        private float maximumExtent() {
            return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        }
    }

    /**
     * Holds a loaded mesh until baking. It reports no dependencies and resolves no parents,
     * because all of its geometry comes from the mesh.
     */
    private static final class ImportedUnbakedModel implements class_1100 {

        private final OutfitMesh mesh;
        private final boolean itemModel;
        private final boolean neutralLighting;

        private ImportedUnbakedModel(
                OutfitMesh mesh, boolean itemModel, boolean neutralLighting) {
            this.mesh = mesh;
            this.itemModel = itemModel;
            this.neutralLighting = neutralLighting;
        }

        @Override
        public Collection<class_2960> method_4755() {
            return List.of();
        }

        @Override
        public void method_45785(Function<class_2960, class_1100> modelLoader) {}

        /**
         * Ignores the supplied settings and handles rotation by baking a separate quad list per
         * facing. The item model bakes only field_11043, and block models bake each direction in
         * class_2350.class_2353.field_11062. The particle sprite is the single material's texture.
         */
        @Override
        public class_1087 method_4753(
                class_7775 baker,
                Function<class_4730, class_1058> textureGetter,
                class_3665 ignoredSettings,
                class_2960 modelId) {
            // Bounds are computed once per bake so that every facing shares the same centering.
            Bounds bounds = bounds(mesh);
            EnumMap<class_2350, List<class_777>> quadsByFacing =
                    new EnumMap<>(class_2350.class);

            for (class_2350 facing : itemModel
                    ? List.of(class_2350.field_11043)
                    : class_2350.class_2353.field_11062) {
                List<class_777> quads = new ArrayList<>();
                for (OutfitMesh.Batch batch : mesh.batches(OutfitCatalog.Part.STATIC)) {
                    // Each batch's texture is looked up as a sprite in the class_1059.field_5275
                    // atlas.
                    class_1058 sprite = textureGetter.apply(new class_4730(
                            class_1059.field_5275,
                            batch.material().texture()));
                    for (OutfitMesh.Triangle triangle : batch.triangles()) {
                        quads.add(bakeTriangle(
                                triangle,
                                sprite,
                                bounds,
                                facing,
                                itemModel,
                                neutralLighting));
                    }
                }
                quadsByFacing.put(facing, List.copyOf(quads));
            }

            class_1058 particle = textureGetter.apply(new class_4730(
                    class_1059.field_5275,
                    mesh.materials().get(0).texture()));
            // Item models get the custom display transforms from itemTransformations; block models
            // use class_809.field_4301. Ambient occlusion follows the same flag as shading.
            return new ImportedBakedModel(
                    Map.copyOf(quadsByFacing),
                    particle,
                    itemModel ? itemTransformations() : class_809.field_4301,
                    !neutralLighting);
        }
    }

    /**
     * Serves the pre-rotated quad lists. All quads sit in the unculled list, so none of them is
     * dropped per side.
     */
    private static final class ImportedBakedModel implements class_1087 {

        private final Map<class_2350, List<class_777>> quadsByFacing;
        private final class_1058 particle;
        private final class_809 transformations;
        private final boolean ambientOcclusion;

        private ImportedBakedModel(
                Map<class_2350, List<class_777>> quadsByFacing,
                class_1058 particle,
                class_809 transformations,
                boolean ambientOcclusion) {
            this.quadsByFacing = quadsByFacing;
            this.particle = particle;
            this.transformations = transformations;
            this.ambientOcclusion = ambientOcclusion;
        }

        @Override
        public List<class_777> method_4707(
                @Nullable class_2680 state,
                @Nullable class_2350 face,
                class_5819 random) {
            // Per-face queries return nothing because every quad was stored under the null face.
            if (face != null) {
                return List.of();
            }
            // A null state, or a state without FACING, falls back to field_11043. getOrDefault
            // also covers facings that were never baked, which includes any facing requested from
            // the item model.
            class_2350 facing = state != null && state.method_28498(ForgeStationBlock.FACING)
                    ? state.method_11654(ForgeStationBlock.FACING)
                    : class_2350.field_11043;
            return quadsByFacing.getOrDefault(
                    facing, quadsByFacing.get(class_2350.field_11043));
        }

        @Override
        public boolean method_4708() {
            return ambientOcclusion;
        }

        @Override
        public boolean method_4712() {
            return true;
        }

        @Override
        public boolean method_24304() {
            return true;
        }

        @Override
        public boolean method_4713() {
            return false;
        }

        @Override
        public class_1058 method_4711() {
            return particle;
        }

        @Override
        public class_809 method_4709() {
            return transformations;
        }

        @Override
        public class_806 method_4710() {
            return class_806.field_4292;
        }
    }
}
