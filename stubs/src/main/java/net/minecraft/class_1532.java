// Stand-in for the game (Yarn: entity.decoration.LeashKnotEntity), written from the mod's callers.
package net.minecraft;

public class class_1532 extends class_1530 {
    public class_1532(class_1299<? extends class_1532> type, class_1937 world) { super(type, world); }
}
