// Stand-in for the game (Yarn: item.ArmorMaterials), written from the mod's callers.
package net.minecraft;

public enum class_1740 implements class_1741 {
    field_7897("leather"), // LEATHER
    field_7892("iron"); // IRON

    private final java.lang.String name;

    class_1740(java.lang.String name) { this.name = name; }

    @Override public java.lang.String method_7694() { return name; } // getName
}
