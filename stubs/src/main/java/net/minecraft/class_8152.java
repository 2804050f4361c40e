// Stand-in for the game (Yarn: entity.Targeter), written from the mod's callers.
package net.minecraft;

public interface class_8152 {
    class_1309 method_5968(); // getTarget
}
