// Stand-in for the game (Yarn: entity.ai.goal.LookAtEntityGoal), written from the mod's callers.
package net.minecraft;

/** Looks at the nearest entity of a class within a range. */
public class class_1361 extends class_1352 {
    protected final class_1308 mob;
    protected final Class<? extends class_1309> targetType;
    protected final float range;

    public class_1361(class_1308 mob, Class<? extends class_1309> targetType, float range) {
        this.mob = mob;
        this.targetType = targetType;
        this.range = range;
    }

    @Override public boolean method_6264() { return false; }
}
