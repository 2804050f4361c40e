// Stand-in for the game (Yarn: client.gui.hud.InGameHud), written from the mod's callers.
package net.minecraft;

public class class_329 {
    private final class_338 field_2021; // chatHud

    public class_329(class_310 client) {
        this.field_2021 = new class_338(client);
    }

    public class_338 method_1743() { return field_2021; } // getChatHud
}
