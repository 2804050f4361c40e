/*
 * Replaces four alchemy-station block models with meshes read from custom JSON files. Fabric's
 * preparable model loading plugin parses and checks every mesh on the loader's executor, then the
 * resolver hands out an unbaked model for each mapped id. Parsing scales each element corner about
 * the centre of the source bounds, shifts it, and keeps single-axis rotations and per-face UVs.
 * Baking builds one quad list per horizontal facing, and the baked model picks a list from the
 * block state's FACING property at render time. Any malformed file stops the load with an
 * IllegalStateException.
 */
package fr.renrenix.rp.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.blocks.AlchemyStationBlock;

import java.io.BufferedReader;
import java.io.IOException;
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
import net.minecraft.class_1086;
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
import net.minecraft.class_783;
import net.minecraft.class_787;
import net.minecraft.class_789;
import net.minecraft.class_796;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Static holder with a private constructor; register() is its only public entry point.
 */
public final class AlchemyTableBlockModels {
    /**
     * The mesh file's "format" field must equal this tag exactly, or the file is rejected.
     */
    private static final String FORMAT = "renrenix_blockbench_mesh_v2";
    /**
     * Keys are the block model ids the resolver intercepts and values are the mesh files that
     * replace them, one per off/on and plain/extension pairing; Map.of fails class initialisation
     * on a duplicate key.
     */
    private static final Map<class_2960, class_2960> MODEL_RESOURCES = Map.of(
            model("alambic_renrenix"),
            mesh("table_alchimie_v10_pj_20260808_exact_off_foot.json"),
            model("alambic_renrenix_on"),
            mesh("table_alchimie_v10_pj_20260808_exact_on_foot.json"),
            model("alambic_renrenix_extension"),
            mesh("table_alchimie_v10_pj_20260808_exact_off_head.json"),
            model("alambic_renrenix_extension_on"),
            mesh("table_alchimie_v10_pj_20260808_exact_on_head.json")
    );

    private AlchemyTableBlockModels() {
    }

    public static void register() {
        // The prepare stage runs readMeshes off-thread; its result reaches the second lambda as
        // loadedMeshes, and a parse failure fails the returned future.
        PreparableModelLoadingPlugin.register((resourceManager, executor) -> CompletableFuture.supplyAsync(
                () -> readMeshes(resourceManager),
                executor
        ), (loadedMeshes, plugin) -> plugin.resolveModel().register(context -> {
            // Returning null for an unmapped id leaves that model to the normal loading path.
            class_2960 resource = MODEL_RESOURCES.get(context.id());
            // The lookup cannot miss, because readMeshes loads every value of MODEL_RESOURCES.
            return resource == null ? null : new ImportedUnbakedModel(loadedMeshes.get(resource));
        }));
    }

    private static Map<class_2960, Mesh> readMeshes(class_3300 resourceManager) {
        Map<class_2960, Mesh> meshes = new HashMap<>();
        for (class_2960 resource : MODEL_RESOURCES.values()) {
            // computeIfAbsent reads a mesh only once even if several model ids point at the same
            // file.
            meshes.computeIfAbsent(resource, key -> readMesh(resourceManager, key));
        }
        // An immutable copy is what crosses from the prepare thread to the resolver.
        return Map.copyOf(meshes);
    }

