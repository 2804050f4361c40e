// Stand-in for the game (Yarn: entity.passive.VillagerEntity), written from the mod's callers.
package net.minecraft;

public class class_1646 extends class_3988 {
    public class_1646(class_1299<? extends class_1646> type, class_1937 world) { super(type, world); }
}
