// Stand-in for the game (Yarn: client.Mouse), written from the mod's callers.
package net.minecraft;

public class class_312 {
    private void method_1598(long window, double horizontal, double vertical) {} // onMouseScroll

    /** Files dropped on the window go to the open screen. */
    private void method_29616(long window, java.util.List<java.nio.file.Path> paths) { // onFilesDropped
        class_437 screen = class_310.method_1551().field_1755;
        if (screen != null) screen.method_29638(paths);
    }
}
