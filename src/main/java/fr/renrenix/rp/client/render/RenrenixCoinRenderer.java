/*
 * Draws several mod items from Blockbench-style JSON models read from client resources, turning
 * each exported cube face into a textured quad. register() adds one shared model cache to the
 * client resource manager as a reload listener, then binds three renderer instances (gold, silver,
 * grimoire) to four items. On each frame, render() gets the parsed model from that cache, which
 * calls loadModel when needed, and then goes from cubes to faces to quads to single vertices.
 * Parsing turns coordinates in sixteenths of a block and pixel UVs into CoinModel, CoinCube and
 * FaceUv records, scaling the UVs by a texture size widened to fit every face. In two display
 * modes the grimoire skips its model and draws a flat two-sided icon instead; in the others it is
 * recentred on its bounding box.
 */
package fr.renrenix.rp.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.items.ModItems;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/**
 * Rendu des pièces et du grimoire à partir de modèles Blockbench chargés depuis les ressources client.
 */
public final class RenrenixCoinRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {

    /**
     * Each renderer instance pairs one of these models with one texture, and the model id is also
     * the cache key.
     */
    private static final class_2960 GOLD_MODEL = new class_2960("renrenix_rp", "renrenix_models/piece_or.json");
    private static final class_2960 SILVER_MODEL = new class_2960("renrenix_rp", "renrenix_models/piece_argent.json");
    private static final class_2960 GRIMOIRE_MODEL = new class_2960("renrenix_rp", "renrenix_models/grimoire_reanimation_v6.json");

    /**
     * GRIMOIRE_ICON_TEXTURE is only drawn through renderFlatSprite; the other three are bound
     * through an instance's textureId.
     */
    private static final class_2960 GOLD_TEXTURE = new class_2960("renrenix_rp", "textures/item/piece_or_astrakanien.png");
    private static final class_2960 SILVER_TEXTURE = new class_2960("renrenix_rp", "textures/item/piece_argent_astrakanien.png");
    private static final class_2960 GRIMOIRE_TEXTURE = new class_2960("renrenix_rp", "textures/item/grimoire_reanimation_v6.png");
    private static final class_2960 GRIMOIRE_ICON_TEXTURE = new class_2960("renrenix_rp", "textures/item/grimoire_reanimation_v6_icon.png");

    /**
     * Converts model coordinates (16 per block) into block units, so a value of 8 becomes 0.5.
     */
    private static final float MODEL_UNIT = 1F / 16F;
    private static final float MODEL_CENTER_X = 0.5F;
    /**
     * Pivot for the readable-side flip is (0.5, 0.03125, 0.5): the block's horizontal middle, but
     * only half a model unit above the base.
     */
    private static final float MODEL_CENTER_Y = 0.5F * MODEL_UNIT;
    private static final float MODEL_CENTER_Z = 0.5F;

    /**
     * A single cache shared by every instance and keyed by model id; register() adds it as a
     * reload listener.
     */
    private static final ClientModelResourceCache<CoinModel> CACHE =
            new ClientModelResourceCache<>(new class_2960("renrenix_rp", "coin_model_resources"));

    private final class_2960 modelId;
    private final class_2960 textureId;
    /**
     * True for both coin instances; grimoirePresentation is true only for the grimoire instance.
     */
    private final boolean flipReadableSide;
    private final boolean grimoirePresentation;

    /**
     * Private, so register() is the only place instances are created.
     */
    private RenrenixCoinRenderer(class_2960 modelId, class_2960 textureId, boolean flipReadableSide, boolean grimoirePresentation) {
        this.modelId = modelId;
        this.textureId = textureId;
        this.flipReadableSide = flipReadableSide;
        this.grimoirePresentation = grimoirePresentation;
    }

    /**
     * The cache listener is added before any renderer is bound. The gold instance serves both
     * PIECE_RENRENIX and PIECE_OR_ASTRAKANIEN, so those two items draw the same model and texture.
     */
    public static void register() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(CACHE);

