/*
 * Draws recoloured box geometry for a player's custom appearance on top of each player render.
 * register() adds one feature to every renderer that is a class_1007. For each player drawn,
 * method_4199 looks up the appearance by id and turns its palette entries into float RGB triples.
 * It then applies the head part's transform and submits face, ears, eye layers, brows, chosen
 * details, beard and hair in a fixed order, using the shared GEOMETRY parts. All parts use the
 * single WHITE texture, so the per-part colours from shade, mix and highlight decide how each
 * layer looks.
 */
package fr.renrenix.rp.client.render.skinrp;

import fr.renrenix.rp.client.skinrp.SkinRpClientSkins;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.skin.SkinRpPaletteCatalog;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

public final class SkinRpGeometryFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
    private static final class_2960 WHITE = new class_2960("minecraft", "textures/misc/white.png");
    /**
     * Built once when the class loads and shared by every feature instance, so all geometry is
     * baked a single time rather than per renderer.
     */
    private static final SkinRpGeometryModel GEOMETRY = new SkinRpGeometryModel();

    private SkinRpGeometryFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    public static void register() {
        // When the flag is off at registration, no feature is added at all; method_4199 checks the
        // flag again on every render.
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return;
        }
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, registrationHelper, context) -> {
            // Only class_1007 renderers receive the feature; renderers for other entity types are
            // left untouched.
            if (entityRenderer instanceof class_1007 playerRenderer) {
                registrationHelper.register(new SkinRpGeometryFeatureRenderer(playerRenderer));
            }
        });
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled() || player.method_5767()) {
            return;
        }
        // The appearance is keyed by the player's method_5667 value; a missing or invalid
        // appearance means nothing is drawn for that player.
        SkinRpAppearance appearance = SkinRpClientSkins.appearanceForRendering(player.method_5667());
        if (appearance == null || !appearance.isValid()) {
            return;
        }

        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(WHITE));
        // Palette entries are packed ints converted to 0..1 floats; hair and beard read the same
        // HAIR_AND_BEARD palette but with separate indices.
        float[] skin = rgb(SkinRpPaletteCatalog.SKIN.get(appearance.skinTone()));
        float[] hair = rgb(SkinRpPaletteCatalog.HAIR_AND_BEARD.get(appearance.hairColor()));
        float[] beard = rgb(SkinRpPaletteCatalog.HAIR_AND_BEARD.get(appearance.beardColor()));
        float[] brows = rgb(SkinRpPaletteCatalog.EYEBROWS.get(appearance.eyebrowColor()));
        float[] eyes = rgb(SkinRpPaletteCatalog.EYES.get(appearance.eyeColor()));

        matrices.method_22903();
        // Applying the head part's transform makes every part below follow the head's position and
        // rotation; method_22909 at the end undoes it for later renderers.
        class_630 head = ((class_591<?>)method_17165()).field_3398;
        head.method_22703(matrices);
        // The face is darkened slightly: a skin of (1.0, 0.8, 0.6) becomes (0.97, 0.776, 0.582).
        render(GEOMETRY.face(appearance.face()), matrices, vertices, light, shade(skin, 0.97F), 1.0F);
        render(GEOMETRY.ears(appearance.earType()), matrices, vertices, light, skin, 1.0F);
        // The inner ear is skin pulled 32% toward a fixed red; a skin red of 0.8 gives 0.8*0.68 +
        // 0.55*0.32 = 0.72.
        render(GEOMETRY.earInner(appearance.earType()), matrices, vertices, light, mix(skin, new float[] {0.55F, 0.20F, 0.18F}, 0.32F), 0.96F);
        render(GEOMETRY.eyeWhites(appearance.eyeShape()), matrices, vertices, light, new float[] {0.93F, 0.91F, 0.84F}, 1.0F);
        render(GEOMETRY.irises(appearance.eyeShape()), matrices, vertices, light, eyes, 1.0F);
        render(GEOMETRY.pupils(appearance.eyeShape()), matrices, vertices, light, new float[] {0.025F, 0.020F, 0.025F}, 1.0F);
        // Eyelids sit 62% of the way from skin toward the brow colour, so they darken along with
        // the brows.
        render(GEOMETRY.eyelids(appearance.eyeShape()), matrices, vertices, light, mix(skin, brows, 0.62F), 1.0F);
        render(GEOMETRY.eyebrows(appearance.eyebrowShape()), matrices, vertices, light, brows, 1.0F);

        // Looping over the catalog's DETAIL_IDS rather than the appearance's own set gives a fixed
        // draw order and ignores ids the catalog lacks.
        for (String detailId : SkinRpCatalog.DETAIL_IDS) {
            if (!appearance.details().contains(detailId)) {
                continue;
            }

            SkinRpGeometryModel.DetailPart detail = GEOMETRY.detail(detailId);
            // Ids with no baked geometry return null and are skipped.
            if (detail != null) {
                render(detail.model(), matrices, vertices, light,
                        detailColor(detail.tone(), skin, hair), detailAlpha(detail.tone()));
            }
        }

        render(GEOMETRY.beard(appearance.beardStyle()), matrices, vertices, light, beard, 1.0F);
        // Shadow layers use 52% of the base brightness and highlight layers move 28% toward a warm
        // tint; hair is drawn last, after the beard.
        render(GEOMETRY.beardShadow(appearance.beardStyle()), matrices, vertices, light, shade(beard, 0.52F), 1.0F);
        render(GEOMETRY.beardHighlight(appearance.beardStyle()), matrices, vertices, light, highlight(beard), 1.0F);
        render(GEOMETRY.hair(appearance.hairStyle()), matrices, vertices, light, hair, 1.0F);
        render(GEOMETRY.hairShadow(appearance.hairStyle()), matrices, vertices, light, shade(hair, 0.52F), 1.0F);
        render(GEOMETRY.hairHighlight(appearance.hairStyle()), matrices, vertices, light, highlight(hair), 1.0F);
        matrices.method_22909();
    }

    private static void render(class_630 part, class_4587 matrices, class_4588 vertices, int light, float[] color, float alpha) {
        // Every part is drawn with the same fixed class_4608.field_21444 argument; only the light,
        // colour and alpha vary.
        part.method_22699(matrices, vertices, light, class_4608.field_21444, color[0], color[1], color[2], alpha);
    }

    private static float[] detailColor(SkinRpGeometrySpec.Tone tone, float[] skin, float[] hair) {
        // This switch has no default, so adding a Tone constant needs a case here and in
        // detailAlpha or the code will not compile.
        return switch (tone) {
            case SCAR -> mix(skin, new float[] {0.53F, 0.16F, 0.15F}, 0.58F);
            case SHADOW -> shade(skin, 0.46F);
            case BURN -> mix(skin, new float[] {0.34F, 0.10F, 0.08F}, 0.70F);
            case HAIR -> shade(hair, 0.82F);
            case BLACK -> new float[] {0.035F, 0.025F, 0.030F};
        };
    }

    private static float detailAlpha(SkinRpGeometrySpec.Tone tone) {
        return switch (tone) {
            // Scars, burns and shadows are drawn partly transparent; hair and black details are
            // opaque.
            case SCAR, BURN -> 0.92F;
            case SHADOW -> 0.76F;
            case HAIR, BLACK -> 1.0F;
        };
    }

    private static float[] rgb(int argb) {
        // The top byte of argb is dropped; 0xFF336699 gives (0.2, 0.4, 0.6).
        return new float[] {((argb >>> 16) & 0xFF) / 255.0F, ((argb >>> 8) & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F};
    }

    private static float[] shade(float[] color, float factor) {
        // Factors below 1 darken the colour; there is no clamping, so a factor above 1 could push
        // components past 1.
        return new float[] {color[0] * factor, color[1] * factor, color[2] * factor};
    }

    private static float[] highlight(float[] color) {
        return mix(color, new float[] {1.0F, 0.82F, 0.55F}, 0.28F);
    }

    private static float[] mix(float[] first, float[] second, float amount) {
        // Linear blend: amount 0 returns first, amount 1 returns second; mixing 0.8 with 0.55 at
        // 0.32 gives 0.72.
        float inverse = 1.0F - amount;
        return new float[] {
                first[0] * inverse + second[0] * amount,
                first[1] * inverse + second[1] * amount,
                first[2] * inverse + second[2] * amount
        };
    }
}
