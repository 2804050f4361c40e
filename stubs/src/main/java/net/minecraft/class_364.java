// Stand-in for the game (Yarn: client.gui.Element), written from the mod's callers.
package net.minecraft;

public interface class_364 {
    default void method_16014(double mouseX, double mouseY) {} // mouseMoved
    default boolean method_16803(int keyCode, int scanCode, int modifiers) { return false; } // keyReleased
    void method_25365(boolean focused); // setFocused
    boolean method_25370(); // isFocused
    default boolean method_25400(char chr, int modifiers) { return false; } // charTyped
    default boolean method_25401(double mouseX, double mouseY, double amount) { return false; } // mouseScrolled
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; } // mouseClicked
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; } // mouseDragged
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; } // keyPressed
    default boolean method_25405(double mouseX, double mouseY) { return false; } // isMouseOver
    default boolean method_25406(double mouseX, double mouseY, int button) { return false; } // mouseReleased
}
