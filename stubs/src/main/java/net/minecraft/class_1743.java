// Stand-in for the game (Yarn: item.AxeItem), written from the mod's callers.
package net.minecraft;

public class class_1743 extends class_1766 {
    public class_1743(class_1792.class_1793 settings) { super(settings); }
}
