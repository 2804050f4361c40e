/*
 * Defines the vertex layout used by the SVG vector shader, with position, colour and one float
 * coverage value per vertex, and writes single vertices in that attribute order.
 */
package fr.renrenix.rp.client.ui.engine.render.svg;

import com.google.common.collect.ImmutableMap;

import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_296;

import org.joml.Matrix4f;

public final class UiVectorVertexFormat {
    public static final String POSITION = "Position";
    public static final String COLOR = "Color";
    public static final String COVERAGE = "Coverage";
    /**
     * A single float element that carries the per-vertex coverage.
     */
    private static final class_296 COVERAGE_ELEMENT = new class_296(
            0, class_296.class_297.field_1623, class_296.class_298.field_20782, 1);

    /**
     * ImmutableMap keeps insertion order, so the attribute order is Position, Color, Coverage,
     * which write() must follow.
     */
    public static final class_293 FORMAT = new class_293(ImmutableMap.<String, class_296>builder()
            .put(POSITION, class_290.field_1587)
            .put(COLOR, class_290.field_1581)
            .put(COVERAGE, COVERAGE_ELEMENT)
            .build());

    private UiVectorVertexFormat() {}

    static void write(class_287 buffer, Matrix4f matrix, float x, float y, int color, float coverage) {
        buffer.method_22918(matrix, x, y, 0);
        // Unpacks ARGB: for example, 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
        buffer.method_1336(color >>> 16 & 255, color >>> 8 & 255, color & 255, color >>> 24 & 255);
        // Coverage is passed as the second argument, with 0 as the first.
        buffer.method_22897(0, coverage);
        buffer.method_1325();
        buffer.method_1344();
    }
}
