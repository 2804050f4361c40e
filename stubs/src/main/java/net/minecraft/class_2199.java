// Stand-in for the game (Yarn: block.AnvilBlock), written from the mod's callers.
package net.minecraft;

public class class_2199 extends class_2346 {
    public static final class_2753 field_9883 = class_2383.field_11177; // FACING

    public class_2199(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_9883, class_2350.field_11043));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_9883); }

    /** The anvil's repair screen, over this block. */
    @Override
    public class_3908 method_17454(class_2680 state, class_1937 world, class_2338 pos) { // createScreenHandlerFactory
        return new class_747((syncId, inventory, player) -> new class_1706(syncId, inventory, class_3914.method_17392(world, pos)), class_2561.method_43471("container.repair"));
    }

    /** Used: the server opens the anvil's screen for the player (the client's half only succeeds). */
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { // onUse
        if (world.field_9236) return class_1269.field_5812;
        player.method_17355(state.method_26196(world, pos));
        return class_1269.field_21466;
    }
}
