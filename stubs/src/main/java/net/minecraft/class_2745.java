// Stand-in for the game (Yarn: block.enums.ChestType), written from the mod's callers.
package net.minecraft;

public enum class_2745 implements class_3542 {
    field_12569("single"), // SINGLE
    field_12574("left"), // LEFT
    field_12571("right"); // RIGHT

    private final String name;

    class_2745(String name) { this.name = name; }

    @Override public String toString() { return name; }

    @Override public String method_15434() { return name; } // asString
}