    private static Mesh readMesh(class_3300 resourceManager, class_2960 resource) {
        try (BufferedReader reader = resourceManager.openAsReader(resource)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing "format" key gives a NullPointerException here, which the catch below
            // wraps like any other failure.
            if (!FORMAT.equals(root.get("format").getAsString())) {
                throw new IllegalStateException("Unsupported alchemy-table mesh: " + resource);
            }

            class_2960 texture = new class_2960(root.get("texture").getAsString());
            JsonArray runtimeScale = root.getAsJsonArray("runtime_scale");
            if (runtimeScale == null || runtimeScale.size() != 3) {
                throw new IllegalStateException("Invalid alchemy-table runtime scale: " + resource);
            }
            // Only a uniform scale within the accepted range is allowed.
            float uniformScale = runtimeScale.get(0).getAsFloat();
            // For example, [1.5, 1.5, 1.5] passes, while [1.5, 1.5, 1.6], [2.6, 2.6, 2.6] or [0.5,
            // 0.5, 0.5] are rejected, as is any other value in "runtime_scaling".
            if (uniformScale < 1.0F || uniformScale > 2.5F
                    || Math.abs(runtimeScale.get(1).getAsFloat() - uniformScale) > 1.0E-6F
                    || Math.abs(runtimeScale.get(2).getAsFloat() - uniformScale) > 1.0E-6F
                    || !"uniform_about_source_center".equals(root.get("runtime_scaling").getAsString())) {
                throw new IllegalStateException("Unsafe non-uniform alchemy-table scale: " + resource);
            }
            JsonArray runtimeTranslation = root.getAsJsonArray("runtime_translation");
            if (runtimeTranslation == null || runtimeTranslation.size() != 3) {
                throw new IllegalStateException("Invalid alchemy-table runtime translation: " + resource);
            }
            // The translation is added after scaling, in the same units as the element
            // coordinates.
            Vector3f translation = vector(runtimeTranslation);
            // The horizontal offset must stay within half a block and the vertical offset must be zero.
            if (Math.abs(translation.x) > 8.0F
                    || Math.abs(translation.y) > 1.0E-6F
                    || Math.abs(translation.z) > 8.0F
                    || !"rear_edge_inside_block_boundary".equals(root.get("placement_alignment").getAsString())) {
                throw new IllegalStateException("Unsafe alchemy-table wall alignment: " + resource);
            }
            // Because this offset must be within 1.0E-6 of zero, subtracting it from the pivot
            // below barely moves it.
            float localXOffset = root.get("local_x_offset").getAsFloat();
            String part = root.get("part").getAsString();
            if (!"canonical_foot".equals(root.get("render_anchor").getAsString())
                    || (!"foot".equals(part) && !"head".equals(part))
                    || Math.abs(localXOffset) > 1.0E-6F) {
                throw new IllegalStateException("Unsafe alchemy-table render anchor: " + resource);
            }
            JsonObject bounds = root.getAsJsonObject("source").getAsJsonObject("bounds");
            JsonArray minimum = bounds.getAsJsonArray("min");
            JsonArray maximum = bounds.getAsJsonArray("max");
            // The pivot is the horizontal centre of the source bounds at height zero, so scaling
            // grows the mesh outward and upward from its floor. For example, min x 0 and max x 32
            // with min z 2 and max z 14 give a pivot of (16, 0, 8).
            Vector3f pivot = new Vector3f(
                    (minimum.get(0).getAsFloat() + maximum.get(0).getAsFloat()) * 0.5F - localXOffset,
                    0.0F,
                    (minimum.get(2).getAsFloat() + maximum.get(2).getAsFloat()) * 0.5F
            );

            List<Element> elements = new ArrayList<>();
            for (JsonElement entry : root.getAsJsonArray("elements")) {
                elements.add(readElement(entry.getAsJsonObject(), resource, uniformScale, pivot, translation));
            }
            // The declared element_count catches a truncated elements array.
            if (elements.size() != root.get("element_count").getAsInt()) {
                throw new IllegalStateException("Incomplete alchemy-table mesh: " + resource);
            }
            int exportedElementCount = root.getAsJsonObject("source").get("exported_element_count").getAsInt();
            // The foot mesh must carry every exported element and the head mesh must be empty, so
            // the whole visual is drawn from the foot block.
            if (("foot".equals(part) && elements.size() != exportedElementCount)
                    || ("head".equals(part) && !elements.isEmpty())) {
                throw new IllegalStateException("Non-canonical alchemy-table visual split: " + resource);
            }
            return new Mesh(texture, List.copyOf(elements));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to load alchemy-table mesh " + resource, exception);
        }
    }

