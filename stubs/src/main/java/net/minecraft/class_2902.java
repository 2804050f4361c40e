// Stand-in for the game (Yarn: world.Heightmap), written from the mod's callers.
package net.minecraft;

public class class_2902 {
    // world.Heightmap$Type
    public enum class_2903 implements class_3542 {
        field_13194("WORLD_SURFACE_WG"), // WORLD_SURFACE_WG
        field_13202("WORLD_SURFACE"), // WORLD_SURFACE
        field_13195("OCEAN_FLOOR_WG"), // OCEAN_FLOOR_WG
        field_13200("OCEAN_FLOOR"), // OCEAN_FLOOR
        field_13197("MOTION_BLOCKING"), // MOTION_BLOCKING
        field_13203("MOTION_BLOCKING_NO_LEAVES"); // MOTION_BLOCKING_NO_LEAVES

        private final String name;

        class_2903(String name) { this.name = name; }

        @Override public String method_15434() { return name; } // asString

        /** Whether the height of a column stops at this state. */
        boolean blocks(class_2680 state) {
            return switch (this) {
                case field_13194, field_13202 -> !state.method_26215();
                case field_13195, field_13200 -> state.method_26204().field_23159 && !state.method_26215();
                default -> (state.method_26204().field_23159 && !state.method_26215()) || !state.method_26227().method_15769();
            };
        }
    }
}
