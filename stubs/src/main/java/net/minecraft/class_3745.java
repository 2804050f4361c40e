// Stand-in for the game (Yarn: entity.CrossbowUser), written from the mod's callers.
package net.minecraft;

public interface class_3745 extends class_8152 {
    void method_7110(boolean charging); // setCharging
}