    private static Element readElement(
            JsonObject json,
            class_2960 resource,
            float uniformScale,
            Vector3f pivot,
            Vector3f translation
    ) {
        // With scale 1.5, a pivot x of 16 and translation x of 4, a corner at x 0 becomes (0 - 16)
        // * 1.5 + 16 + 4 = -4.
        Vector3f from = transformPoint(vector(json.getAsJsonArray("from")), uniformScale, pivot, translation);
        Vector3f to = transformPoint(vector(json.getAsJsonArray("to")), uniformScale, pivot, translation);
        // The rotation origin gets the same transform as the element corners.
        Vector3f origin = transformPoint(vector(json.getAsJsonArray("origin")), uniformScale, pivot, translation);

        JsonArray rotations = json.getAsJsonArray("rotation");
        if (rotations.size() != 3) {
            throw new IllegalStateException("Invalid rotation vector in " + resource);
        }
        // At most one component may be non-zero (beyond 1.0E-6); its index picks the axis and its
        // value becomes the angle, and a second non-zero component rejects the element.
        class_2350.class_2351 rotationAxis = null;
        float angle = 0.0F;
        for (int axisIndex = 0; axisIndex < 3; axisIndex++) {
            float candidate = rotations.get(axisIndex).getAsFloat();
            if (Math.abs(candidate) <= 1.0E-6F) {
                continue;
            }
            if (rotationAxis != null) {
                throw new IllegalStateException("Multi-axis cube in " + resource);
            }
            // Index 0, 1 and 2 select the first, second and third axis constants, the same ones
            // hasPositiveArea treats as x, y and z.
            rotationAxis = switch (axisIndex) {
                case 0 -> class_2350.class_2351.field_11048;
                case 1 -> class_2350.class_2351.field_11052;
                default -> class_2350.class_2351.field_11051;
            };
            angle = candidate;
        }
        // No rotation is stored when all three components are zero, e.g. [0, 0, 0]; [0, 22.5, 0]
        // gives the second axis at 22.5.
        class_789 rotation = rotationAxis == null ? null : new class_789(
                // class_789 stores the pivot already converted to block-space model units.
                origin.mul(0.0625F),
                rotationAxis,
                angle,
                json.get("rescale").getAsBoolean()
        );

        EnumMap<class_2350, Face> faces = new EnumMap<>(class_2350.class);
        JsonObject faceJson = json.getAsJsonObject("faces");
        for (Map.Entry<String, JsonElement> entry : faceJson.entrySet()) {
            // An unrecognised face name yields null, which is turned into an error here.
            class_2350 direction = class_2350.method_10168(entry.getKey());
            if (direction == null) {
                throw new IllegalStateException("Unknown cube face in " + resource + ": " + entry.getKey());
            }
            JsonObject value = entry.getValue().getAsJsonObject();
            JsonArray uv = value.getAsJsonArray("uv");
            // UVs are read as exactly four floats, and a face without "rotation" defaults to 0.
            faces.put(direction, new Face(
                    new float[] {uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(), uv.get(3).getAsFloat()},
                    value.has("rotation") ? value.get("rotation").getAsInt() : 0
            ));
        }
        // EnumMap keys are unique, so this size check means every direction must have a face.
        if (faces.size() != class_2350.values().length) {
            throw new IllegalStateException("Incomplete cube faces in " + resource);
        }
        // Emission must lie in 0 to 15 inclusive.
        int lightEmission = json.get("light_emission").getAsInt();
        if (lightEmission < 0 || lightEmission > 15) {
            throw new IllegalStateException("Invalid light emission in " + resource);
        }
        return new Element(from, to, rotation, json.get("shade").getAsBoolean(), lightEmission, Map.copyOf(faces));
    }

