/*
 * Immutable list of drawing commands whose points the parser has already resolved to absolute
 * positions; only moveto, lineto, cubic, quadratic and close can be represented.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.List;

public record SvgPath(List<Command> commands) {
    public SvgPath { commands = List.copyOf(commands); }

    public sealed interface Command permits MoveTo, LineTo, CubicTo, QuadraticTo, Close {}
    public record MoveTo(SvgGeometry.Point point) implements Command {}
    public record LineTo(SvgGeometry.Point point) implements Command {}
    public record CubicTo(SvgGeometry.Point control1, SvgGeometry.Point control2, SvgGeometry.Point point) implements Command {}
    public record QuadraticTo(SvgGeometry.Point control, SvgGeometry.Point point) implements Command {}
    public record Close() implements Command {}
}
