// Stand-in for the game (Yarn: item.ArmorMaterials), written from the mod's callers.
package net.minecraft;

public enum class_1740 implements class_1741 {
    field_7897("leather", 5), // LEATHER
    field_7892("iron", 15); // IRON

    /** Each piece's durability before the material's multiplier. */
    private static final java.util.EnumMap<class_1738.class_8051, Integer> field_41942 = new java.util.EnumMap<>(java.util.Map.of( // BASE_DURABILITY
            class_1738.class_8051.field_41934, 11, class_1738.class_8051.field_41935, 16,
            class_1738.class_8051.field_41936, 15, class_1738.class_8051.field_41937, 13));
    private final java.lang.String name;
    private final int field_7883; // durabilityMultiplier

    class_1740(java.lang.String name, int durabilityMultiplier) {
        this.name = name;
        this.field_7883 = durabilityMultiplier;
    }

    @Override public int method_48402(class_1738.class_8051 type) { return field_41942.get(type) * field_7883; } // getDurability

    @Override public java.lang.String method_7694() { return name; } // getName
}
