// Stand-in for the game (Yarn: util.math.Position), written from the mod's callers.
package net.minecraft;

public interface class_2374 {
    double method_10216(); // getX
    double method_10214(); // getY
    double method_10215(); // getZ
}
