// Stand-in for the game (Yarn: entity.ai.pathing.EntityNavigation), written from the mod's callers.
package net.minecraft;

/** Moves a mob along a path; paths are not computed here, so it is idle until stopped. */
public abstract class class_1408 {
    protected final class_1308 field_6684; // entity
    protected final class_1937 field_6677; // world
    private boolean idle = true;

    public class_1408(class_1308 entity, class_1937 world) {
        this.field_6684 = entity;
        this.field_6677 = world;
    }

    public boolean method_6337(double x, double y, double z, double speed) { return false; } // startMovingTo

    public boolean method_6357() { return idle; } // isIdle

    public void method_6340() { idle = true; } // stop
}
