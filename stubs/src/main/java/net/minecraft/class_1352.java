// Stand-in for the game (Yarn: entity.ai.goal.Goal), written from the mod's callers.
package net.minecraft;

/** A behaviour a mob may run; goals are not run here. */
public abstract class class_1352 {
    public abstract boolean method_6264(); // canStart

    public boolean method_6266() { return method_6264(); } // shouldContinue

    public void method_6269() {} // start

    public void method_6270() {} // stop

    public void method_6268() {} // tick
}