    /**
     * Reads the first three entries; a shorter array throws, which the mesh loader wraps.
     */
    private static Vector3f vector(JsonArray values) {
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    // Scales the point about the pivot, then applies the translation.
    private static Vector3f transformPoint(Vector3f point, float scale, Vector3f pivot, Vector3f translation) {
        // The JOML calls modify and return the passed vector, so callers hand in fresh vectors
        // from vector().
        return point.sub(pivot).mul(scale).add(pivot).add(translation);
    }

    /**
     * Model ids the resolver matches against, under the renrenix_rp namespace and the block/ path.
     */
    private static class_2960 model(String name) {
        return new class_2960("renrenix_rp", "block/" + name);
    }

    /**
     * Mesh files live under renrenix_models/ in the same namespace.
     */
    private static class_2960 mesh(String name) {
        return new class_2960("renrenix_rp", "renrenix_models/" + name);
    }

    /**
     * Parsed mesh: the texture id used for the sprite and the transformed elements.
     */
    private record Mesh(class_2960 texture, List<Element> elements) {
    }

    /**
     * One box of the mesh, with corners already transformed and an optional single-axis rotation.
     */
    private record Element(
            Vector3f from,
            Vector3f to,
            @Nullable class_789 rotation,
            boolean shade,
            int lightEmission,
            Map<class_2350, Face> faces
    ) {
    }

    /**
     * uv holds four floats; the array is mutable, so baking clones it.
     */
    private record Face(float[] uv, int rotation) {
    }

    /**
     * Unbaked form of one mesh; it has no parents or other model dependencies.
     */
    private static final class ImportedUnbakedModel implements class_1100 {
        private final Mesh mesh;

        private ImportedUnbakedModel(Mesh mesh) {
            this.mesh = mesh;
        }

        @Override
        public Collection<class_2960> method_4755() {
            // An empty dependency list means the loader resolves nothing else for this model.
            return List.of();
        }

        @Override
        public void method_45785(Function<class_2960, class_1100> modelLoader) {
        }

        /**
         * The settings argument is ignored; four variants are baked instead, one per horizontal
         * facing.
         */
        @Override
        public class_1087 method_4753(
                class_7775 baker,
                Function<class_4730, class_1058> textureGetter,
                class_3665 ignoredSettings,
                class_2960 modelId
        ) {
            // The mesh texture is looked up in the atlas named by class_1059.field_5275 and shared
            // by every quad and the particle.
            class_4730 spriteId = new class_4730(class_1059.field_5275, mesh.texture());
            class_1058 sprite = textureGetter.apply(spriteId);
            class_796 factory = new class_796();
            EnumMap<class_2350, List<class_777>> quadsByFacing = new EnumMap<>(class_2350.class);

            // The directions iterated here must be only the four that settingsForFacing handles,
            // or baking throws.
            for (class_2350 facing : class_2350.class_2353.field_11062) {
                class_3665 settings = settingsForFacing(facing);
                // Capacity assumes up to six faces per element.
                List<class_777> quads = new ArrayList<>(mesh.elements().size() * 6);
                for (Element element : mesh.elements()) {
                    for (var entry : element.faces().entrySet()) {
                        // Degenerate faces are skipped rather than baked as zero-area quads.
                        if (!hasPositiveArea(element, entry.getKey())) {
                            continue;
                        }
                        Face sourceFace = entry.getValue();
                        // Cloning gives each baked face its own UV array, separate from the stored
                        // Face and from the other facings.
                        class_787 texture = new class_787(sourceFace.uv().clone(), sourceFace.rotation());
                        class_783 face = new class_783(null, -1, "#atlas", texture);
                        quads.add(factory.method_3468(
                                element.from(),
                                element.to(),
                                face,
                                sprite,
                                entry.getKey(),
                                settings,
                                element.rotation(),
                                element.shade(),
                                modelId
                        ));
                    }
                }
                quadsByFacing.put(facing, List.copyOf(quads));
            }
            // The same sprite doubles as the particle texture.
            return new ImportedBakedModel(Map.copyOf(quadsByFacing), sprite);
        }

        /**
         * Each horizontal facing maps to a fixed rotation settings constant; any other direction
         * throws.
         */
        private static class_3665 settingsForFacing(class_2350 facing) {
            return switch (facing) {
                case field_11043 -> class_1086.field_5350;
                case field_11034 -> class_1086.field_5366;
                case field_11035 -> class_1086.field_5355;
                case field_11039 -> class_1086.field_5347;
                default -> throw new IllegalArgumentException("Vertical alchemy-table facing: " + facing);
            };
        }

        /**
         * A face needs extent along both axes it spans. A plate from (0,0,0) to (16,0,16) keeps
         * its two faces on the second axis but drops those on the first and third. The comparison
         * is exact, so a tiny non-zero thickness still counts.
         */
        private static boolean hasPositiveArea(Element element, class_2350 direction) {
            boolean x = element.from().x != element.to().x;
            boolean y = element.from().y != element.to().y;
            boolean z = element.from().z != element.to().z;
            return switch (direction.method_10166()) {
                case field_11048 -> y && z;
                case field_11052 -> x && z;
                case field_11051 -> x && y;
            };
        }

    }

    /**
     * Baked model holding the per-facing quad lists built at bake time.
     */
    private static final class ImportedBakedModel implements class_1087 {
        private final Map<class_2350, List<class_777>> quadsByFacing;
        private final class_1058 particle;

        private ImportedBakedModel(Map<class_2350, List<class_777>> quadsByFacing, class_1058 particle) {
            this.quadsByFacing = quadsByFacing;
            this.particle = particle;
        }

        @Override
        public List<class_777> method_4707(
                @Nullable class_2680 state,
                @Nullable class_2350 face,
                class_5819 random
        ) {
            // Every quad is in the unculled list, so no face is hidden by neighbouring blocks.
            if (face != null) {
                return List.of();
            }
            // With no state, or a state without FACING, the field_11035 variant is used.
            class_2350 facing = state != null && state.method_28498(AlchemyStationBlock.FACING)
                    ? state.method_11654(AlchemyStationBlock.FACING)
                    : class_2350.field_11035;
            // A facing missing from the map falls back to the field_11035 list.
            return quadsByFacing.getOrDefault(facing, quadsByFacing.get(class_2350.field_11035));
        }

        /**
         * These four flags are constants and do not depend on the mesh.
         */
        @Override
        public boolean method_4708() {
            return true;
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
            // Returns the mesh texture sprite picked at bake time.
            return particle;
        }

        @Override
        public class_809 method_4709() {
            // A fixed default from class_809 rather than per-mesh values.
            return class_809.field_4301;
        }

        @Override
        public class_806 method_4710() {
            // A fixed value from class_806, the same for every mesh.
            return class_806.field_4292;
        }
    }
}
