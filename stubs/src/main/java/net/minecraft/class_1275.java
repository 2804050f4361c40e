// Stand-in for the game (Yarn: util.Nameable), written from the mod's callers.
package net.minecraft;

public interface class_1275 {
    class_2561 method_5477(); // getName

    default class_2561 method_5797() { return null; } // getCustomName
    default boolean method_16914() { return method_5797() != null; } // hasCustomName
    default class_2561 method_5476() { return method_5477(); } // getDisplayName
}
