/*
 * Pre-bakes one class_630 for each style index of every head layer, plus one for each detail id,
 * from box lists supplied by SkinRpGeometrySpec. All baking runs in field initialisers when an
 * instance is built, so the accessors are plain array or map lookups. A style index must lie
 * between 0 and the matching catalog count minus one. Each part is one child named "geometry",
 * holding all of its boxes, with texture offset 0,0 and a 16 by 16 texture size.
 */
package fr.renrenix.rp.client.render.skinrp;

import fr.renrenix.rp.skin.SkinRpCatalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_630;

final class SkinRpGeometryModel {
    /**
     * Each array's length equals its catalog count, and the spec function is called once for every
     * index.
     */
    private final class_630[] faces = bake(SkinRpCatalog.FACE_COUNT, SkinRpGeometrySpec::face);
    private final class_630[] eyeWhites = bake(SkinRpCatalog.EYE_SHAPE_COUNT, SkinRpGeometrySpec::eyeWhites);
    private final class_630[] irises = bake(SkinRpCatalog.EYE_SHAPE_COUNT, SkinRpGeometrySpec::irises);
    private final class_630[] pupils = bake(SkinRpCatalog.EYE_SHAPE_COUNT, SkinRpGeometrySpec::pupils);
    private final class_630[] eyelids = bake(SkinRpCatalog.EYE_SHAPE_COUNT, SkinRpGeometrySpec::eyelids);
    private final class_630[] eyebrows = bake(SkinRpCatalog.EYEBROW_SHAPE_COUNT, SkinRpGeometrySpec::eyebrows);
    private final class_630[] ears = bake(SkinRpCatalog.EAR_TYPE_COUNT, SkinRpGeometrySpec::ears);
    private final class_630[] earInner = bake(SkinRpCatalog.EAR_TYPE_COUNT, SkinRpGeometrySpec::earInner);
    private final class_630[] hair = bake(SkinRpCatalog.HAIR_STYLE_COUNT, SkinRpGeometrySpec::hair);
    private final class_630[] hairShadow = bake(SkinRpCatalog.HAIR_STYLE_COUNT, SkinRpGeometrySpec::hairShadow);
    private final class_630[] hairHighlight = bake(SkinRpCatalog.HAIR_STYLE_COUNT, SkinRpGeometrySpec::hairHighlight);
    private final class_630[] beards = bake(SkinRpCatalog.BEARD_STYLE_COUNT, SkinRpGeometrySpec::beard);
    private final class_630[] beardShadow = bake(SkinRpCatalog.BEARD_STYLE_COUNT, SkinRpGeometrySpec::beardShadow);
    private final class_630[] beardHighlight = bake(SkinRpCatalog.BEARD_STYLE_COUNT, SkinRpGeometrySpec::beardHighlight);
    private final Map<String, DetailPart> details = bakeDetails();

    /**
     * There is no bounds check: a negative index, or one at or above the catalog count, throws
     * ArrayIndexOutOfBoundsException.
     */
    class_630 face(int style) { return faces[style]; }
    class_630 eyeWhites(int style) { return eyeWhites[style]; }
    class_630 irises(int style) { return irises[style]; }
    class_630 pupils(int style) { return pupils[style]; }
    class_630 eyelids(int style) { return eyelids[style]; }
    class_630 eyebrows(int style) { return eyebrows[style]; }
    class_630 ears(int style) { return ears[style]; }
    class_630 earInner(int style) { return earInner[style]; }
    class_630 hair(int style) { return hair[style]; }
    class_630 hairShadow(int style) { return hairShadow[style]; }
    class_630 hairHighlight(int style) { return hairHighlight[style]; }
    class_630 beard(int style) { return beards[style]; }
    class_630 beardShadow(int style) { return beardShadow[style]; }
    class_630 beardHighlight(int style) { return beardHighlight[style]; }
    /**
     * Returns null for an id with no baked detail, and the renderer skips those.
     */
    DetailPart detail(String id) { return details.get(id); }

    private static class_630[] bake(int count, IntFunction<List<SkinRpGeometrySpec.Box>> source) {
        class_630[] result = new class_630[count];
        for (int index = 0; index < count; index++) {
            result[index] = bake(source.apply(index));
        }
        return result;
    }

    private static Map<String, DetailPart> bakeDetails() {
        Map<String, DetailPart> result = new LinkedHashMap<>();
        // Map.copyOf returns an unmodifiable map whose iteration order is not guaranteed, and it
        // throws on null ids. Callers only look entries up by id, and the renderer takes its order
        // from DETAIL_IDS.
        SkinRpGeometrySpec.details().forEach((id, shape) -> result.put(id, new DetailPart(shape.tone(), bake(shape.boxes()))));
        return Map.copyOf(result);
    }

    private static class_630 bake(List<SkinRpGeometrySpec.Box> boxes) {
        class_5609 modelData = new class_5609();
        // All boxes of one part go into a single builder with texture offset 0,0, so they become
        // one cuboid group.
        class_5606 builder = class_5606.method_32108().method_32101(0, 0);
        for (SkinRpGeometrySpec.Box box : boxes) {
            // Every box uses the same class_5605.field_27715 argument, with its position and size
            // copied straight from the spec.
            builder.method_32098(box.x(), box.y(), box.z(), box.width(), box.height(), box.depth(), class_5605.field_27715);
        }
        modelData.method_32111().method_32117("geometry", builder, class_5603.field_27701);
        // The child is read back under the name it was added with, so the two "geometry" strings
        // must match or the lookup fails.
        return class_5607.method_32110(modelData, 16, 16).method_32109().method_32086("geometry");
    }

    /**
     * Pairs a baked detail with its Tone, which the renderer maps to a colour and an alpha.
     */
    record DetailPart(SkinRpGeometrySpec.Tone tone, class_630 model) {}
}
