// Stand-in for the game (Yarn: entity.Ownable), written from the mod's callers.
package net.minecraft;

public interface class_8046 {
    class_1297 method_24921(); // getOwner
}
