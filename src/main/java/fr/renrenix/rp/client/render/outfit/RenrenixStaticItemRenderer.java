/*
 * Draws the BATON_RENRENIX item directly from a loaded mesh through the builtin item renderer
 * registry. register() also installs OutfitMeshLoader's reload listener, and renderMagicWand
 * fetches the mesh on each call, drawing nothing if the mesh is absent or flat. Batches whose
 * material MagicWandCrystalMask supports are drawn in two passes: BASE with the material texture
 * and a white tint, then CRYSTAL with a white texture tinted by
 * MagicWandElementPalette.color(stack). All other batches are drawn once with ALL.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RenrenixStaticItemRenderer {

    static final class_2960 MAGIC_WAND_MESH =
            new class_2960("renrenix_rp", "static/magic_wand.astmesh");
    /**
     * A plain white texture, so the color of the crystal pass comes from the vertex tint.
     */
    static final class_2960 CRYSTAL_TINT_TEXTURE =
            new class_2960("minecraft", "textures/misc/white.png");

    private static final List<OutfitCatalog.Part> STATIC_PART = List.of(OutfitCatalog.Part.STATIC);

    private RenrenixStaticItemRenderer() {}

    public static void register() {
        OutfitMeshLoader.registerReloadListener();
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.BATON_RENRENIX,
                RenrenixStaticItemRenderer::renderMagicWand);
    }

    private static void renderMagicWand(
            class_1799 stack,
            class_811 mode,
            class_4587 matrices,
            class_4597 consumers,
            int light,
            int overlay) {
        OutfitMeshLoader.get(MAGIC_WAND_MESH).ifPresent(mesh -> {
            OutfitMesh.Bounds bounds = mesh.globalBounds(STATIC_PART);
            // An empty or zero-size mesh is skipped, which also keeps the scale from dividing by
            // zero.
            if (bounds.isEmpty() || bounds.maximumExtent() <= 0.0f) {
                return;
            }

            // The push and pop bracket three transforms: translate to 0.5, scale the largest side
            // to presentationFill, then move the mesh center to the origin. A vertex v therefore
            // lands at 0.5 + scale * (v - center), so the mesh center ends up at (0.5, 0.5, 0.5).
            matrices.method_22903();
            matrices.method_22904(0.5, 0.5, 0.5);
            float scale = presentationFill(mode) / bounds.maximumExtent();
            matrices.method_22905(scale, scale, scale);
            matrices.method_46416(-bounds.centerX(), -bounds.centerY(), -bounds.centerZ());

            for (OutfitMesh.Batch batch : mesh.batches(OutfitCatalog.Part.STATIC)) {
                if (MagicWandCrystalMask.supports(batch.material())) {
                    renderPass(batch, TrianglePass.BASE, stack, matrices.method_23760(), consumers, light, overlay);
                    renderPass(batch, TrianglePass.CRYSTAL, stack, matrices.method_23760(), consumers, light, overlay);
                } else {
                    renderPass(batch, TrianglePass.ALL, stack, matrices.method_23760(), consumers, light, overlay);
                }
            }
            matrices.method_22909();
        });
    }

    /**
     * Returns 1.0 for every mode, so the largest side of the mesh spans one unit whatever the
     * display mode.
     */
    static float presentationFill(class_811 mode) {
        return 1.0f;
    }

    private static void renderPass(
            OutfitMesh.Batch batch,
            TrianglePass pass,
            class_1799 stack,
            class_4587.class_4665 entry,
            class_4597 consumers,
            int light,
            int overlay) {
        // Each pass opens its own consumer for its own texture, which lets crystal triangles use
        // CRYSTAL_TINT_TEXTURE while base triangles keep the material texture.
        class_4588 vertices = class_918.method_27952(
                consumers,
                class_1921.method_23578(textureFor(batch.material(), pass)),
                false,
                stack.method_7958());
        emit(batch, pass, entry, vertices, tintFor(stack, pass), light, overlay);
    }

    static class_2960 textureFor(OutfitMesh.Material material, TrianglePass pass) {
        return pass == TrianglePass.CRYSTAL ? CRYSTAL_TINT_TEXTURE : material.texture();
    }

    /**
     * Only the CRYSTAL pass asks the palette for a color. Every other pass uses white 0xffffff,
     * which leaves the material colors unchanged.
     */
    static int tintFor(class_1799 stack, TrianglePass pass) {
        return pass == TrianglePass.CRYSTAL
                ? tintFor(MagicWandElementPalette.color(stack), pass)
                : tintFor(0xffffff, pass);
    }

    static int tintFor(int crystalTint, TrianglePass pass) {
        return pass == TrianglePass.CRYSTAL ? crystalTint : 0xffffff;
    }

    private static void emit(
            OutfitMesh.Batch batch,
            TrianglePass pass,
            class_4587.class_4665 entry,
            class_4588 vertices,
            int tint,
            int light,
            int overlay) {
        // BASE keeps the triangles that MagicWandCrystalMask.contains rejects, CRYSTAL keeps the
        // ones it accepts, and ALL keeps every triangle, so the two passes together draw each
        // triangle exactly once.
        for (OutfitMesh.Triangle triangle : batch.triangles()) {
            boolean crystal = MagicWandCrystalMask.contains(triangle);
            if (pass == TrianglePass.BASE && crystal) {
                continue;
            }
            if (pass == TrianglePass.CRYSTAL && !crystal) {
                continue;
            }
            // Each triangle is sent as a quad whose last vertex repeats the third one.
            vertex(entry, vertices, triangle.first(), batch.material(), tint, light, overlay);
            vertex(entry, vertices, triangle.second(), batch.material(), tint, light, overlay);
            vertex(entry, vertices, triangle.third(), batch.material(), tint, light, overlay);
            vertex(entry, vertices, triangle.third(), batch.material(), tint, light, overlay);
        }
    }

    enum TrianglePass {
        ALL,
        BASE,
        CRYSTAL
    }

    private static void vertex(
            class_4587.class_4665 entry,
            class_4588 vertices,
            OutfitMesh.Vertex vertex,
            OutfitMesh.Material material,
            int tint,
            int light,
            int overlay) {
        Matrix4f position = entry.method_23761();
        Matrix3f normal = entry.method_23762();
        // Each color channel multiplies the material's 0..1 value by one tint byte; the shifts
        // pick red and green, and tintedChannel masks the result to 8 bits. Example: material
        // channels of 0.5 with tint 0xff8000 give red 128, green 64 and blue 0.
        vertices.method_22918(position, vertex.x(), vertex.y(), vertex.z())
                .method_1336(
                        tintedChannel(material.red(), tint >> 16),
                        tintedChannel(material.green(), tint >> 8),
                        tintedChannel(material.blue(), tint),
                        channel(material.alpha()))
                .method_22913(vertex.u(), vertex.v())
                .method_22922(overlay)
                .method_22916(light)
                .method_23763(normal, vertex.normalX(), vertex.normalY(), vertex.normalZ())
                .method_1344();
    }

    private static int tintedChannel(float material, int tint) {
        return Math.round(material * (tint & 0xff));
    }

    /**
     * Alpha is never tinted, and a value of 1.0 maps to 255.
     */
    private static int channel(float value) {
        return Math.round(value * 255.0f);
    }
}
