/*
 * Turns a grid-template-areas value into a Template holding the grid size and its named areas as
 * one-based line numbers. parse returns the empty template for blank or none and caps the source
 * length. Next, quotedRows extracts the quoted strings, and each row is split on whitespace and
 * checked for width and valid names. A bounding box is then collected per name, and each box must
 * be filled entirely by that name. Every failure throws an IllegalArgumentException built by
 * invalid, which adds a shared message prefix.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Strict parser for rectangular grid-template-areas rows.
 *
 * <p>Rows are single- or double-quoted; a backslash takes the next character
 * literally, quoted line escapes are rejected, every row must have the same
 * width, and named areas must remain one exact rectangle. Invalid input fails
 * explicitly with an {@link IllegalArgumentException}.
 */
public final class GridTemplateAreas {
    private static final int MAX_ROWS = 64;
    private static final int MAX_COLUMNS = 64;
    private static final int MAX_SOURCE_LENGTH = 8_192;
    /**
     * A name starts with a letter, hyphen or underscore and is at most 64 characters long. A lone
     * "." is accepted separately as an empty cell.
     */
    private static final Pattern NAME = Pattern.compile("[-_A-Za-z][-_A-Za-z0-9]{0,63}");

    private GridTemplateAreas() {
    }

    public static Template parse(String source) {
        String value = Objects.requireNonNullElse(source, "").trim();
        // Blank text, null and "none" in any case return the 0 by 0 template before the length
        // check runs.
        if (value.isEmpty() || "none".equalsIgnoreCase(value)) {
            return Template.empty();
        }
        if (value.length() > MAX_SOURCE_LENGTH) {
            throw invalid("source exceeds " + MAX_SOURCE_LENGTH + " characters");
        }
        List<String> authoredRows = quotedRows(value);
        if (authoredRows.isEmpty()) {
            throw invalid("at least one quoted row is required");
        }
        if (authoredRows.size() > MAX_ROWS) {
            throw invalid("too many rows");
        }

        List<List<String>> cells = new ArrayList<>(authoredRows.size());
        int columns = -1;
        for (String row : authoredRows) {
            String clean = row.trim();
            if (clean.isEmpty()) {
                throw invalid("rows cannot be empty");
            }
            List<String> names = List.of(clean.split("\\s+"));
            // The first row fixes the column count, and every later row must match it.
            if (columns < 0) {
                columns = names.size();
                if (columns == 0 || columns > MAX_COLUMNS) {
                    throw invalid("invalid column count");
                }
            }
            if (names.size() != columns) {
                throw invalid("all rows must have the same width");
            }
            for (String name : names) {
                if (!".".equals(name) && !NAME.matcher(name).matches()) {
                    throw invalid("invalid area name: " + name);
                }
            }
            cells.add(names);
        }

        // The LinkedHashMap keeps names in first-seen order, scanning row by row, then column by
        // column. Each name's box grows to cover every cell where it appears: with rows "a a" and
        // "a b", the box for a spans rows 0 to 1 and columns 0 to 1.
        LinkedHashMap<String, Bounds> bounds = new LinkedHashMap<>();
        for (int row = 0; row < cells.size(); row++) {
            for (int column = 0; column < columns; column++) {
                String name = cells.get(row).get(column);
                if (".".equals(name)) {
                    continue;
                }
                Bounds current = bounds.get(name);
                bounds.put(name, current == null
                        ? new Bounds(row, row, column, column)
                        : current.include(row, column));
            }
        }

        LinkedHashMap<String, Area> areas = new LinkedHashMap<>();
        for (Map.Entry<String, Bounds> entry : bounds.entrySet()) {
            String name = entry.getKey();
            Bounds box = entry.getValue();
            // Every cell inside the box must hold the same name. In the example above, cell (1,1)
            // holds b, so a is rejected. A name split into two separate blocks also fails, because
            // its box spans the gap between them.
            for (int row = box.minRow; row <= box.maxRow; row++) {
                for (int column = box.minColumn; column <= box.maxColumn; column++) {
                    if (!name.equals(cells.get(row).get(column))) {
                        throw invalid("area is not rectangular: " + name);
                    }
                }
            }
            // Zero-based indices become one-based lines with exclusive ends. A cell block in row
            // 0, columns 1 to 2, yields rowStart 1, rowEnd 2, columnStart 2 and columnEnd 4.
            areas.put(name, new Area(
                    box.minRow + 1,
                    box.maxRow + 2,
                    box.minColumn + 1,
                    box.maxColumn + 2
            ));
        }
        return new Template(cells.size(), columns, areas);
    }

    /**
     * Whitespace between rows is skipped, and any other character outside quotes throws. A row may
     * open with either quote kind but must close with the same one, so the other kind may appear
     * inside it. A backslash copies the next character literally, a quote included. A line break
     * after a backslash throws, as does input ending mid-row or mid-escape.
     */
    private static List<String> quotedRows(String source) {
        List<String> rows = new ArrayList<>();
        int cursor = 0;
        while (cursor < source.length()) {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
            if (cursor >= source.length()) {
                break;
            }
            char quote = source.charAt(cursor++);
            if (quote != '\'' && quote != '"') {
                throw invalid("rows must be quoted");
            }
            StringBuilder row = new StringBuilder();
            boolean closed = false;
            while (cursor < source.length()) {
                char character = source.charAt(cursor++);
                if (character == quote) {
                    closed = true;
                    break;
                }
                if (character == '\\') {
                    if (cursor >= source.length()) {
                        throw invalid("unterminated escape");
                    }
                    char escaped = source.charAt(cursor++);
                    if (escaped == '\n' || escaped == '\r' || escaped == '\f') {
                        throw invalid("line escapes are not supported in area rows");
                    }
                    row.append(escaped);
                } else {
                    row.append(character);
                }
            }
            if (!closed) {
                throw invalid("unterminated quoted row");
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException("Invalid grid-template-areas: " + reason);
    }

    /**
     * Holds the row and column counts and an unmodifiable copy of the area map. The copy made by
     * Map.copyOf does not keep the parser's insertion order.
     */
    public record Template(int rows, int columns, Map<String, Area> areas) {
        public Template {
            if (rows < 0 || columns < 0) {
                throw new IllegalArgumentException("negative grid size");
            }
            areas = Map.copyOf(Objects.requireNonNull(areas, "areas"));
        }

        public static Template empty() {
            return new Template(0, 0, Map.of());
        }

        /**
         * A null name is looked up as an empty string. An unknown name throws
         * IllegalArgumentException instead of returning null.
         */
        public Area require(String name) {
            Area area = areas.get(Objects.requireNonNullElse(name, ""));
            if (area == null) {
                throw new IllegalArgumentException("Unknown grid area: " + name);
            }
            return area;
        }
    }

    /** One-based lines with exclusive ends, as CSS grid lines. */
    public record Area(int rowStart, int rowEnd, int columnStart, int columnEnd) {
        public Area {
            if (rowStart < 1 || columnStart < 1 || rowEnd <= rowStart || columnEnd <= columnStart) {
                throw new IllegalArgumentException("invalid grid area lines");
            }
        }
    }

    /**
     * Holds the inclusive zero-based minimum and maximum row and column of the cells seen so far
     * for one name. include returns a widened copy.
     */
    private record Bounds(int minRow, int maxRow, int minColumn, int maxColumn) {
        private Bounds include(int row, int column) {
            return new Bounds(
                    Math.min(minRow, row),
                    Math.max(maxRow, row),
                    Math.min(minColumn, column),
                    Math.max(maxColumn, column)
            );
        }
    }
}
