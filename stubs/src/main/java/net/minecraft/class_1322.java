// Stand-in for the game (Yarn: entity.attribute.EntityAttributeModifier), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

/** A change to an attribute: added, or multiplying the base or the total. */
public class class_1322 {
    private final double value;
    private final class_1322.class_1323 operation;
    private final String name;
    private final UUID uuid;

    public class_1322(String name, double value, class_1322.class_1323 operation) { this(UUID.randomUUID(), name, value, operation); }

    public class_1322(UUID uuid, String name, double value, class_1322.class_1323 operation) {
        this.uuid = uuid;
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    public UUID method_6189() { return uuid; } // getId

    public String method_6185() { return name; } // getName

    public class_1322.class_1323 method_6182() { return operation; } // getOperation

    public double method_6186() { return value; } // getValue

    @Override public boolean equals(Object o) { return o instanceof class_1322 other && uuid.equals(other.uuid); }

    @Override public int hashCode() { return uuid.hashCode(); }

    @Override public String toString() { return "AttributeModifier{amount=" + value + ", operation=" + operation + ", name='" + name + "', id=" + uuid + "}"; }

    // entity.attribute.EntityAttributeModifier$Operation
    public enum class_1323 {
        field_6328(0), // ADDITION
        field_6330(1), // MULTIPLY_BASE
        field_6331(2); // MULTIPLY_TOTAL

        private final int id;

        class_1323(int id) { this.id = id; }

        public int method_6191() { return id; } // getId

        public static class_1322.class_1323 method_6190(int id) { return values()[id]; } // fromId
    }
}
