// Stand-in for the game (Yarn: item.ItemConvertible), written from the mod's callers.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389(); // asItem
}
