/*
 * Loads one JSON mesh file from the client resources, checks it against fixed expectations, and
 * serves it as two runtime models, a block model and an item model, through a Fabric model-loading
 * plugin. register runs readMesh asynchronously, and readMesh validates the format tags, counts,
 * bounds and recorded front stretch before building the Mesh, Element and Face records that
 * registerPlugin shares with every ImportedUnbakedModel it creates. Baking produces one quad list
 * per horizontal facing: each face with nonzero area is baked with that facing's settings, then
 * its vertices are stretched along the front axis and its packed normal is recomputed.
 * ImportedBakedModel picks a list by the block state's FACING, and the item variant adds display
 * transforms centred on the mesh.
 */
package fr.renrenix.rp.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.blocks.BenchBlock;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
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
import net.minecraft.class_804;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns the Blockbench bench mesh export into the runtime block and item
 * models.
 */
public final class BenchBlockModels {
    /**
     * Exact tag readMesh requires in the file's "format" field; any other value rejects the whole
     * file.
     */
    private static final String FORMAT = "renrenix_blockbench_bench_mesh_v1";
    /**
     * Each baked vertex occupies eight ints, with the position floats stored as raw bits at
     * offsets 0 to 2 and the packed normal at offset 7, so a quad holds 32 ints.
     */
    private static final int VERTEX_STRIDE = 8;
    private static final int POSITION_X = 0;
    private static final int POSITION_Z = 2;
    private static final int PACKED_NORMAL = 7;
    /**
     * Rear edge of the mesh in block units: the 2.492196 rear anchor that readMesh checks, divided
     * by 16, is about 0.15576.
     */
    private static final float PRE_REAR_EDGE = 0.15576226F;
    /**
     * Must equal the factor recorded in the file; it maps the original front 13.507804 onto 16
     * around the rear anchor, since (16 − 2.492196) / (13.507804 − 2.492196) ≈ 1.22624.
     */
    private static final float FRONT_STRETCH = 1.2262423F;

    /**
     * Ids answered by registerPlugin; both models are built from the same mesh.
     */
    private static final class_2960 MODEL =
            new class_2960("renrenix_rp", "block/banc_renrenix");
    private static final class_2960 ITEM_MODEL =
            new class_2960("renrenix_rp", "item/banc_renrenix");
    private static final class_2960 RESOURCE = new class_2960(
            "renrenix_rp",
            "renrenix_models/banc_renrenix_pj_20260808_exact_foot.json"
    );

    private BenchBlockModels() {
    }

    /**
     * The mesh is parsed by supplyAsync on the supplied executor, and the resulting Mesh is passed
     * to registerPlugin together with the plugin context, so parsing stays out of the resolver
     * callback.
     */
    public static void register() {
        PreparableModelLoadingPlugin.register(
                (resourceManager, executor) -> CompletableFuture.supplyAsync(
                        () -> readMesh(resourceManager),
                        executor
                ),
                BenchBlockModels::registerPlugin
        );
    }

    private static void registerPlugin(Mesh mesh, ModelLoadingPlugin.Context pluginContext) {
        // Returns null for every other id, so this resolver supplies only the two bench models,
        // which share one Mesh and differ only by the item flag.
        pluginContext.resolveModel().register(modelContext -> {
            if (MODEL.equals(modelContext.id())) {
                return new ImportedUnbakedModel(mesh, false);
            }
            if (ITEM_MODEL.equals(modelContext.id())) {
                return new ImportedUnbakedModel(mesh, true);
            }
            return null;
        });
    }

