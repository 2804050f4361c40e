// Stand-in for the game (Yarn: client.gui.screen.ChatInputSuggestor), written from the mod's callers.
package net.minecraft;

public class class_4717 {
    final class_310 field_21597; // client
    final class_437 field_21598; // owner
    final class_342 field_21599; // textField
    final class_327 field_21600; // textRenderer

    public class_4717(class_310 client, class_437 owner, class_342 textField, class_327 textRenderer, boolean slashOptional, boolean suggestingWhenEmpty, int inWindowIndexOffset, int maxSuggestionSize, boolean chatScreenSized, int color) {
        this.field_21597 = client;
        this.field_21598 = owner;
        this.field_21599 = textField;
        this.field_21600 = textRenderer;
    }
}
