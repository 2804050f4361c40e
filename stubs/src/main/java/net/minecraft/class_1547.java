// Stand-in for the game (Yarn: entity.mob.AbstractSkeletonEntity), written from the mod's callers.
// A vanilla mob type that the mod's commands accept (/setchunkmob, dungeons); it has the living defaults only.
package net.minecraft;

public abstract class class_1547 extends class_1588 {
    protected class_1547(class_1299<? extends class_1547> type, class_1937 world) { super(type, world); }
}
