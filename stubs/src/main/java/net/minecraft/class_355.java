// Stand-in for the game (Yarn: client.gui.hud.PlayerListHud), written from the mod's callers.
package net.minecraft;

public class class_355 {
    private final class_310 field_2155; // client

    public class_355(class_310 client) {
        this.field_2155 = client;
    }

    public class_2561 method_1918(class_640 entry) { return entry.method_2971() != null ? entry.method_2971() : class_2561.method_43470(entry.method_2966().getName()); } // getPlayerName

    public void method_1921(boolean visible) {} // setVisible
}
