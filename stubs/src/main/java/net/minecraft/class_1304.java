// Stand-in for the game (Yarn: entity.EquipmentSlot), written from the mod's callers.
package net.minecraft;

public enum class_1304 implements class_3542 {
    field_6173(class_1304.class_1305.field_6177, 0, 0, "mainhand"), // MAINHAND
    field_6171(class_1304.class_1305.field_6177, 1, 5, "offhand"), // OFFHAND
    field_6166(class_1304.class_1305.field_6178, 0, 1, "feet"), // FEET
    field_6172(class_1304.class_1305.field_6178, 1, 2, "legs"), // LEGS
    field_6174(class_1304.class_1305.field_6178, 2, 3, "chest"), // CHEST
    field_6169(class_1304.class_1305.field_6178, 3, 4, "head"); // HEAD

    private final class_1304.class_1305 type;
    private final int entityId;
    private final int armorStandId;
    private final String name;

    class_1304(class_1304.class_1305 type, int entityId, int armorStandId, String name) {
        this.type = type;
        this.entityId = entityId;
        this.armorStandId = armorStandId;
        this.name = name;
    }

    public class_1304.class_1305 method_5925() { return type; } // getType

    public int method_5927() { return entityId; } // getEntitySlotId

    public int method_32320(int offset) { return offset + entityId; } // getOffsetEntitySlotId

    public int method_5926() { return armorStandId; } // getArmorStandSlotId

    public String method_5923() { return name; } // getName

    public boolean method_46643() { return type == class_1304.class_1305.field_6178; } // isArmorSlot

    @Override public String method_15434() { return name; } // asString

    public static class_1304 method_5924(String name) { // byName
        for (class_1304 slot : values()) if (slot.name.equals(name)) return slot;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }

    public static class_1304 method_20234(class_1304.class_1305 type, int index) { // fromTypeIndex
        for (class_1304 slot : values()) if (slot.type == type && slot.entityId == index) return slot;
        throw new IllegalArgumentException("Invalid slot '" + type + "': " + index);
    }

    // entity.EquipmentSlot$Type
    public enum class_1305 {
        field_6177, // HAND
        field_6178 // ARMOR
    }
}
