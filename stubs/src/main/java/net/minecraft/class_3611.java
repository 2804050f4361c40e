// Stand-in for the game (Yarn: fluid.Fluid), written from the mod's callers.
package net.minecraft;

/**
 * A fluid kind. The game's fluids (empty, water and lava, still and flowing) are kept here, unnamed by the mod; the
 * registries register them under their ids.
 */
public class class_3611 {
    static final class_3611 EMPTY = new class_3611("empty", null);
    static final class_3611 WATER = new class_3611("water", null);
    static final class_3611 FLOWING_WATER = new class_3611("flowing_water", WATER);
    static final class_3611 LAVA = new class_3611("lava", null);
    static final class_3611 FLOWING_LAVA = new class_3611("flowing_lava", LAVA);

    private final String name;
    private final class_3611 still; // the still form of a flowing fluid (this fluid when still)
    private final class_3610 defaultState;

    protected class_3611(String name, class_3611 still) {
        this.name = name;
        this.still = still == null ? this : still;
        this.defaultState = new class_3610(this, java.util.Map.of());
    }

    public class_3610 method_15785() { return defaultState; } // getDefaultState

    protected boolean method_15794() { return this == EMPTY; } // isEmpty

    String name() { return name; }

    boolean isStill() { return still == this; }

    /** The still form's name (the fluid tags hold both forms). */
    String stillName() { return still.name; }

    @Override public String toString() { return "minecraft:" + name; }
}
