// Stand-in for the game (Yarn: item.FlintAndSteelItem), written from the mod's callers.
package net.minecraft;

public class class_1786 extends class_1792 {
    public class_1786(class_1792.class_1793 settings) { super(settings); }
}
