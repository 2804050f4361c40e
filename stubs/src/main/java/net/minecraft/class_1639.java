// Stand-in for the game (Yarn: entity.mob.WitherSkeletonEntity), written from the mod's callers.
// A vanilla mob type that the mod's commands accept (/setchunkmob, dungeons); it has the living defaults only.
package net.minecraft;

public class class_1639 extends class_1547 {
    public class_1639(class_1299<? extends class_1639> type, class_1937 world) { super(type, world); }
}
