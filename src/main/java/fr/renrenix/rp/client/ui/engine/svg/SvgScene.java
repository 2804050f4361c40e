/*
 * Rendering result of an SVG: colored meshes to draw, diagnostic messages, and counts of visited
 * nodes, flattened segments and triangles; empty stores no diagnostic when given null or blank
 * text.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.List;

public record SvgScene(List<DrawCommand> commands, List<String> diagnostics,
                       int visitedNodes, int flattenedSegments, int triangles) {
    public SvgScene { commands = List.copyOf(commands); diagnostics = List.copyOf(diagnostics); }

    public static SvgScene empty(String diagnostic) {
        return new SvgScene(List.of(), diagnostic == null || diagnostic.isBlank() ? List.of() : List.of(diagnostic), 0, 0, 0);
    }

    public boolean isEmpty() { return commands.isEmpty(); }

    public record DrawCommand(SvgGeometry.Mesh mesh, int color) {}
}
