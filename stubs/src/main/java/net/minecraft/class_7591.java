// Stand-in for the game (Yarn: client.gui.hud.MessageIndicator), written from the mod's callers.
package net.minecraft;

public record class_7591(int indicatorColor, class_7591.class_7592 icon, class_2561 text, String comp_902) { // indicatorColor, icon, text, loggedName
    private static final class_7591 SYSTEM = new class_7591(0xA0A0A0, null, null, "System");
    private static final class_7591 SINGLE_PLAYER = new class_7591(0xA0A0A0, null, null, "Single-Player");

    public static class_7591 method_44751() { return SYSTEM; } // system

    public static class_7591 method_47391() { return SINGLE_PLAYER; } // singlePlayer

    // client.gui.hud.MessageIndicator$Icon
    public enum class_7592 {
    }
}
