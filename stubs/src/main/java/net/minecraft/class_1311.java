// Stand-in for the game (Yarn: entity.SpawnGroup), written from the mod's callers.
package net.minecraft;

public enum class_1311 implements class_3542 {
    field_6302("monster", 70, false, false), // MONSTER
    field_6294("creature", 10, true, true), // CREATURE
    field_6303("ambient", 15, true, false), // AMBIENT
    field_24460("axolotls", 5, true, false), // AXOLOTLS
    field_30092("underground_water_creature", 5, true, false), // UNDERGROUND_WATER_CREATURE
    field_6300("water_creature", 5, true, false), // WATER_CREATURE
    field_17715("misc", -1, true, true); // MISC

    private final String name;
    private final int capacity;
    private final boolean peaceful;
    private final boolean rare;

    class_1311(String name, int capacity, boolean peaceful, boolean rare) {
        this.name = name;
        this.capacity = capacity;
        this.peaceful = peaceful;
        this.rare = rare;
    }

    public String method_6133() { return name; } // getName

    @Override public String method_15434() { return name; } // asString

    public int method_6134() { return capacity; } // getCapacity

    public boolean method_6136() { return peaceful; } // isPeaceful
}
