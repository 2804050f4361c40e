// Stand-in for the game (Yarn: util.Clearable), written from the mod's callers.
package net.minecraft;

public interface class_3829 {
    void method_5448(); // clear
}
