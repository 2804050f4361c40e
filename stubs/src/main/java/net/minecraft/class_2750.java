// Stand-in for the game (Yarn: block.enums.DoorHinge), written from the mod's callers.
package net.minecraft;

public enum class_2750 implements class_3542 {
    field_12588("left"), // LEFT
    field_12586("right"); // RIGHT

    private final String name;

    class_2750(String name) { this.name = name; }

    @Override public String toString() { return name; }

    @Override public String method_15434() { return name; } // asString
}
