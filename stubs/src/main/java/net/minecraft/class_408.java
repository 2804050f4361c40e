// Stand-in for the game (Yarn: client.gui.screen.ChatScreen), written from the mod's callers.
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382; // chatField
    private String field_18973; // originalChatText

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.field_18973 = originalChatText;
    }

    @Override
    protected void method_25426() { // init
        this.field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1858(false);
        field_2382.method_1852(field_18973);
        method_25429(field_2382);
        method_48265(field_2382);
    }

    @Override
    public void method_25393() { field_2382.method_1865(); } // tick

    /**
     * This does nothing here; the game's chat screen resets the chat scroll when it closes.
     */
    @Override
    public void method_25432() {} // removed

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        // Only Enter and keypad Enter are handled here; the game's chat screen also steps through
        // sent history with the arrow keys, scrolls with the page keys and drives command
        // suggestions.
        if (keyCode == 257 || keyCode == 335) {
            method_44056(field_2382.method_1882(), true);
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_44056(String chatText, boolean addToHistory) { // sendMessage
        String text = chatText.trim();
        if (text.isEmpty()) return true;
        if (addToHistory) field_22787.field_1705.method_1743().method_1803(text);
        class_634 networkHandler = field_22787.method_1562();
        if (networkHandler == null) return true;
        if (text.startsWith("/")) networkHandler.method_45730(text.substring(1));
        else networkHandler.method_45729(text);
        return true;
    }

    /** A click goes to the chat field, then to the other widgets. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { // mouseClicked
        return field_2382.method_25402(mouseX, mouseY, button) || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        field_2382.method_25394(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() { return false; } // shouldPause
}
