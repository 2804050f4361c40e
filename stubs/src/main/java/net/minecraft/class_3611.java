// Stand-in for the game (Yarn: fluid.Fluid), written from the mod's callers.
package net.minecraft;

/** A fluid kind. The game's fluid constants (empty, water, lava) are kept here, unnamed by the mod. */
public class class_3611 {
    static final class_3611 EMPTY = new class_3611("empty");
    static final class_3611 WATER = new class_3611("water");
    static final class_3611 LAVA = new class_3611("lava");

    private final String name;
    private final class_3610 defaultState;

    protected class_3611(String name) {
        this.name = name;
        this.defaultState = new class_3610(this, java.util.Map.of());
    }

    public class_3610 method_15785() { return defaultState; } // getDefaultState

    protected boolean method_15794() { return this == EMPTY; } // isEmpty

    String name() { return name; }

    @Override public String toString() { return "minecraft:" + name; }
}
