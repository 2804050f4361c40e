// Stand-in for the game (Yarn: client.gui.widget.Widget), written from the mod's callers.
package net.minecraft;

public interface class_8021 {
    int method_25364(); // getHeight
    int method_25368(); // getWidth
    void method_46419(int y); // setY
    void method_46421(int x); // setX
    int method_46426(); // getX
    int method_46427(); // getY
    default void method_48229(int x, int y) { method_46421(x); method_46419(y); } // setPosition
}
