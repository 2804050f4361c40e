// Stand-in for the game (Yarn: entity.ai.goal.LookAroundGoal), written from the mod's callers.
package net.minecraft;

public class class_1376 extends class_1352 {
    private final class_1308 mob;

    public class_1376(class_1308 mob) { this.mob = mob; }

    @Override public boolean method_6264() { return false; }
}
