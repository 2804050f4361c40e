// Stand-in for the game (Yarn: client.font.TextHandler), written from the mod's callers.
// Measures and wraps text with the width that its retriever gives for each code point.
package net.minecraft;

public class class_5225 {
    final class_5225.class_5231 field_24216; // widthRetriever

    public class_5225(class_5225.class_5231 widthRetriever) {
        this.field_24216 = widthRetriever;
    }

    /** One styled code point. */
    record Cell(class_2583 style, int codePoint) {}

    static java.util.List<Cell> cells(class_5348 text, class_2583 style) {
        java.util.List<Cell> out = new java.util.ArrayList<>();
        // Literal strings are split into cells exactly as written, so formatting codes inside them
        // are measured as visible characters, unlike in the game.
        text.method_27658((s, string) -> {
            string.codePoints().forEach(cp -> out.add(new Cell(s, cp)));
            return java.util.Optional.empty();
        }, style);
        return out;
    }

    static java.util.List<Cell> cells(class_5481 text) {
        java.util.List<Cell> out = new java.util.ArrayList<>();
        text.accept((index, s, cp) -> { out.add(new Cell(s, cp)); return true; });
        return out;
    }

    /**
     * Every code point becomes a cell in the given style, including the section sign. The game's
     * string measuring and wrapping read a section sign and the character after it as a formatting
     * code, which changes the style and adds no width.
     */
    static java.util.List<Cell> cells(String text, class_2583 style) {
        java.util.List<Cell> out = new java.util.ArrayList<>();
        text.codePoints().forEach(cp -> out.add(new Cell(style, cp)));
        return out;
    }

    static class_5348 visitable(java.util.List<Cell> cells) {
        java.util.List<class_5348> parts = new java.util.ArrayList<>();
        StringBuilder run = new StringBuilder();
        class_2583 runStyle = null;
        for (Cell cell : cells) {
            if (runStyle != null && !runStyle.equals(cell.style())) {
                parts.add(class_5348.method_29431(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = cell.style();
            run.appendCodePoint(cell.codePoint());
        }
        if (runStyle != null) parts.add(class_5348.method_29431(run.toString(), runStyle));
        return class_5348.method_29432(parts);
    }

    static class_5481 ordered(java.util.List<Cell> cells) {
        java.util.List<Cell> copy = java.util.List.copyOf(cells);
        return visitor -> {
            for (int i = 0; i < copy.size(); i++) if (!visitor.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            return true;
        };
    }

    float width(java.util.List<Cell> cells) {
        float width = 0.0F;
        for (Cell cell : cells) width += field_24216.getWidth(cell.codePoint(), cell.style());
        return width;
    }

    /** Cell count that fits in maxWidth. */
    int fit(java.util.List<Cell> cells, float maxWidth) {
        float width = 0.0F;
        for (int i = 0; i < cells.size(); i++) {
            width += field_24216.getWidth(cells.get(i).codePoint(), cells.get(i).style());
            if (width > maxWidth) return i;
        }
        return cells.size();
    }

    /** Line ranges [start, end) over the cells: breaks at line feeds, else at the last space before the limit, else before the overflowing cell. */
    java.util.List<int[]> lines(java.util.List<Cell> cells, int maxWidth, boolean retainTrailingWordSplit) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        float width = 0.0F;
        for (int i = 0; i < cells.size(); i++) {
            int cp = cells.get(i).codePoint();
            if (cp == '\n') {
                out.add(new int[] {start, i});
                start = i + 1;
                lastSpace = -1;
                width = 0.0F;
                continue;
            }
            if (cp == ' ') lastSpace = i;
            width += field_24216.getWidth(cp, cells.get(i).style());
            if (width > maxWidth && i > start) {
                int end = lastSpace > start ? lastSpace : i;
                int next = lastSpace > start ? lastSpace + 1 : i;
                out.add(new int[] {start, retainTrailingWordSplit ? next : end});
                start = next;
                lastSpace = -1;
                width = 0.0F;
                for (int j = start; j <= i; j++) width += field_24216.getWidth(cells.get(j).codePoint(), cells.get(j).style());
            }
        }
        out.add(new int[] {start, cells.size()});
        return out;
    }

    public float method_27482(String text) { return width(cells(text, class_2583.field_24360)); } // getWidth

    public float method_27488(class_5348 text) { return width(cells(text, class_2583.field_24360)); } // getWidth

    public float method_30875(class_5481 text) { return width(cells(text)); } // getWidth

    public String method_27494(String text, int maxWidth, class_2583 style) { // trimToWidth
        java.util.List<Cell> cells = cells(text, style);
        return visitable(cells.subList(0, fit(cells, maxWidth))).getString();
    }

    public String method_27497(String text, int maxWidth, class_2583 style) { // trimToWidthBackwards
        java.util.List<Cell> cells = new java.util.ArrayList<>(cells(text, style));
        java.util.Collections.reverse(cells);
        java.util.List<Cell> kept = new java.util.ArrayList<>(cells.subList(0, fit(cells, maxWidth)));
        java.util.Collections.reverse(kept);
        return visitable(kept).getString();
    }

    public class_5348 method_27490(class_5348 text, int maxWidth, class_2583 style) { // trimToWidth
        java.util.List<Cell> cells = cells(text, style);
        return visitable(cells.subList(0, fit(cells, maxWidth)));
    }

    public void method_27485(String text, int maxWidth, class_2583 style, boolean retainTrailingWordSplit, class_5225.class_5229 consumer) { // wrapLines
        java.util.List<Cell> cells = cells(text, style);
        // Cell indices are code point indices; the consumer gets char indices.
        int[] charIndex = new int[cells.size() + 1];
        for (int i = 0; i < cells.size(); i++) charIndex[i + 1] = charIndex[i] + Character.charCount(cells.get(i).codePoint());
        for (int[] line : lines(cells, maxWidth, retainTrailingWordSplit)) consumer.accept(style, charIndex[line[0]], charIndex[line[1]]);
    }

    public java.util.List<class_5348> method_27495(class_5348 text, int maxWidth, class_2583 style) { // wrapLines
        java.util.List<Cell> cells = cells(text, style);
        java.util.List<class_5348> out = new java.util.ArrayList<>();
        for (int[] line : lines(cells, maxWidth, false)) out.add(visitable(cells.subList(line[0], line[1])));
        return out;
    }

    // client.font.TextHandler$WidthRetriever
    @FunctionalInterface
    public interface class_5231 {
        float getWidth(int codePoint, class_2583 style);
    }

    // client.font.TextHandler$LineWrappingConsumer
    @FunctionalInterface
    public interface class_5229 {
        void accept(class_2583 style, int start, int end);
    }
}
