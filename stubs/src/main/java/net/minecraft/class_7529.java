// Stand-in for the game (Yarn: client.gui.widget.EditBoxWidget), written from the mod's callers.
package net.minecraft;

public class class_7529 extends class_7528 {
    private final class_327 field_39507; // textRenderer
    private final class_2561 field_39508; // placeholder
    private final class_7530 field_39509; // editBox

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.field_39507 = textRenderer;
        this.field_39508 = placeholder;
        this.field_39509 = new class_7530(textRenderer, width - 8);
    }

    public void method_44402(int maxLength) { field_39509.method_44411(maxLength); } // setMaxLength

    public void method_44401(java.util.function.Consumer<String> changeListener) { field_39509.method_44415(changeListener); } // setChangeListener

    public void method_44400(String text) { field_39509.method_44414(text); } // setText

    public String method_44405() { return field_39509.method_44421(); } // getText

    public void method_44406() {} // tick

    @Override
    public boolean method_25400(char chr, int modifiers) { // charTyped
        // The game also rejects the section sign here; this stub lets it through.
        if (field_22764 && method_25370() && chr >= ' ' && chr != 127) {
            field_39509.method_44420(Character.toString(chr));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (!field_22764 || !method_25370()) return false;
        field_39509.method_44417(class_437.method_25442());
        // Only enter, backspace, delete and left/right are handled, one character at a time; the
        // game also handles shortcuts such as select-all, copy, paste, home/end and up/down.
        switch (keyCode) {
            case 257, 335 -> field_39509.method_44420("\n");
            case 259 -> {
                if (!field_39509.method_44435()) { field_39509.method_44417(true); field_39509.method_44412(class_7533.field_39536, -1); }
                field_39509.method_44420("");
            }
            case 261 -> {
                if (!field_39509.method_44435()) { field_39509.method_44417(true); field_39509.method_44412(class_7533.field_39536, 1); }
                field_39509.method_44420("");
            }
            case 262 -> field_39509.method_44412(class_7533.field_39536, 1);
            case 263 -> field_39509.method_44412(class_7533.field_39536, -1);
            default -> { field_39509.method_44417(false); return false; }
        }
        field_39509.method_44417(false);
        return true;
    }

    @Override
    protected int method_44391() { return field_39507.field_2000 * field_39509.method_44430(); } // getContentsHeight

    @Override
    protected double method_44393() { return field_39507.field_2000 / 2.0D; } // getDeltaYPerScroll

    @Override
    protected void method_44389(class_332 context, int mouseX, int mouseY, float delta) { // renderContents
        String text = field_39509.method_44421();
        int x = method_46426() + method_44381();
        int y = method_46427() + method_44381();
        if (text.isEmpty() && !method_25370()) {
            context.method_51440(field_39507, field_39508, x, y, field_22758 - 8, 0xFF888888);
            return;
        }
        // Unlike the game, no cursor or selection highlight is drawn.
        for (class_7530.class_7531 line : field_39509.method_44434()) {
            context.method_51433(field_39507, text.substring(line.comp_862(), line.comp_863()), x, y, 0xFFE0E0E0, false);
            y += field_39507.field_2000;
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {} // appendClickableNarrations
}
