// Stand-in for the game (Yarn: entity.decoration.painting.PaintingEntity), written from the mod's callers.
package net.minecraft;

public class class_1534 extends class_1530 {
    public class_1534(class_1299<? extends class_1534> type, class_1937 world) { super(type, world); }
}
