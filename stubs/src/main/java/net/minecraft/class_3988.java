// Stand-in for the game (Yarn: entity.passive.MerchantEntity), written from the mod's callers.
package net.minecraft;

public abstract class class_3988 extends class_1314 {
    protected class_3988(class_1299<? extends class_3988> type, class_1937 world) { super(type, world); }
}
