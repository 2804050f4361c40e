// Stand-in for the game (Yarn: client.gui.widget.TextFieldWidget), written from the mod's callers.
package net.minecraft;

public class class_342 extends class_339 implements class_4068 {
    public final class_327 field_2105; // textRenderer
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private boolean editable = true;
    private int selectionStart;
    private int selectionEnd;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;
    private String suggestion;
    private class_2561 placeholder;
    private java.util.function.Consumer<String> changedListener;
    private java.util.function.Predicate<String> textPredicate = java.util.Objects::nonNull;
    private java.util.function.BiFunction<String, Integer, class_5481> renderTextProvider;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this(textRenderer, x, y, width, height, null, message);
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom, class_2561 message) {
        super(x, y, width, height, message);
        this.field_2105 = textRenderer;
        if (copyFrom != null) method_1852(copyFrom.method_1882());
    }

    public void method_1863(java.util.function.Consumer<String> changedListener) { this.changedListener = changedListener; } // setChangedListener

    public void method_1854(java.util.function.BiFunction<String, Integer, class_5481> renderTextProvider) { this.renderTextProvider = renderTextProvider; } // setRenderTextProvider

    public void method_1865() {} // tick

    public void method_1852(String text) { // setText
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        method_1872();
        method_1884(selectionStart);
        onChanged(this.text);
    }

    public String method_1882() { return text; } // getText

    public String method_1866() { // getSelectedText
        int from = Math.min(selectionStart, selectionEnd);
        int to = Math.max(selectionStart, selectionEnd);
        return text.substring(from, to);
    }

    public void method_1890(java.util.function.Predicate<String> textPredicate) { this.textPredicate = textPredicate; } // setTextPredicate

    public void method_1867(String insert) { // write
        int from = Math.min(selectionStart, selectionEnd);
        int to = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() - (from - to);
        String filtered = stripInvalid(insert);
        if (filtered.length() > room) filtered = filtered.substring(0, Math.max(0, room));
        String next = new StringBuilder(text).replace(from, to, filtered).toString();
        if (!textPredicate.test(next)) return;
        text = next;
        method_1883(from + filtered.length());
        method_1884(selectionStart);
        onChanged(text);
    }

    private static boolean validChar(char chr) {
        return chr != 167 && chr >= ' ' && chr != 127;
    }

    private static String stripInvalid(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) if (validChar(c)) out.append(c);
        return out.toString();
    }

    private void onChanged(String newText) {
        if (changedListener != null) changedListener.accept(newText);
    }

    private void erase(int offset) {
        if (!method_1866().isEmpty()) {
            method_1867("");
            return;
        }
        int target = Math.max(0, Math.min(text.length(), selectionStart + offset));
        int from = Math.min(target, selectionStart);
        int to = Math.max(target, selectionStart);
        if (from == to) return;
        String next = new StringBuilder(text).delete(from, to).toString();
        if (!textPredicate.test(next)) return;
        text = next;
        method_1883(from);
        method_1884(selectionStart);
        onChanged(text);
    }

    public void method_1855(int offset) { method_1883(selectionStart + offset); } // moveCursor

    public void method_1883(int cursor) { // setCursor
        this.selectionStart = Math.max(0, Math.min(text.length(), cursor));
        if (!class_437.method_25442()) method_1884(selectionStart);
    }

    public void method_1870() { method_1883(0); } // setCursorToStart

    public void method_1872() { method_1883(text.length()); } // setCursorToEnd

    public int method_1881() { return selectionStart; } // getCursor

    public void method_1875(int position) { method_1883(position); } // setSelectionStart

    public void method_1884(int position) { this.selectionEnd = Math.max(0, Math.min(text.length(), position)); } // setSelectionEnd

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!method_20315()) return false;
        if (class_437.method_25439(keyCode)) {
            method_1872();
            method_1884(0);
            return true;
        }
        // Unlike the game's text field, this switch has no copy, paste or cut shortcuts, and no
        // Ctrl word jumps or word erasing: Backspace and Delete remove one character or the
        // selection, and the arrows move the cursor by one.
        switch (keyCode) {
            case 259 -> { if (editable) erase(-1); return true; }
            case 261 -> { if (editable) erase(1); return true; }
            case 262 -> { method_1855(1); return true; }
            case 263 -> { method_1855(-1); return true; }
            case 268 -> { method_1870(); return true; }
            case 269 -> { method_1872(); return true; }
            default -> { return false; }
        }
    }

    public boolean method_20315() { return field_22764 && method_25370() && editable; } // isActive

    @Override
    public boolean method_25400(char chr, int modifiers) { // charTyped
        if (!method_20315()) return false;
        if (validChar(chr)) {
            if (editable) method_1867(Character.toString(chr));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { // mouseClicked
        if (!field_22764) return false;
        boolean inside = method_25361(mouseX, mouseY);
        if (inside && button == 0) {
            int offset = (int) mouseX - method_46426() - (drawsBackground ? 4 : 0);
            method_1883(field_2105.method_27523(text, offset).length());
            return true;
        }
        return false;
    }

    /**
     * Draws only the placeholder or the whole text from its first character; the game's field also
     * draws its background and border, the caret, the selection highlight and the suggestion, and
     * scrolls the text to keep the caret in view. The suggestion stored by method_1887 is never
     * shown here.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) { // renderButton
        if (!field_22764) return;
        int color = editable ? editableColor : uneditableColor;
        int x = drawsBackground ? method_46426() + 4 : method_46426();
        int y = drawsBackground ? method_46427() + (field_22759 - 8) / 2 : method_46427();
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_27535(field_2105, placeholder, x, y, color);
        } else if (renderTextProvider != null) {
            context.method_35720(field_2105, renderTextProvider.apply(text, 0), x, y, color);
        } else {
            context.method_25303(field_2105, text, x, y, color);
        }
    }

    public void method_1880(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    public int method_1861() { return maxLength; } // getMaxLength

    public boolean method_1851() { return drawsBackground; } // drawsBackground

    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; } // setDrawsBackground

    public void method_1868(int color) { this.editableColor = color; } // setEditableColor

    public void method_1860(int color) { this.uneditableColor = color; } // setUneditableColor

    public void method_1888(boolean editable) { this.editable = editable; } // setEditable

    public boolean method_20316() { return editable; } // isEditable

    public int method_1859() { return drawsBackground ? field_22758 - 8 : field_22758; } // getInnerWidth

    public boolean method_1885() { return field_22764; } // isVisible

    public void method_1862(boolean visible) { this.field_22764 = visible; } // setVisible

    public void method_1887(String suggestion) { this.suggestion = suggestion; } // setSuggestion

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; } // setPlaceholder

    public int method_1889(int index) { // getCharacterX
        return index > text.length() ? method_46426() : method_46426() + field_2105.method_1727(text.substring(0, index));
    }

    /**
     * Adds no narration in this stub; the game's text field narrates itself as an edit box.
     */
    @Override
    protected void method_47399(class_6382 builder) {} // appendClickableNarrations
}
