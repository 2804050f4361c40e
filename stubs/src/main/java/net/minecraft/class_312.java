// Stand-in for the game (Yarn: client.Mouse), written from the mod's callers.
package net.minecraft;

public class class_312 {
    private void method_1598(long window, double horizontal, double vertical) {} // onMouseScroll
}