    /**
     * Every check below throws, and the catch turns any IOException or RuntimeException into one
     * IllegalStateException naming RESOURCE that carries the original cause. This covers these
     * checks, missing JSON keys (a null from get) and wrong JSON types.
     */
    private static Mesh readMesh(class_3300 resourceManager) {
        try (BufferedReader reader = resourceManager.openAsReader(RESOURCE)) {
            JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
            // All four string tags must match exactly, so a file written in any other convention
            // is refused before any geometry is read.
            if (!FORMAT.equals(model.get("format").getAsString())
                    || !"canonical_foot".equals(model.get("render_anchor").getAsString())
                    || !"facing_rotate_y_counterclockwise".equals(model.get("secondary_direction").getAsString())
                    || !"minecraft_16_units_transformed".equals(model.get("coordinate_space").getAsString())) {
                throw new IllegalStateException("Unsupported exact bench mesh: " + RESOURCE);
            }
            JsonObject source = model.getAsJsonObject("source");
            // The source block must report 67 elements and 402 faces, which is six per element,
            // and be authored facing south; the parsed element list is counted again further down.
            if (source.get("element_count").getAsInt() != 67
                    || source.get("face_count").getAsInt() != 402
                    || !"south".equals(source.get("authored_facing").getAsString())) {
                throw new IllegalStateException("Unexpected authored bench source: " + RESOURCE);
            }
            // Texture ids equal their list positions, so the particle index and every face texture
            // index can address this list directly.
            List<class_2960> textures = readTextures(model.getAsJsonArray("textures"));
            int particleTexture = model.get("particle_texture").getAsInt();
            if (particleTexture < 0 || particleTexture >= textures.size()) {
                throw new IllegalStateException("Invalid bench particle texture: " + RESOURCE);
            }
            JsonObject transform = model.getAsJsonObject("source_to_runtime");
            JsonObject preBounds = transform.getAsJsonObject("pre_bounds");
            Vector3f preMin = vector(preBounds.getAsJsonArray("min"));
            Vector3f preMax = vector(preBounds.getAsJsonArray("max"));
            // Pre-stretch bounds must span x −1 to 35, y 0 to 18 and z 2.492196 to 13.507804, each
            // within 0.0001.
            if (!approximately(preMin.x(), -1.0f)
                    || !approximately(preMin.y(), 0.0f)
                    || !approximately(preMin.z(), 2.492196f)
                    || !approximately(preMax.x(), 35.0f)
                    || !approximately(preMax.y(), 18.0f)
                    || !approximately(preMax.z(), 13.507804f)) {
                throw new IllegalStateException("Unexpected original bench bounds: " + RESOURCE);
            }
            // The recorded post-bake stretch must use the same anchor, front and factor as the
            // constants used by stretchFrontCoordinate; otherwise the runtime stretch would not
            // reproduce the file's own transform.
            JsonObject postBake = transform.getAsJsonObject("post_bake_transform");
            if (!"stretch_authored_front_axis".equals(postBake.get("type").getAsString())
                    || !approximately(postBake.get("rear_anchor").getAsFloat(), 2.492196f)
                    || !approximately(postBake.get("original_front").getAsFloat(), 13.507804f)
                    || !approximately(postBake.get("final_front").getAsFloat(), 16.0f)
                    || !approximately(postBake.get("factor").getAsFloat(), FRONT_STRETCH)) {
                throw new IllegalStateException("Unexpected bench front transform: " + RESOURCE);
            }
            // Resulting bounds differ from the pre bounds only in the z maximum, now 16; they
            // become Mesh minimum and maximum and drive the item centre.
            JsonObject bounds = transform.getAsJsonObject("resulting_bounds");
            Vector3f min = vector(bounds.getAsJsonArray("min"));
            Vector3f max = vector(bounds.getAsJsonArray("max"));
            if (!approximately(min.x(), -1.0f)
                    || !approximately(min.y(), 0.0f)
                    || !approximately(min.z(), 2.492196f)
                    || !approximately(max.x(), 35.0f)
                    || !approximately(max.y(), 18.0f)
                    || !approximately(max.z(), 16.0f)) {
                throw new IllegalStateException("Unexpected enlarged bench bounds: " + RESOURCE);
            }

            // Each element is validated as it is read, so the first bad element aborts loading.
            List<Element> elements = new ArrayList<>();
            for (JsonElement entry : model.getAsJsonArray("elements")) {
                elements.add(readElement(entry.getAsJsonObject(), textures.size()));
            }
            // Requires exactly 67 parsed elements and the same number in the top-level
            // element_count, which is a separate field from source.element_count.
            if (elements.size() != 67 || elements.size() != model.get("element_count").getAsInt()) {
                throw new IllegalStateException("Incomplete exact bench mesh: " + RESOURCE);
            }
            // The texture and element lists are copied into unmodifiable lists before both models
            // share them.
            return new Mesh(List.copyOf(textures), particleTexture, min, max, List.copyOf(elements));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to load exact bench mesh " + RESOURCE, exception);
        }
    }

