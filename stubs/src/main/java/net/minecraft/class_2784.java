// Stand-in for the game (Yarn: world.border.WorldBorder), written from the mod's callers.
package net.minecraft;

/** The game's default border: a square 59999968 blocks wide around 0, 0. */
public class class_2784 {
    private static final double HALF = 2.9999984E7D;

    public boolean method_11952(class_2338 pos) { // contains
        return pos.method_10263() + 1 > -HALF && pos.method_10263() < HALF && pos.method_10260() + 1 > -HALF && pos.method_10260() < HALF;
    }

    public boolean method_11966(class_238 box) { // contains
        return box.field_1320 > -HALF && box.field_1323 < HALF && box.field_1324 > -HALF && box.field_1321 < HALF;
    }
}
