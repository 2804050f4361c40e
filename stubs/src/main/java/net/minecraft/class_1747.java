// Stand-in for the game (Yarn: item.BlockItem), written from the mod's callers.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 method_7711() { return block; } // getBlock

    @Override
    public java.lang.String method_7876() { return block.method_9539(); } // getTranslationKey

    @Override
    public class_1269 method_7884(class_1838 context) { return method_7712(new class_1750(context)); } // useOnBlock

    /**
     * Places the block on the side used when that spot holds air: the block's placement state for the context (none:
     * FAIL), set in the world, then the block's onPlaced with the placer and stack; the stack shrinks by one unless in
     * creative.
     */
    public class_1269 method_7712(class_1750 context) { // place
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).method_26215()) return class_1269.field_5814;
        class_2680 state = block.method_9605(context);
        if (state == null || !world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1657 player = context.method_8036();
        class_2680 placed = world.method_8320(pos);
        if (placed.method_27852(block)) block.method_9567(world, pos, placed, player, context.method_8041());
        if (player == null || !player.method_7337()) context.method_8041().method_7934(1);
        return class_1269.method_29236(world.method_8608());
    }
}
