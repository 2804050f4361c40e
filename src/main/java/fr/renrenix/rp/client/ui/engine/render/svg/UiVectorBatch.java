/*
 * Draws a compiled SvgScene as a triangle list and returns the triangle count. When
 * UiVectorShaderRegistry has a shader, vertices carry a separate coverage value in
 * UiVectorVertexFormat; otherwise the plain position/colour format is used, with coverage
 * multiplied into alpha. If the vector path throws, its partial buffer is dropped, the shader is
 * disabled and the scene is drawn again through the fallback.
 */
package fr.renrenix.rp.client.ui.engine.render.svg;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.engine.render.CssColor;
import fr.renrenix.rp.client.ui.engine.render.UiOffscreenRenderState;
import fr.renrenix.rp.client.ui.engine.svg.SvgGeometry;
import fr.renrenix.rp.client.ui.engine.svg.SvgScene;

import java.util.Objects;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class UiVectorBatch {
    public int draw(class_332 context, SvgScene scene) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(scene, "scene");
        // An empty scene returns 0 before any render state is touched.
        if (scene.isEmpty()) return 0;
        // Calls context.method_51452 and restores the GUI state before drawing, so this batch
        // starts from known state.
        context.method_51452();
        UiOffscreenRenderState.restoreGuiState();
        class_5944 shader = UiVectorShaderRegistry.shader().orElse(null);
        try {
            return shader == null ? drawFallback(context, scene) : drawVector(context, scene, shader);
        } finally {
            // Runs on both paths and on failure, turning culling and depth testing back on and
            // resetting the shader colour to opaque white.
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    private static int drawVector(class_332 context, SvgScene scene, class_5944 shader) {
        class_287 buffer = class_289.method_1348().method_1349();
        try {
            buffer.method_1328(class_293.class_5596.field_27379, UiVectorVertexFormat.FORMAT);
            // Vertices are transformed by the current pose, which includes the translation applied
            // by SvgRenderer.
            Matrix4f matrix = context.method_51448().method_23760().method_23761();
            int triangles = 0;
            for (SvgScene.DrawCommand command : scene.commands()) {
                for (SvgGeometry.Triangle triangle : command.mesh().triangles()) {
                    writeVector(buffer, matrix, triangle, command.color());
                    triangles++;
                }
            }
            RenderSystem.setShader(() -> shader);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            class_286.method_43433(buffer.method_1326());
            return triangles;
        } catch (RuntimeException exception) {
            // If the buffer reports method_22893, method_1343 is called on it before the fallback
            // obtains a buffer the same way and starts again.
            if (buffer.method_22893()) buffer.method_1343();
            // Later draws skip the vector path until the shader is loaded again.
            UiVectorShaderRegistry.disableAfterRenderFailure(exception);
            return drawFallback(context, scene);
        }
    }

    private static int drawFallback(class_332 context, SvgScene scene) {
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        int triangles = 0;
        for (SvgScene.DrawCommand command : scene.commands()) {
            for (SvgGeometry.Triangle triangle : command.mesh().triangles()) {
                writeFallback(buffer, matrix, triangle.first(), command.color());
                writeFallback(buffer, matrix, triangle.second(), command.color());
                writeFallback(buffer, matrix, triangle.third(), command.color());
                triangles++;
            }
        }
        // The fallback uses the shader from class_757.method_34540 instead of the custom one.
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        class_286.method_43433(buffer.method_1326());
        return triangles;
    }

    private static void writeVector(class_287 buffer, Matrix4f matrix, SvgGeometry.Triangle triangle, int color) {
        writeVector(buffer, matrix, triangle.first(), color);
        writeVector(buffer, matrix, triangle.second(), color);
        writeVector(buffer, matrix, triangle.third(), color);
    }

    private static void writeVector(class_287 buffer, Matrix4f matrix, SvgGeometry.Vertex vertex, int color) {
        UiVectorVertexFormat.write(buffer, matrix, vertex.x(), vertex.y(), color, vertex.coverage());
    }

    /** Plain position-colour fallback: analytic coverage folded into alpha. */
    private static void writeFallback(class_287 buffer, Matrix4f matrix, SvgGeometry.Vertex vertex, int color) {
        // Colours are packed ARGB; for example, painted 0x80FF0000 unpacks to red 255, green 0,
        // blue 0 and alpha 128.
        int painted = CssColor.multiplyAlpha(color, vertex.coverage());
        buffer.method_22918(matrix, vertex.x(), vertex.y(), 0)
                .method_1336(painted >>> 16 & 255, painted >>> 8 & 255,
                        painted & 255, painted >>> 24 & 255)
                .method_1344();
    }
}
