// Stand-in for the game (Yarn: client.Keyboard), written from the mod's callers.
package net.minecraft;

// Stand-in: the clipboard is a plain string; key events reach the key bindings only (no screen input here), and
// Escape opens the game menu.
public class class_309 {
    private String clipboard = "";

    public void method_1455(String clipboard) { this.clipboard = clipboard; } // setClipboard

    public String method_1460() { return clipboard; } // getClipboard

    /**
     * A key event (action 1 press, 0 release): with no screen open, the bound key binding is pressed or released, and
     * a press of Escape opens the game menu (F3 held: without its buttons).
     */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) { // onKey
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) return;
        if (key == 256 && action == 1) client.method_20539(class_3675.isPressed(292));
        class_3675.class_306 pressed = class_3675.method_15985(key, scancode);
        if (action == 0) {
            class_304.method_1416(pressed, false);
        } else {
            class_304.method_1416(pressed, true);
            class_304.method_1420(pressed);
        }
    }
}
