// Stand-in for the game (Yarn: client.gui.hud.PlayerListHud), written from the mod's callers.
package net.minecraft;

public class class_355 {
    private final class_310 field_2155; // client

    public class_355(class_310 client) {
        this.field_2155 = client;
    }

    public class_2561 method_1918(class_640 entry) { return entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().getName()); } // getPlayerName

    public void method_1921(boolean visible) {} // setVisible

    /** The listed players' names in a column centred at the top (the objective's scores are not drawn here). */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) { // render
        class_634 handler = field_2155.method_1562();
        if (handler == null) return;
        int y = 10;
        for (class_640 entry : handler.method_45732()) {
            class_2561 name = method_1918(entry);
            context.method_27535(field_2155.field_1772, name, (scaledWindowWidth - field_2155.field_1772.method_27525(name)) / 2, y, -1);
            y += 9;
        }
    }
}
