// Stand-in for the game (Yarn: client.gui.EditBox), written from the mod's callers.
package net.minecraft;

public class class_7530 {
    private final class_327 textRenderer;
    private final int width;
    private final java.util.List<class_7530.class_7531> lines = new java.util.ArrayList<>();
    private String text = "";
    private int cursor;
    private int selectionEnd;
    private boolean selecting;
    private int maxLength = Integer.MAX_VALUE;
    private java.util.function.Consumer<String> changeListener = text -> {};
    private Runnable cursorChangeListener = () -> {};

    public class_7530(class_327 textRenderer, int width) {
        this.textRenderer = textRenderer;
        this.width = width;
        rewrap();
    }

    public void method_44414(String text) { // setText
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
        this.selectionEnd = cursor;
        onChange();
    }

    public String method_44421() { return text; } // getText

    public void method_44417(boolean selecting) { this.selecting = selecting; } // setSelecting

    public void method_44411(int maxLength) { this.maxLength = maxLength; } // setMaxLength

    public void method_44415(java.util.function.Consumer<String> changeListener) { this.changeListener = changeListener; } // setChangeListener

    public void method_44413(Runnable cursorChangeListener) { this.cursorChangeListener = cursorChangeListener; } // setCursorChangeListener

    public int method_44424() { return cursor; } // getCursor

    public boolean method_44435() { return selectionEnd != cursor; } // hasSelection

    public class_7530.class_7531 method_44427() { return new class_7530.class_7531(Math.min(selectionEnd, cursor), Math.max(selectionEnd, cursor)); } // getSelection

    public int method_44430() { return lines.size(); } // getLineCount

    public int method_44432() { // getCurrentLineIndex
        for (int i = 0; i < lines.size(); i++) {
            class_7530.class_7531 line = lines.get(i);
            if (cursor >= line.comp_862() && cursor <= line.comp_863()) return i;
        }
        return -1;
    }

    public Iterable<class_7530.class_7531> method_44434() { return lines; } // getLines

    public void method_44412(class_7533 movement, int amount) { // moveCursor
        switch (movement) {
            case field_39535 -> cursor = amount;
            case field_39536 -> cursor += amount;
            case field_39537 -> cursor = text.length() + amount;
        }
        cursor = Math.max(0, Math.min(text.length(), cursor));
        cursorChangeListener.run();
        if (!selecting) selectionEnd = cursor;
    }

    public void method_44410(double x, double y) { // moveCursor
        int lineIndex = Math.max(0, Math.min(lines.size() - 1, (int) Math.floor(y / textRenderer.field_2000)));
        class_7530.class_7531 line = lines.get(lineIndex);
        String lineText = text.substring(line.comp_862(), line.comp_863());
        method_44412(class_7533.field_39535, line.comp_862() + textRenderer.method_27523(lineText, (int) x).length());
    }

    /**
     * Unlike the game, the inserted text is not stripped of invalid characters before it is put
     * in.
     */
    public void method_44420(String insert) { // replaceSelection
        class_7530.class_7531 selection = method_44427();
        int room = maxLength - text.length() + (selection.comp_863() - selection.comp_862());
        if (insert.length() > room) insert = insert.substring(0, Math.max(0, room));
        text = new StringBuilder(text).replace(selection.comp_862(), selection.comp_863(), insert).toString();
        cursor = selection.comp_862() + insert.length();
        selectionEnd = cursor;
        onChange();
    }

    private void onChange() {
        rewrap();
        changeListener.accept(text);
        cursorChangeListener.run();
    }

    /**
     * Unlike the game, which breaks lines at word boundaries where it can, this cuts each line at
     * whatever character fills the width.
     */
    private void rewrap() {
        lines.clear();
        int start = 0;
        int lineStart = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String segment = text.substring(lineStart, i);
                int offset = 0;
                while (textRenderer.method_1727(segment.substring(offset)) > width && width > 0) {
                    int fit = Math.max(1, textRenderer.method_27523(segment.substring(offset), width).length());
                    lines.add(new class_7530.class_7531(lineStart + offset, lineStart + offset + fit));
                    offset += fit;
                }
                lines.add(new class_7530.class_7531(lineStart + offset, i));
                lineStart = i + 1;
            }
        }
    }

    // client.gui.EditBox$Substring
    public record class_7531(int comp_862, int comp_863) { // beginIndex, endIndex
    }
}
