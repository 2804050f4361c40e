// Stand-in for the game (Yarn: entity.decoration.DisplayEntity), written from the mod's callers.
package net.minecraft;

/** An entity that only shows something (a block, an item, a text). */
public abstract class class_8113 extends class_1297 {
    public class_8113(class_1299<?> type, class_1937 world) { super(type, world); field_5960 = true; }

    private float method_48874() { return 0.0F; } // getDisplayWidth

    private float method_48877() { return 0.0F; } // getDisplayHeight

    private float method_48869() { return 1.0F; } // getViewRange

    private float method_48870() { return 0.0F; } // getShadowRadius

    private float method_48871() { return 1.0F; } // getShadowStrength

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) {}

    @Override protected void method_5652(class_2487 nbt) {}

    // entity.decoration.DisplayEntity$BlockDisplayEntity
    public static class class_8115 extends class_8113 {
        public class_8115(class_1299<?> type, class_1937 world) { super(type, world); }

        // entity.decoration.DisplayEntity$BlockDisplayEntity$Data
        public record class_8225(class_2680 comp_1319) { // blockState
        }
    }

    // entity.decoration.DisplayEntity$ItemDisplayEntity
    public static class class_8122 extends class_8113 {
        public class_8122(class_1299<?> type, class_1937 world) { super(type, world); }
    }

    // entity.decoration.DisplayEntity$TextDisplayEntity
    public static class class_8123 extends class_8113 {
        public class_8123(class_1299<?> type, class_1937 world) { super(type, world); }
    }
}