    /**
     * Requires exactly three entries, each with an id equal to its position and a size of 32 by
     * 32; a null array fails the same check.
     */
    private static List<class_2960> readTextures(JsonArray textures) {
        if (textures == null || textures.size() != 3) {
            throw new IllegalStateException("The bench must retain its three source textures");
        }
        List<class_2960> result = new ArrayList<>();
        for (int index = 0; index < textures.size(); index++) {
            JsonObject value = textures.get(index).getAsJsonObject();
            if (value.get("id").getAsInt() != index) {
                throw new IllegalStateException("Non-contiguous bench texture index " + index);
            }
            JsonArray size = value.getAsJsonArray("size");
            if (size.size() != 2 || size.get(0).getAsInt() != 32 || size.get(1).getAsInt() != 32) {
                throw new IllegalStateException("Bench texture is no longer 32x32");
            }
            // The identifier string is parsed by the single-argument class_2960 constructor; list
            // order sets the index faces use, which is why each id is checked against it first.
            result.add(new class_2960(value.get("identifier").getAsString()));
        }
        return result;
    }

    /**
     * Builds one cube from its JSON. Positions stay in 16-unit space, the rotation origin is
     * scaled to block units, and all six faces must be present, each with a valid texture and UV.
     */
    private static Element readElement(JsonObject value, int textureCount) {
        Vector3f from = vector(value.getAsJsonArray("from"));
        Vector3f to = vector(value.getAsJsonArray("to"));
        Vector3f origin = vector(value.getAsJsonArray("origin"));
        // The envelope is the stretched bounds with 0.001 slack: x −1 to 35, y 0 to 18, z 0 to 16.
        // from and to may come in either order because the minimum and maximum of each pair are
        // tested.
        if (Math.min(from.x(), to.x()) < -1.001f
                || Math.max(from.x(), to.x()) > 35.001f
                || Math.min(from.y(), to.y()) < -0.001f
                || Math.max(from.y(), to.y()) > 18.001f
                || Math.min(from.z(), to.z()) < -0.001f
                || Math.max(from.z(), to.z()) > 16.001f) {
            throw new IllegalStateException("Bench cube left the approved imported envelope");
        }
        // The array must hold three numbers, and only the first may be nonzero; the other two must
        // lie within 0.000001 of zero.
        JsonArray rotation = value.getAsJsonArray("rotation");
        if (rotation.size() != 3
                || Math.abs(rotation.get(1).getAsFloat()) > 0.000001f
                || Math.abs(rotation.get(2).getAsFloat()) > 0.000001f) {
            throw new IllegalStateException("Bench cube no longer rotates only on X");
        }
        float angle = rotation.get(0).getAsFloat();
        // An angle within 0.000001 of zero yields no transformation. Otherwise the origin is
        // multiplied in place by 0.0625, so (8, 4, 8) becomes (0.5, 0.25, 0.5), and the rotation
        // uses axis field_11048 with the file's rescale flag.
        class_789 transformation = Math.abs(angle) <= 0.000001f
                ? null
                : new class_789(
                        origin.mul(0.0625f),
                        class_2350.class_2351.field_11048,
                        angle,
                        value.get("rescale").getAsBoolean()
                );

        EnumMap<class_2350, Face> faces = new EnumMap<>(class_2350.class);
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject("faces").entrySet()) {
            // Face keys are parsed by class_2350.method_10168; a null result means the name
            // matched no direction, and loading stops.
            class_2350 direction = class_2350.method_10168(entry.getKey());
            if (direction == null) {
                throw new IllegalStateException("Unknown bench face " + entry.getKey());
            }
            JsonObject face = entry.getValue().getAsJsonObject();
            int texture = face.get("texture").getAsInt();
            JsonArray uv = face.getAsJsonArray("uv");
            // The texture index must address the three-entry list, and uv must hold exactly four
            // numbers.
            if (texture < 0 || texture >= textureCount || uv.size() != 4) {
                throw new IllegalStateException("Invalid bench face texture or UV");
            }
            float[] rawUv = new float[4];
            for (int index = 0; index < rawUv.length; index++) {
                rawUv[index] = uv.get(index).getAsFloat();
                // Each UV number must lie between 0 and 16 with 0.001 slack, even though the
                // textures are 32 by 32.
                if (rawUv[index] < -0.001f || rawUv[index] > 16.001f) {
                    throw new IllegalStateException("Bench UV left its exact 32-to-16 atlas mapping");
                }
            }
            // Face rotation is optional and defaults to 0; the UV array is stored as read and
            // cloned again at bake time.
            faces.put(direction, new Face(
                    texture,
                    rawUv,
                    face.has("rotation") ? face.get("rotation").getAsInt() : 0
            ));
        }
        // Because the map is keyed by direction, a cube missing any side is rejected here rather
        // than baked with a gap.
        if (faces.size() != class_2350.values().length) {
            throw new IllegalStateException("Incomplete bench cube faces");
        }
        // Light emission must be in 0 to 15; it is stored on the Element next to the shade flag.
        int lightEmission = value.get("light_emission").getAsInt();
        if (lightEmission < 0 || lightEmission > 15) {
            throw new IllegalStateException("Invalid bench light emission");
        }
        return new Element(from, to, transformation, value.get("shade").getAsBoolean(), lightEmission, Map.copyOf(faces));
    }

    /**
     * Reads a three-number array; a missing array or any other length fails.
     */
    private static Vector3f vector(JsonArray values) {
        if (values == null || values.size() != 3) {
            throw new IllegalStateException("Invalid bench vector");
        }
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    /**
     * Tolerance for the fixed bounds and transform checks: 2.4922 passes for 2.492196, but 2.4925
     * does not.
     */
    private static boolean approximately(float actual, float expected) {
        return Math.abs(actual - expected) <= 0.0001f;
    }

    /**
     * Rebuilds a baked quad from stretched vertex data. class_796.method_3467 recomputes the face
     * direction from the new vertices, and the remaining three values are taken unchanged from the
     * original quad.
     */
    private static class_777 stretchTowardFront(class_777 quad, class_2350 direction) {
        int[] data = stretchVertexData(quad.method_3357(), direction);
        class_2350 face = class_796.method_3467(data);
        return new class_777(data, quad.method_3359(), face, quad.method_35788(), quad.method_24874());
    }

    static int[] stretchVertexData(int[] source, class_2350 direction) {
        // Accepts only a four-vertex quad and a facing whose axis does not report method_10178;
        // settingsForFacing refuses vertical facings as well.
        if (source.length != VERTEX_STRIDE * 4 || direction.method_10166().method_10178()) {
            throw new IllegalArgumentException("Invalid bench quad vertex data");
        }
        // Works on a clone, so the baked quad's own array is left unchanged.
        int[] data = source.clone();
        // The facing rotation moves the authored front axis onto X for facings on axis field_11048
        // and onto Z otherwise, so the stretch applies to that coordinate.
        int coordinateOffset = direction.method_10166() == class_2350.class_2351.field_11048 ? POSITION_X : POSITION_Z;
        // Coordinates are stored as raw float bits, so each is converted, stretched and written
        // back in place; the other position components keep their values.
        for (int vertex = 0; vertex < data.length / VERTEX_STRIDE; vertex++) {
            int index = vertex * VERTEX_STRIDE + coordinateOffset;
            float coordinate = Float.intBitsToFloat(data[index]);
            data[index] = Float.floatToRawIntBits(stretchFrontCoordinate(direction, coordinate));
        }
        // Stretching a slanted face changes its direction, so the packed normal must be recomputed
        // from the new positions.
        writePackedNormal(data);
        return data;
    }

    // Scales the coordinate away from the rear edge, which depends on the facing.
    static float stretchFrontCoordinate(class_2350 direction, float coordinate) {
        // Facings field_11034 and field_11035 keep the rear at about 0.15576.
        boolean positive = direction == class_2350.field_11034 || direction == class_2350.field_11035;
        // The other two facings mirror the rear to 1 − 0.15576 = 0.84424, so there 0.15576 maps to
        // 0.84424 − 0.68848 × 1.22624 ≈ 0, the opposite block edge.
        float rear = positive ? PRE_REAR_EDGE : 1.0f - PRE_REAR_EDGE;
        // For field_11034 or field_11035, 0.84424 (13.507804 / 16) maps to 0.15576 + 0.68848 ×
        // 1.22624 ≈ 1.0, so the front reaches the block edge while points at the rear stay fixed.
        return rear + (coordinate - rear) * FRONT_STRETCH;
    }

    /**
     * Derives one normal from the first three vertices and writes the same packed value to all
     * four.
     */
    private static void writePackedNormal(int[] vertexData) {
        Vector3f first = vertexPosition(vertexData, 0);
        Vector3f second = vertexPosition(vertexData, 1);
        Vector3f third = vertexPosition(vertexData, 2);
        // The cross product (v2 − v1) × (v0 − v1) follows the winding of the baked quad; a
        // zero-length result normalizes to non-finite components, which the next check rejects.
        Vector3f normal = new Vector3f(third)
                .sub(second)
                .cross(new Vector3f(first).sub(second))
                .normalize();
        if (!normal.isFinite()) {
            throw new IllegalStateException("Degenerate stretched bench quad");
        }
        // Components fill the low three bytes as signed bytes, with x lowest; the top byte stays
        // zero.
        int packed = packNormalComponent(normal.x())
                | (packNormalComponent(normal.y()) << 8)
                | (packNormalComponent(normal.z()) << 16);
        for (int vertex = 0; vertex < vertexData.length / VERTEX_STRIDE; vertex++) {
            vertexData[vertex * VERTEX_STRIDE + PACKED_NORMAL] = packed;
        }
    }

    private static Vector3f vertexPosition(int[] vertexData, int vertex) {
        int index = vertex * VERTEX_STRIDE;
        return new Vector3f(
                Float.intBitsToFloat(vertexData[index + POSITION_X]),
                Float.intBitsToFloat(vertexData[index + 1]),
                Float.intBitsToFloat(vertexData[index + POSITION_Z])
        );
    }

    /**
     * Clamps to −1..1 and scales by 127, so 1 packs to 0x7F, 0 to 0x00 and −1 to −127, whose low
     * byte is 0x81.
     */
    private static int packNormalComponent(float component) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, component));
        return Math.round(clamped * 127.0f) & 0xFF;
    }

    /**
     * Result of readMesh, shared by every model built from it; minimum and maximum hold the
     * stretched bounds in 16-unit space.
     */
    private record Mesh(
            List<class_2960> textures,
            int particleTexture,
            Vector3f minimum,
            Vector3f maximum,
            List<Element> elements
    ) {
        /**
         * Averages the bounds and divides by 16 to give block units; for the checked bounds this
         * is (17, 9, 9.246098) / 16 ≈ (1.0625, 0.5625, 0.57788). A new vector is built so the
         * stored bounds stay unchanged.
         */
        private Vector3f modelCenter() {
            return new Vector3f(minimum).add(maximum).mul(0.5f / 16.0f);
        }
    }

    /**
     * One validated cube: rotation is null when the file's angle is zero, and faces holds all six
     * directions because readElement requires them.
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
     * texture indexes Mesh.textures; uv holds the four raw values between 0 and 16.
     */
    private record Face(int texture, float[] uv, int rotation) {
    }

    /**
     * Unbaked form of a bench model; itemModel only changes which display transformations the
     * baked result carries.
     */
    private static final class ImportedUnbakedModel implements class_1100 {
        private final Mesh mesh;
        private final boolean itemModel;

        private ImportedUnbakedModel(Mesh mesh, boolean itemModel) {
            this.mesh = mesh;
            this.itemModel = itemModel;
        }

        /**
         * No other model is needed, because the mesh is already in memory.
         */
        @Override
        public Collection<class_2960> method_4755() {
            return List.of();
        }

        @Override
        public void method_45785(Function<class_2960, class_1100> modelLoader) {
            // This model has no parent model to resolve.
        }

        /**
         * Bakes four quad lists, one per horizontal facing, from the same mesh; the passed
         * settings are ignored because each facing supplies its own.
         */
        @Override
        public class_1087 method_4753(
                class_7775 baker,
                Function<class_4730, class_1058> textureGetter,
                class_3665 ignoredSettings,
                class_2960 modelId
        ) {
            // Sprites are looked up in texture index order, so sprites.get(source.texture()) finds
            // the texture the face was validated against.
            List<class_1058> sprites = mesh.textures().stream()
                    .map(texture -> new class_4730(class_1059.field_5275, texture))
                    .map(textureGetter)
                    .toList();
            class_796 factory = new class_796();
            EnumMap<class_2350, List<class_777>> quadsByFacing = new EnumMap<>(class_2350.class);
            // Every facing in this set must be one of the four cases settingsForFacing accepts, or
            // the bake throws.
            for (class_2350 facing : class_2350.class_2353.field_11062) {
                class_3665 settings = settingsForFacing(facing);
                // Six quads per element is the most an element can bake.
                List<class_777> quads = new ArrayList<>(mesh.elements().size() * 6);
                for (Element element : mesh.elements()) {
                    for (Map.Entry<class_2350, Face> entry : element.faces().entrySet()) {
                        // Faces with zero extent are skipped, so an element flat in y bakes only
                        // its two faces on the Y axis.
                        if (!hasPositiveArea(element, entry.getKey())) {
                            continue;
                        }
                        Face source = entry.getValue();
                        // The stored UV array is shared by all four facings and by both models, so
                        // each bake gets its own copy.
                        class_787 faceUv = new class_787(source.uv().clone(), source.rotation());
                        // The texture reference is a name built from the index; the sprite itself
                        // is passed directly to the factory below.
                        class_783 face = new class_783(
                                null,
                                -1,
                                "#atlas_" + source.texture(),
                                faceUv
                        );
                        class_777 baked = factory.method_3468(
                                element.from(),
                                element.to(),
                                face,
                                sprites.get(source.texture()),
                                entry.getKey(),
                                settings,
                                element.rotation(),
                                element.shade(),
                                modelId
                        );
                        // Stretching runs after baking, on vertex positions that are already
                        // rotated, which is why stretchFrontCoordinate depends on the facing.
                        quads.add(stretchTowardFront(baked, facing));
                    }
                }
                // Each list is copied, so the baked model holds unmodifiable lists.
                quadsByFacing.put(facing, List.copyOf(quads));
            }
            // The particle sprite comes from the validated particle index; the block model gets
            // class_809.field_4301 instead of the centred transforms.
            return new ImportedBakedModel(
                    Map.copyOf(quadsByFacing),
                    sprites.get(mesh.particleTexture()),
                    itemModel ? itemTransformations(mesh) : class_809.field_4301
            );
        }

        /**
         * Each view is centred on the mesh with its own rotation in degrees and uniform scale; the
         * third-person and first-person transforms each fill two consecutive slots of class_809.
         */
        private static class_809 itemTransformations(Mesh mesh) {
            Vector3f center = mesh.modelCenter();
            class_804 thirdPerson = centeredItemTransform(
                    center,
                    new Vector3f(75.0f, 45.0f, 0.0F),
                    0.32f
            );
            class_804 firstPerson = centeredItemTransform(
                    center,
                    new Vector3f(0.0f, 45.0F, 0.0F),
                    0.36f
            );
            class_804 head = centeredItemTransform(
                    center,
                    new Vector3f(0.0f, 180.0F, 0.0F),
                    0.35f
            );
            class_804 gui = centeredItemTransform(
                    center,
                    new Vector3f(30.0f, 225.0F, 0.0F),
                    0.44f
            );
            class_804 ground = centeredItemTransform(
                    center,
                    new Vector3f(),
                    0.24f
            );
            class_804 fixed = centeredItemTransform(
                    center,
                    new Vector3f(0.0f, 180.0F, 0.0F),
                    0.42f
            );
            return new class_809(
                    thirdPerson,
                    thirdPerson,
                    firstPerson,
                    firstPerson,
                    head,
                    gui,
                    ground,
                    fixed
            );
        }

        /**
         * Builds a transform whose translation cancels the mesh centre's offset from (0.5, 0.5,
         * 0.5) after that offset is scaled and rotated the same way as the model.
         */
        private static class_804 centeredItemTransform(
                Vector3f modelCenter,
                Vector3f rotation,
                float scale
        ) {
            // For the ground view (no rotation, scale 0.24), the offset (0.5625, 0.0625, 0.07788)
            // scales to about (0.135, 0.015, 0.0187), and the translation is its negation.
            Vector3f translation = new Vector3f(modelCenter)
                    .sub(0.5f, 0.5f, 0.5f)
                    .mul(scale);
            // Angles are converted from degrees to radians and applied as an XYZ Euler rotation to
            // the translation vector in place.
            new Quaternionf()
                    .rotationXYZ(
                            (float) Math.toRadians(rotation.x()),
                            (float) Math.toRadians(rotation.y()),
                            (float) Math.toRadians(rotation.z())
                    )
                    .transform(translation);
            translation.negate();
            return new class_804(
                    rotation,
                    translation,
                    new Vector3f(scale, scale, scale)
            );
        }

        // The mesh is authored facing south; other facings rotate it around Y.
        private static class_3665 settingsForFacing(class_2350 direction) {
            return switch (direction) {
                case field_11035 -> class_1086.field_5350;
                case field_11039 -> class_1086.field_5366;
                case field_11043 -> class_1086.field_5355;
                case field_11034 -> class_1086.field_5347;
                // Vertical facings have no bench orientation and abort the bake.
                default -> throw new IllegalArgumentException("Vertical bench facing: " + direction);
            };
        }

        /**
         * A face needs nonzero extent along both axes other than its own: field_11048 faces use y
         * and z, field_11052 faces use x and z, and field_11051 faces use x and y.
         */
        private static boolean hasPositiveArea(Element element, class_2350 direction) {
            boolean x = element.from().x() != element.to().x();
            boolean y = element.from().y() != element.to().y();
            boolean z = element.from().z() != element.to().z();
            return switch (direction.method_10166()) {
                case field_11048 -> y && z;
                case field_11052 -> x && z;
                case field_11051 -> x && y;
            };
        }
    }

    /**
     * Holds the four facing lists and returns one whole list per block state.
     */
    private static final class ImportedBakedModel implements class_1087 {
        private final Map<class_2350, List<class_777>> quadsByFacing;
        private final class_1058 particle;
        private final class_809 transformations;

        private ImportedBakedModel(
                Map<class_2350, List<class_777>> quadsByFacing,
                class_1058 particle,
                class_809 transformations
        ) {
            this.quadsByFacing = quadsByFacing;
            this.particle = particle;
            this.transformations = transformations;
        }

        @Override
        public List<class_777> method_4707(
                @Nullable class_2680 state,
                @Nullable class_2350 side,
                class_5819 random
        ) {
            // Every quad is served under the null side; any non-null side gets an empty list.
            if (side != null) {
                return List.of();
            }
            // A null state, or one without BenchBlock.FACING, falls back to field_11035.
            class_2350 facing = state != null && state.method_28498(BenchBlock.FACING)
                    ? state.method_11654(BenchBlock.FACING)
                    : class_2350.field_11035;
            // getOrDefault also covers any facing that has no list.
            return quadsByFacing.getOrDefault(facing, quadsByFacing.get(class_2350.field_11035));
        }

        @Override
        public boolean method_4708() {
            return true;
        }

        @Override
        public boolean method_24304() {
            return true;
        }

        @Override
        public boolean method_4712() {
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
