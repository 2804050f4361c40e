// Stand-in for the game (Yarn: item.FlintAndSteelItem), written from the mod's callers.
package net.minecraft;

public class class_1786 extends class_1792 {
    public class_1786(class_1792.class_1793 settings) { super(settings); }

    /** Lights fire on the side of the block used when that spot holds air, and wears the item by one. */
    @Override
    public class_1269 method_7884(class_1838 context) { // useOnBlock
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037().method_10093(context.method_8038());
        if (!world.method_8320(pos).method_26215()) return class_1269.field_5814;
        world.method_8652(pos, class_2246.field_10036.method_9564(), 11);
        class_1657 player = context.method_8036();
        if (player != null) context.method_8041().method_7956(1, player, p -> {});
        return class_1269.method_29236(world.method_8608());
    }
}
