// Stand-in for the game (Yarn: client.gui.hud.ChatHud), written from the mod's callers. Keeps the messages and renders the visible lines.
// Each message is printed "[to NAME] text" for the client's player once, when it first becomes visible (as it is added,
// or at a refresh that shows a line kept hidden until then), followed by " [→ /command]" for each command its click
// events run, so that a reader can type it.
package net.minecraft;

public class class_338 {
    private final class_310 field_2062; // client
    private final java.util.List<class_303> field_2061 = new java.util.ArrayList<>(); // messages
    private final java.util.List<class_303.class_7590> field_2064 = new java.util.ArrayList<>(); // visibleMessages
    private final java.util.List<String> field_2063 = new java.util.ArrayList<>(); // messageHistory
    /** Stand-in only: the messages printed so far. */
    private final java.util.Set<class_303> printed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    /** The visible lines from the bottom up (newest lowest), each with its indicator's stripe at the left when it has one. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY) { // render
        int y = context.method_51443() - 40;
        for (class_303.class_7590 line : field_2064) {
            y -= 9;
            context.method_25294(0, y, 320, y + 9, 0x80000000);
            class_7591 indicator = line.comp_897();
            if (indicator != null) context.method_25294(0, y, 2, y + 9, indicator.indicatorColor() | 0xFF000000);
            context.method_35720(field_2062.field_1772, line.content(), 4, y + 1, 0xFFFFFF);
        }
    }

    public void method_1812(class_2561 message) { method_44811(message, null, null); } // addMessage

    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) { // addMessage
        method_1815(message, signature, 0, indicator, false);
    }

    private void method_1815(class_2561 message, class_7469 signature, int ticks, class_7591 indicator, boolean refresh) { // addMessage
        if (!refresh) {
            class_303 line = new class_303(ticks, message, signature, indicator);
            field_2061.add(0, line);
            printed.add(line);
            print(message);
        }
        field_2064.add(0, new class_303.class_7590(ticks, message.method_30937(), indicator, true));
    }

    /** Stand-in only: prints the message for the client's player, with the commands its click events run. */
    private void print(class_2561 message) {
        java.util.Set<String> commands = new java.util.LinkedHashSet<>();
        message.method_27658((style, text) -> {
            class_2558 click = style.method_10970();
            if (click != null && click.method_10845() == class_2558.class_2559.field_11750) commands.add(click.method_10844());
            return java.util.Optional.empty();
        }, class_2583.field_24360);
        StringBuilder line = new StringBuilder(message.getString());
        for (String command : commands) line.append(" [→ ").append(command).append(']');
        System.out.println("[to " + field_2062.field_1705.playerName() + "] " + line);
    }

    public java.util.List<String> method_1809() { return field_2063; } // getMessageHistory

    public void method_1803(String message) { field_2063.add(message); } // addToMessageHistory

    public void method_1820() {} // resetScroll

    public void method_44813() { // refresh
        field_2064.clear();
        for (int i = field_2061.size() - 1; i >= 0; i--) {
            class_303 line = field_2061.get(i);
            int visible = field_2064.size();
            method_1815(line.content(), line.signature(), line.comp_892(), line.comp_894(), true);
            if (field_2064.size() > visible && printed.add(line)) print(line.content());
        }
    }
}
