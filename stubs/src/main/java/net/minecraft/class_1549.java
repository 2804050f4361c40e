// Stand-in for the game (Yarn: entity.mob.CaveSpiderEntity), written from the mod's callers.
// A vanilla mob type that the mod's commands accept (/setchunkmob, dungeons); it has the living defaults only.
package net.minecraft;

public class class_1549 extends class_1628 {
    public class_1549(class_1299<? extends class_1549> type, class_1937 world) { super(type, world); }
}
