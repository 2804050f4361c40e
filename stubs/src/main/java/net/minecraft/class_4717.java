// Stand-in for the game (Yarn: client.gui.screen.ChatInputSuggestor), written from the mod's callers.
package net.minecraft;

public class class_4717 {
    final class_310 field_21597; // client
    final class_437 field_21598; // owner
    final class_342 field_21599; // textField
    final class_327 field_21600; // textRenderer
    private final boolean chatScreenSized;
    private final int color;
    /** The usage or error lines under the field (none here: the stand-in parses no command while typing). */
    private final java.util.List<class_2561> messages = new java.util.ArrayList<>();
    /** The top of the suggestion window once shown, else -1. */
    private int windowY = -1;

    public class_4717(class_310 client, class_437 owner, class_342 textField, class_327 textRenderer, boolean slashOptional, boolean suggestingWhenEmpty, int inWindowIndexOffset, int maxSuggestionSize, boolean chatScreenSized, int color) {
        this.field_21597 = client;
        this.field_21598 = owner;
        this.field_21599 = textField;
        this.field_21600 = textRenderer;
        this.chatScreenSized = chatScreenSized;
        this.color = color;
    }

    /** Opens the suggestion window: just above the bottom of the chat screen, else under the top field. */
    public void method_23920(boolean narrateFirst) { // show
        windowY = chatScreenSized ? field_21598.field_22790 - 12 : 72;
    }

    /** The suggestion window when open (it lists nothing here), else the message lines. */
    public void method_23923(class_332 context, int mouseX, int mouseY) { // render
        if (windowY < 0) method_44932(context);
    }

    /** The message lines, stacked upwards from above the chat field in the chat screen, else downwards from the top field. */
    private void method_44932(class_332 context) { // renderMessages
        int x = field_21599.method_46426();
        int i = 0;
        for (class_2561 message : messages) {
            int y = chatScreenSized ? field_21598.field_22790 - 14 - 13 - 12 * i : 72 + 12 * i;
            context.method_25294(x - 1, y, x + field_21600.method_27525(message) + 1, y + 12, color);
            context.method_27535(field_21600, message, x, y + 2, -1);
            i++;
        }
    }
}