        RenrenixCoinRenderer gold = new RenrenixCoinRenderer(GOLD_MODEL, GOLD_TEXTURE, true, false);
        RenrenixCoinRenderer silver = new RenrenixCoinRenderer(SILVER_MODEL, SILVER_TEXTURE, true, false);
        RenrenixCoinRenderer grimoire = new RenrenixCoinRenderer(GRIMOIRE_MODEL, GRIMOIRE_TEXTURE, false, true);

        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.PIECE_RENRENIX, gold);
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.PIECE_OR_ASTRAKANIEN, gold);
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.PIECE_ARGENT_ASTRAKANIEN, silver);
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.GRIMOIRE_REANIMATION, grimoire);
    }

    @Override
    public void render(class_1799 stack, class_811 mode, class_4587 matrices,
                       class_4597 vertexConsumers, int light, int overlay) {
        // Both grimoire shortcuts run before the cache lookup, so in these two modes render()
        // never fetches the grimoire model.
        if (grimoirePresentation && mode == class_811.field_4318) {
            // Au sol, le grimoire s'affiche sous forme d'icône plate.
            renderFlatSprite(GRIMOIRE_ICON_TEXTURE, matrices, vertexConsumers, light, overlay);
            return;
        }
        if (grimoirePresentation && mode == class_811.field_4317) {
            renderGrimoireSlotIcon(matrices, vertexConsumers, light, overlay);
            return;
        }

        // loadModel catches its own failures and returns CoinModel.EMPTY, so a missing or broken
        // model draws nothing and throws nothing.
        CoinModel model = CACHE.get(modelId, RenrenixCoinRenderer::loadModel);
        // The state saved here is restored in the finally block, so the flip and centring
        // transforms never leak back to the caller, even if a cube throws.
        matrices.method_22903();
        try {
            if (flipReadableSide) {
                applyReadableSide(mode, matrices);
            }
            // With the current instances a renderer either flips or centres, never both.
            if (grimoirePresentation) {
                centerGrimoireModel(model, matrices);
            }
            // Each instance uses a single texture, so one buffer serves every cube of the model.
            class_1921 layer = class_1921.method_23578(textureId);
            class_4588 vertices = vertexConsumers.getBuffer(layer);
            for (CoinCube cube : model.cubes()) {
                renderCube(cube, matrices, vertices, light, overlay);
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Model units are converted to block units before the centre is offset to 0.5. For example, a
     * bounding-box centre of (8, 4, 8) gives a translation of (0, 0.25, 0). EMPTY's centre of (8,
     * 8, 8) gives no translation at all.
     */
    private static void centerGrimoireModel(CoinModel model, class_4587 matrices) {
        // Place le centre de la boîte englobante du modèle au centre de l'item.
        matrices.method_46416(
                0.5F - model.centerX() * MODEL_UNIT,
                0.5F - model.centerY() * MODEL_UNIT,
                0.5F - model.centerZ() * MODEL_UNIT);
    }

    /**
     * Draws the same flat icon as the ground path, with no extra transform.
     */
    private static void renderGrimoireSlotIcon(class_4587 matrices,
                                               class_4597 vertexConsumers, int light, int overlay) {
        renderFlatSprite(GRIMOIRE_ICON_TEXTURE, matrices, vertexConsumers, light, overlay);
    }

    /**
     * The quads are inset 0.04 from each edge and sit at depths 0.51 and 0.49. The 0.02 gap keeps
     * the front and back faces off the same plane.
     */
    private static void renderFlatSprite(class_2960 texture, class_4587 matrices,
                                         class_4597 vertexConsumers, int light, int overlay) {
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(texture));
        class_4587.class_4665 matrix = matrices.method_23760();
        // Covers the whole texture from 0 to 1 with no rotation. Through FaceUv, corner 0 (x 0.96,
        // y 0.04) gets UV (1, 1) and corner 2 gets (0, 0).
        FaceUv iconUv = new FaceUv(0F, 0F, 1F, 1F, 0);

        // Deux faces opposées pour que l'icône reste visible de dos.
        quad(matrix, vertices,
                0.96F, 0.04F, 0.51F,
                0.04F, 0.04F, 0.51F,
                0.04F, 0.96F, 0.51F,
                0.96F, 0.96F, 0.51F,
                iconUv, CoinFace.SOUTH, light, overlay);
        // Lists the same outline in the opposite winding and uses the NORTH normal, so this is the
        // face seen from behind.
        quad(matrix, vertices,
                0.04F, 0.04F, 0.49F,
                0.96F, 0.04F, 0.49F,
                0.96F, 0.96F, 0.49F,
                0.04F, 0.96F, 0.49F,
                iconUv, CoinFace.NORTH, light, overlay);
    }

    /**
     * Only the six listed modes turn the model 180 degrees about the pivot. The axis is the one
     * renderCube uses for rotation[1]. Every other mode, field_4318 included, is left unchanged.
     */
    private static void applyReadableSide(class_811 mode, class_4587 matrices) {
        switch (mode) {
            case field_4317, field_4319, field_4321,
                 field_4322, field_4323, field_4320 ->
                    matrices.method_49278(class_7833.field_40716.rotationDegrees(180F),
                            MODEL_CENTER_X, MODEL_CENTER_Y, MODEL_CENTER_Z);
            default -> {
            }
        }
    }

    /**
     * A missing resource logs a warning and returns EMPTY. Any exception from reading or parsing,
     * such as invalid JSON or a value of the wrong type, is caught, logged and also gives EMPTY.
     */
    private static CoinModel loadModel(class_2960 modelId) {
        try {
            Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(modelId);
            if (resource.isEmpty()) {
                RenrenixRpMod.LOGGER.warn("Modèle Blockbench introuvable : {}", modelId);
                return CoinModel.EMPTY;
            }
            try (Reader reader = new InputStreamReader(resource.get().method_14482(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // A model with no elements array gives EMPTY without a warning.
                JsonArray elements = root.getAsJsonArray("elements");
                if (elements == null) {
                    return CoinModel.EMPTY;
                }
                // The texture size must be known before any cube is read, because readUv divides
                // every UV by it.
                float[] textureSize = expandTextureSize(readTextureSize(root), elements);
                List<CoinCube> cubes = new ArrayList<>();
                for (JsonElement element : elements) {
                    JsonObject object = element.getAsJsonObject();
                    // Because && binds tighter than ||, an element is skipped if export is false
                    // or if its type is anything other than "cube". Elements with neither key are
                    // kept.
                    if (object.has("export") && !object.get("export").getAsBoolean()
                            || object.has("type") && !"cube".equals(object.get("type").getAsString())) {
                        continue;
                    }
                    cubes.add(readCube(object, textureSize[0], textureSize[1]));
                }
                return CoinModel.of(cubes);
            }
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de charger le modèle de pièce {}", modelId, exception);
            return CoinModel.EMPTY;
        }
    }

    /**
     * Starts at 64 by 64, lets resolution replace either side, and lets the first texture's
     * uv_width or uv_height only enlarge it. For example, resolution 32x32 with uv_width 64 gives
     * 64 by 32. The floor of 1 keeps readUv from dividing by zero or by a negative number.
     */
    private static float[] readTextureSize(JsonObject root) {
        // La taille de l'atlas vient de `resolution`, agrandie par les dimensions UV de la première texture.
        float width = 64F;
        float height = 64F;
        JsonObject resolution = root.getAsJsonObject("resolution");
        if (resolution != null) {
            if (resolution.has("width")) width = resolution.get("width").getAsFloat();
            if (resolution.has("height")) height = resolution.get("height").getAsFloat();
        }

        JsonArray textures = root.getAsJsonArray("textures");
        if (textures != null && !textures.isEmpty()) {
            JsonObject firstTexture = textures.get(0).getAsJsonObject();
            if (firstTexture.has("uv_width")) {
                width = Math.max(width, firstTexture.get("uv_width").getAsFloat());
            }
            if (firstTexture.has("uv_height")) {
                height = Math.max(height, firstTexture.get("uv_height").getAsFloat());
            }
        }
        return new float[]{Math.max(1F, width), Math.max(1F, height)};
    }

    /**
     * Widens each side to the largest UV coordinate any face uses. For example, a size of 16 and a
     * face uv of [0, 0, 24, 8] give a width of 24, so all U values are scaled by 1/24 rather than
     * 1/16. Only uv arrays with at least four entries count here.
     */
    private static float[] expandTextureSize(float[] size, JsonArray elements) {
        float maxU = size[0];
        float maxV = size[1];
        for (JsonElement element : elements) {
            JsonObject object = element.getAsJsonObject();
            JsonObject faceObject = object.getAsJsonObject("faces");
            if (faceObject == null) continue;
            for (CoinFace face : CoinFace.values()) {
                JsonObject faceJson = faceObject.getAsJsonObject(face.id);
                if (faceJson == null || !faceJson.has("uv")) continue;
                JsonArray uv = faceJson.getAsJsonArray("uv");
                if (uv.size() >= 4) {
                    maxU = Math.max(maxU, Math.max(uv.get(0).getAsFloat(), uv.get(2).getAsFloat()));
                    maxV = Math.max(maxV, Math.max(uv.get(1).getAsFloat(), uv.get(3).getAsFloat()));
                }
            }
        }
        return new float[]{Math.max(1F, maxU), Math.max(1F, maxV)};
    }

    private static CoinCube readCube(JsonObject object, float textureWidth, float textureHeight) {
        float[] from = readVector(object, "from", 0F);
        float[] to = readVector(object, "to", 0F);
        // A missing origin defaults to (8, 8, 8), the block centre in model units. An origin that
        // is present but short fills its missing components with 8. A missing rotation means no
        // rotation.
        float[] origin = object.has("origin") ? readVector(object, "origin", 8F) : new float[]{8F, 8F, 8F};
        float[] rotation = object.has("rotation") ? readVector(object, "rotation", 0F) : new float[]{0F, 0F, 0F};
        // Only faces that have a uv array are stored, so faces without one are never drawn.
        // EnumMap iterates in the enum's declaration order.
        EnumMap<CoinFace, FaceUv> faces = new EnumMap<>(CoinFace.class);
        JsonObject faceObject = object.getAsJsonObject("faces");
        if (faceObject != null) {
            for (CoinFace face : CoinFace.values()) {
                JsonObject faceJson = faceObject.getAsJsonObject(face.id);
                if (faceJson != null && faceJson.has("uv")) {
                    // Face rotation is in degrees; readUv reduces it to quarter turns.
                    int faceRotation = faceJson.has("rotation") ? faceJson.get("rotation").getAsInt() : 0;
                    faces.put(face, readUv(faceJson.getAsJsonArray("uv"), textureWidth, textureHeight, faceRotation));
                }
            }
        }
        return new CoinCube(from, to, origin, rotation, faces);
    }

    /**
     * Always returns three values. A missing key gives three fallbacks, a short array fills only
     * its leading entries, and entries beyond the third are ignored.
     */
    private static float[] readVector(JsonObject object, String key, float fallback) {
        JsonArray array = object.getAsJsonArray(key);
        float[] values = {fallback, fallback, fallback};
        if (array == null) return values;
        for (int i = 0; i < Math.min(values.length, array.size()); i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    /**
     * Pixel UVs are divided by the texture size. If the second corner is missing it collapses onto
     * the first, giving a zero-area UV.
     */
    private static FaceUv readUv(JsonArray array, float textureWidth, float textureHeight, int rotation) {
        float u1 = array.size() > 0 ? array.get(0).getAsFloat() / textureWidth : 0F;
        float v1 = array.size() > 1 ? array.get(1).getAsFloat() / textureHeight : 0F;
        float u2 = array.size() > 2 ? array.get(2).getAsFloat() / textureWidth : u1;
        float v2 = array.size() > 3 ? array.get(3).getAsFloat() / textureHeight : v1;
        // floorMod keeps negative angles in range, and integer division rounds partial turns down.
        // For example, -90 becomes 270 and so 3 turns, while 45 becomes 0.
        int quarterTurns = Math.floorMod(rotation, 360) / 90;
        return new FaceUv(u1, v1, u2, v2, quarterTurns);
    }

    /**
     * Each cube gets its own saved state, so its rotation never carries over to the next cube. The
     * rotations about the origin, converted to block units, are issued in X, Y, Z order, and
     * components equal to zero are skipped.
     */
    private static void renderCube(CoinCube cube, class_4587 matrices, class_4588 vertices, int light, int overlay) {
        matrices.method_22903();
        try {
            float originX = cube.origin()[0] * MODEL_UNIT;
            float originY = cube.origin()[1] * MODEL_UNIT;
            float originZ = cube.origin()[2] * MODEL_UNIT;
            float[] rotation = cube.rotation();
            if (rotation[0] != 0F) {
                matrices.method_49278(class_7833.field_40714.rotationDegrees(rotation[0]), originX, originY, originZ);
            }
            if (rotation[1] != 0F) {
                matrices.method_49278(class_7833.field_40716.rotationDegrees(rotation[1]), originX, originY, originZ);
            }
            if (rotation[2] != 0F) {
                matrices.method_49278(class_7833.field_40718.rotationDegrees(rotation[2]), originX, originY, originZ);
            }

            float x1 = cube.from()[0] * MODEL_UNIT;
            float y1 = cube.from()[1] * MODEL_UNIT;
            float z1 = cube.from()[2] * MODEL_UNIT;
            float x2 = cube.to()[0] * MODEL_UNIT;
            float y2 = cube.to()[1] * MODEL_UNIT;
            float z2 = cube.to()[2] * MODEL_UNIT;
            for (Map.Entry<CoinFace, FaceUv> entry : cube.faces().entrySet()) {
                // The pose entry is read after the rotations so that each quad picks them up.
                renderFace(entry.getKey(), entry.getValue(), matrices.method_23760(), vertices,
                        x1, y1, z1, x2, y2, z2, light, overlay);
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Each case takes the four box corners on that face's plane, for example z1 for NORTH and y2
     * for UP. Their order decides which UV corner each one gets, so reordering them rotates or
     * mirrors the texture.
     */
    private static void renderFace(CoinFace face, FaceUv uv, class_4587.class_4665 matrix, class_4588 vertices,
                                   float x1, float y1, float z1, float x2, float y2, float z2,
                                   int light, int overlay) {
        switch (face) {
            case NORTH -> quad(matrix, vertices, x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, uv, face, light, overlay);
            case SOUTH -> quad(matrix, vertices, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, uv, face, light, overlay);
            case WEST -> quad(matrix, vertices, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, uv, face, light, overlay);
            case EAST -> quad(matrix, vertices, x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, uv, face, light, overlay);
            case UP -> quad(matrix, vertices, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, uv, face, light, overlay);
            case DOWN -> quad(matrix, vertices, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, uv, face, light, overlay);
        }
    }

    /**
     * Corners are passed to FaceUv as indices 0 to 3 in the given order.
     */
    private static void quad(class_4587.class_4665 matrix, class_4588 vertices,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4,
                             FaceUv uv, CoinFace face, int light, int overlay) {
        vertex(matrix, vertices, x1, y1, z1, uv.u(0), uv.v(0), face, light, overlay);
        vertex(matrix, vertices, x2, y2, z2, uv.u(1), uv.v(1), face, light, overlay);
        vertex(matrix, vertices, x3, y3, z3, uv.u(2), uv.v(2), face, light, overlay);
        vertex(matrix, vertices, x4, y4, z4, uv.u(3), uv.v(3), face, light, overlay);
    }

    /**
     * Uses opaque white so the texture colours are unchanged, and passes the face's fixed axis
     * normal together with the pose entry's matrices.
     */
    private static void vertex(class_4587.class_4665 matrix, class_4588 vertices, float x, float y, float z,
                               float u, float v, CoinFace face, int light, int overlay) {
        vertices.method_22918(matrix.method_23761(), x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_22916(light)
                .method_23763(matrix.method_23762(), face.normalX, face.normalY, face.normalZ)
                .method_1344();
    }

    /**
     * Centre values are in model units (16 per block) and are read only by centerGrimoireModel.
     */
    private record CoinModel(List<CoinCube> cubes, float centerX, float centerY, float centerZ) {
        /**
         * Its centre of (8, 8, 8) makes the grimoire centring a no-op when the model is empty.
         */
        private static final CoinModel EMPTY = new CoinModel(List.of(), 8F, 8F, 8F);

        private static CoinModel of(List<CoinCube> cubes) {
            if (cubes.isEmpty()) {
                return EMPTY;
            }

            // The bounds use each cube's from for the minimum and its to for the maximum, ignoring
            // cube rotation. For example, cubes spanning x 2 to 6 and 4 to 14 give centreX (2 +
            // 14) / 2 = 8.
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            for (CoinCube cube : cubes) {
                minX = Math.min(minX, cube.from()[0]);
                minY = Math.min(minY, cube.from()[1]);
                minZ = Math.min(minZ, cube.from()[2]);
                maxX = Math.max(maxX, cube.to()[0]);
                maxY = Math.max(maxY, cube.to()[1]);
                maxZ = Math.max(maxZ, cube.to()[2]);
            }
            // List.copyOf stores an unmodifiable list in the model.
            return new CoinModel(List.copyOf(cubes), (minX + maxX) * 0.5F, (minY + maxY) * 0.5F, (minZ + maxZ) * 0.5F);
        }
    }

    /**
     * Each array holds exactly three values, because readVector and the defaults in readCube
     * always produce three.
     */
    private record CoinCube(float[] from, float[] to, float[] origin, float[] rotation,
                            EnumMap<CoinFace, FaceUv> faces) {
    }

    /**
     * Maps a quad corner index to a UV pair. Unrotated, corner 0 is (u2, v2), 1 is (u1, v2), 2 is
     * (u1, v1) and 3 is (u2, v1). With quarterTurns 1, corner 0 takes corner 1's UV, (u1, v2).
     */
    private record FaceUv(float u1, float v1, float u2, float v2, int quarterTurns) {
        private int rotatedCorner(int corner) {
            return Math.floorMod(corner + quarterTurns, 4);
        }

        /**
         * Corners 0 and 3 take u2, and corners 1 and 2 take u1.
         */
        private float u(int corner) {
            return switch (rotatedCorner(corner)) {
                case 0, 3 -> u2;
                default -> u1;
            };
        }

        /**
         * Corners 0 and 1 take v2, and corners 2 and 3 take v1.
         */
        private float v(int corner) {
            return switch (rotatedCorner(corner)) {
                case 0, 1 -> v2;
                default -> v1;
            };
        }
    }

    /**
     * id must match the face key in the JSON faces object. The three floats are the unit normal
     * sent with every vertex of that face.
     */
    private enum CoinFace {
        NORTH("north", 0F, 0F, -1F),
        EAST("east", 1F, 0F, 0F),
        SOUTH("south", 0F, 0F, 1F),
        WEST("west", -1F, 0F, 0F),
        UP("up", 0F, 1F, 0F),
        DOWN("down", 0F, -1F, 0F);

        private final String id;
        private final float normalX;
        private final float normalY;
        private final float normalZ;

        CoinFace(String id, float normalX, float normalY, float normalZ) {
            this.id = id;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }
    }
}
