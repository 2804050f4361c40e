/*
 * Parses SVG path data into an SvgPath, tracking the current point and subpath start so relative,
 * horizontal and vertical commands resolve to absolute points. A Cursor scans the string, skipping
 * whitespace and commas, and the command letter is kept between coordinate groups so repeated
 * groups reuse it, as the SVG path grammar allows. Input over MAX_PATH_LENGTH, too many commands
 * or authored points, arcs, unknown letters and malformed numbers all throw
 * IllegalArgumentException.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SvgPathParser {
    public SvgPath parse(String raw) {
        String source = Objects.requireNonNullElse(raw, "").trim();
        if (source.length() > SvgLimits.MAX_PATH_LENGTH)
            throw new IllegalArgumentException("SVG path exceeds the 64 KiB limit");
        Cursor cursor = new Cursor(source);
        List<SvgPath.Command> commands = new ArrayList<>();
        SvgGeometry.Point current = new SvgGeometry.Point(0.0D, 0.0D);
        SvgGeometry.Point subpathStart = current;
        char command = 0;
        int authoredPoints = 0;
        while (cursor.hasMore()) {
            // Numbers with no pending command, or right after a close, are an error; otherwise
            // they repeat the previous command.
            if (cursor.hasCommand()) command = cursor.command();
            else if (command == 0 || command == 'Z' || command == 'z')
                throw cursor.error("Expected an SVG path command");
            // Case selects relative mode and the upper-cased letter picks the branch, so "m" and
            // "M" share code.
            boolean relative = Character.isLowerCase(command);
            switch (Character.toUpperCase(command)) {
                case 'M' -> {
                    requireNumber(cursor, "moveto");
                    boolean first = true;
                    while (cursor.hasNumber()) {
                        // Java evaluates arguments left to right, so the first number read is x
                        // and the second y.
                        SvgGeometry.Point point = point(cursor.number(), cursor.number(), relative, current);
                        current = point;
                        // Only the first pair starts a subpath; later pairs become linetos, so "M
                        // 0 0 10 10" yields a MoveTo and a LineTo.
                        if (first) { commands.add(new SvgPath.MoveTo(point)); subpathStart = point; first = false; }
                        else commands.add(new SvgPath.LineTo(point));
                        authoredPoints++; requireCounts(commands.size(), authoredPoints);
                    }
                    // Coordinates following a moveto without a new letter are read as linetos in
                    // the same relative mode.
                    command = relative ? 'l' : 'L';
                }
                case 'L' -> {
                    requireNumber(cursor, "lineto");
                    do {
                        current = point(cursor.number(), cursor.number(), relative, current);
                        commands.add(new SvgPath.LineTo(current)); authoredPoints++; requireCounts(commands.size(), authoredPoints);
                    } while (cursor.hasNumber());
                }
                case 'H' -> {
                    requireNumber(cursor, "horizontal lineto");
                    do {
                        double x = cursor.number();
                        // Horizontal lineto keeps the current y; relative mode adds to x, so "h 5"
                        // from (2,3) goes to (7,3).
                        current = new SvgGeometry.Point(relative ? current.x() + x : x, current.y());
                        commands.add(new SvgPath.LineTo(current)); authoredPoints++; requireCounts(commands.size(), authoredPoints);
                    } while (cursor.hasNumber());
                }
                case 'V' -> {
                    requireNumber(cursor, "vertical lineto");
                    do {
                        double y = cursor.number();
                        current = new SvgGeometry.Point(current.x(), relative ? current.y() + y : y);
                        commands.add(new SvgPath.LineTo(current)); authoredPoints++; requireCounts(commands.size(), authoredPoints);
                    } while (cursor.hasNumber());
                }
                case 'C' -> {
                    requireNumber(cursor, "cubic curve");
                    do {
                        SvgGeometry.Point control1 = point(cursor.number(), cursor.number(), relative, current);
                        SvgGeometry.Point control2 = point(cursor.number(), cursor.number(), relative, current);
                        SvgGeometry.Point target = point(cursor.number(), cursor.number(), relative, current);
                        // All three points are offset from the segment's starting point, so "c 1 1
                        // 2 2 3 3" from (10,10) gives controls (11,11) and (12,12) and ends at
                        // (13,13).
                        commands.add(new SvgPath.CubicTo(control1, control2, target)); current = target; authoredPoints += 3; requireCounts(commands.size(), authoredPoints);
                    } while (cursor.hasNumber());
                }
                case 'Q' -> {
                    requireNumber(cursor, "quadratic curve");
                    do {
                        SvgGeometry.Point control = point(cursor.number(), cursor.number(), relative, current);
                        SvgGeometry.Point target = point(cursor.number(), cursor.number(), relative, current);
                        commands.add(new SvgPath.QuadraticTo(control, target)); current = target; authoredPoints += 2; requireCounts(commands.size(), authoredPoints);
                    } while (cursor.hasNumber());
                }
                case 'A' -> throw cursor.error("SVG arc commands A/a are intentionally unsupported in V3.1");
                // Close returns the pen to the subpath start and clears the command, so
                // coordinates after "Z" without a new letter are rejected.
                case 'Z' -> { commands.add(new SvgPath.Close()); requireCounts(commands.size(), authoredPoints); current = subpathStart; command = 0; }
                default -> throw cursor.error("Unsupported SVG path command " + command);
            }
        }
        return new SvgPath(commands);
    }

    private static SvgGeometry.Point point(double x, double y, boolean relative, SvgGeometry.Point current) {
        return relative ? new SvgGeometry.Point(current.x() + x, current.y() + y) : new SvgGeometry.Point(x, y);
    }

    private static void requireNumber(Cursor cursor, String operation) {
        if (!cursor.hasNumber()) throw cursor.error("Missing coordinates for " + operation);
    }

    private static void requireCounts(int commands, int authoredPoints) {
        if (commands > SvgLimits.MAX_PATH_COMMANDS) throw new IllegalArgumentException("SVG path command limit exceeded");
        if (authoredPoints > SvgLimits.MAX_AUTHORED_POINTS) throw new IllegalArgumentException("SVG path point limit exceeded");
    }

    private static final class Cursor {
        private final String source;
        private int index;

        private Cursor(String source) { this.source = source; }

        private boolean hasMore() { skipSeparators(); return index < source.length(); }
        /**
         * Any letter counts as a command here; unsupported ones are rejected by the switch's
         * default branch.
         */
        private boolean hasCommand() { skipSeparators(); return index < source.length() && Character.isLetter(source.charAt(index)); }
        private char command() { return source.charAt(index++); }

        /**
         * Only the first character is examined, so "-x" passes here and then fails in number.
         */
        private boolean hasNumber() {
            skipSeparators();
            if (index >= source.length()) return false;
            char value = source.charAt(index);
            return value == '+' || value == '-' || value == '.' || Character.isDigit(value);
        }

        /**
         * Reads optional sign, digits, optional fraction and optional exponent, stopping at the
         * first character that cannot continue the number; "0.5.5" therefore reads as 0.5 then .5,
         * and both "5." and ".5" are accepted.
         */
        private double number() {
            skipSeparators();
            int start = index; boolean digits = false;
            if (index < source.length() && (source.charAt(index) == '+' || source.charAt(index) == '-')) index++;
            while (index < source.length() && Character.isDigit(source.charAt(index))) { index++; digits = true; }
            if (index < source.length() && source.charAt(index) == '.') {
                index++;
                while (index < source.length() && Character.isDigit(source.charAt(index))) { index++; digits = true; }
            }
            // A sign or dot alone has no digits and is rejected before any exponent is examined.
            if (!digits) throw error("Invalid SVG number");
            if (index < source.length() && (source.charAt(index) == 'e' || source.charAt(index) == 'E')) {
                int exponent = index++;
                if (index < source.length() && (source.charAt(index) == '+' || source.charAt(index) == '-')) index++;
                int exponentStart = index;
                while (index < source.length() && Character.isDigit(source.charAt(index))) index++;
                // An exponent marker without digits moves the index back to the marker so the
                // error offset points at it.
                if (index == exponentStart) { index = exponent; throw error("Invalid SVG exponent"); }
            }
            // The value also passes the coordinate bounds check, so a finite literal such as 1e7
            // still fails here.
            try { return SvgLimits.finiteCoordinate(Double.parseDouble(source.substring(start, index)), "SVG path coordinate"); }
            catch (NumberFormatException exception) { throw error("Invalid SVG number"); }
        }

        private void skipSeparators() {
            while (index < source.length()) {
                char value = source.charAt(index);
                if (!Character.isWhitespace(value) && value != ',') break;
                index++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at path offset " + index);
        }
    }
}
