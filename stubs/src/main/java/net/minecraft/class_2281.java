// Stand-in for the game (Yarn: block.ChestBlock), written from the mod's callers.
package net.minecraft;

public class class_2281 extends class_2248 {
    public static final class_2753 field_10768 = class_2383.field_11177; // FACING
    public static final class_2754<class_2745> field_10770 = class_2741.field_12506; // CHEST_TYPE
    public static final class_2746 field_10772 = class_2741.field_12508; // WATERLOGGED

    public class_2281(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_10768, class_2350.field_11043).method_11657(field_10770, class_2745.field_12569).method_11657(field_10772, false));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_10768, field_10770, field_10772); }

    /** The side the other half of a double chest is on. */
    public static class_2350 method_9758(class_2680 state) { // getFacing
        class_2350 facing = state.method_11654(field_10768);
        return state.method_11654(field_10770) == class_2745.field_12574 ? facing.method_10170() : facing.method_10160();
    }
}
