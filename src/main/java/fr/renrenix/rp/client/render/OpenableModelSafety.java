/*
 * Decides whether a block state's model may be drawn by checking it up front. The renderer's model
 * for the state is rejected if it is null, is the same object as the manager's method_4744 result,
 * is flagged by method_4713, or is not a vanilla adapter. Otherwise its quads are fetched for each
 * class_2350 value and then for null, always with the same seed. checkQuads carries a running quad
 * count through those lists and returns -1 on the first bad quad, and hasUnitBlockGeometry checks
 * each quad's packed vertex positions.
 */
package fr.renrenix.rp.client.render;

import java.util.List;

import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1092;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_776;
import net.minecraft.class_777;

final class OpenableModelSafety {
    /**
     * Written back into the random source before every quad request, so each list is built from
     * the same random state.
     */
    private static final long ENTITY_RENDER_RANDOM_SEED = 42L;
    private static final int QUAD_VERTEX_COUNT = 4;
    private static final int POSITION_COMPONENT_COUNT = 3;
    // Upper bound on the number of quads checked for a single model.
    private static final int MAX_QUAD_COUNT = 2048;
    // Tolerance for vertex positions lying slightly outside the unit block.
    private static final float UNIT_BOUNDS_EPSILON = 1.0f / 1024.0f;

    private OpenableModelSafety() {
    }

    /**
     * Accepts only vanilla-adapter models that produce at least one quad, where every quad uses an
     * existing sprite and keeps all its vertices within the unit block.
     */
    static boolean canRenderState(
        class_776 renderer, class_1092 bakedModelManager, class_2680 state
    ) {
        if (renderer == null || bakedModelManager == null || state == null) {
            return false;
        }
        class_1087 model = renderer.method_3349(state);
        if (model == null || model == bakedModelManager.method_4744() || model.method_4713()) {
            return false;
        }

        FabricBakedModel fabricModel = model;
        if (!fabricModel.isVanillaAdapter()) {
            return false;
        }

        class_5819 random = class_5819.method_43047();
        int checkedQuads = 0;
        try {
            for (class_2350 side : class_2350.values()) {
                // Re-seeding per side keeps each side's result independent of how much randomness
                // the previous request consumed.
                random.method_43052(ENTITY_RENDER_RANDOM_SEED);
                checkedQuads = checkQuads(model.method_4707(state, side, random), checkedQuads);
                // A negative count is the failure marker from checkQuads, so the remaining sides
                // are not fetched.
                if (checkedQuads < 0) {
                    return false;
                }
            }
            random.method_43052(ENTITY_RENDER_RANDOM_SEED);
            // A model with no quads on any side or in the null list still fails, because the final
            // count must be above zero.
            checkedQuads = checkQuads(model.method_4707(state, null, random), checkedQuads);
            return checkedQuads > 0;
        } catch (RuntimeException exception) {
            // A runtime failure while building quads is reported and turned into a rejection
            // instead of reaching the caller.
            OpenableModelDiagnostics.rejected(state, exception);
            return false;
        }
    }

    private static int checkQuads(List<class_777> quads, int checkedQuads) {
        // Comparing against MAX_QUAD_COUNT minus the list size avoids overflowing the sum. For
        // example, 2000 quads already checked plus 60 new ones fails because 2000 > 1988. A null
        // list is rejected in the same way.
        if (quads == null || checkedQuads > MAX_QUAD_COUNT - quads.size()) {
            return -1;
        }

        for (class_777 quad : quads) {
            if (quad == null
                || isMissingSprite(quad.method_35788())
                || !hasUnitBlockGeometry(quad.method_3357())) {
                return -1;
            }
            checkedQuads++;
        }
        return checkedQuads;
    }

    /**
     * Treats a sprite as missing when it or its method_45851 value is null, when that value has no
     * identifier, or when the identifier's method_12832 equals missingno.
     */
    private static boolean isMissingSprite(class_1058 sprite) {
        if (sprite == null || sprite.method_45851() == null) {
            return true;
        }

        class_2960 spriteId = sprite.method_45851().method_45816();
        return spriteId == null || "missingno".equals(spriteId.method_12832());
    }

    static boolean hasUnitBlockGeometry(int[] vertexData) {
        // The data must split evenly over four vertices. A length of 32 gives a stride of 8, so
        // vertex 2 starts at index 16. An empty array passes the modulo test but fails the stride
        // check below.
        if (vertexData == null || vertexData.length % QUAD_VERTEX_COUNT != 0) {
            return false;
        }

        int vertexStride = vertexData.length / QUAD_VERTEX_COUNT;
        if (vertexStride < POSITION_COMPONENT_COUNT) {
            return false;
        }

        for (int vertex = 0; vertex < QUAD_VERTEX_COUNT; vertex++) {
            int vertexOffset = vertex * vertexStride;
            for (int component = 0; component < POSITION_COMPONENT_COUNT; component++) {
                // The first three ints of each vertex are read as float bits. NaN or infinity
                // fails, and each value must lie within -1/1024 and 1 + 1/1024.
                float coordinate = Float.intBitsToFloat(vertexData[vertexOffset + component]);
                if (!Float.isFinite(coordinate)
                    || coordinate < -UNIT_BOUNDS_EPSILON
                    || coordinate > 1.0f + UNIT_BOUNDS_EPSILON) {
                    return false;
                }
            }
        }
        return true;
    }
}
