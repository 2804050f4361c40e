// Stand-in for the game (Yarn: block.PistonBlock), written from the mod's callers.
package net.minecraft;

public class class_2665 extends class_2248 {
    private final boolean sticky;

    public class_2665(boolean sticky, class_4970.class_2251 settings) { super(settings); this.sticky = sticky; }

    /** Moves the blocks the piston handler finds (plain: computes the push, then reports whether it could move). */
    private boolean method_11481(class_1937 world, class_2338 pos, class_2350 dir, boolean extend) { // move
        class_2674 handler = new class_2674(world, pos, dir, extend);
        return handler.method_11537();
    }
}
