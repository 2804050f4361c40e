// Stand-in for the game (Yarn: screen.ForgingScreenHandler), written from the mod's callers.
package net.minecraft;

/** Two input slots and an output slot over the player's inventory (anvil, smithing). */
public abstract class class_4861 extends class_1703 {
    protected final class_1731 field_22479 = new class_1731(); // output
    protected final class_1263 field_22480; // input
    protected final class_3914 field_22481; // context
    protected final class_1657 field_22482; // player

    public class_4861(class_3917<?> type, int syncId, class_1661 playerInventory, class_3914 context) {
        super(type, syncId);
        this.field_22481 = context;
        this.field_22482 = playerInventory.field_7546;
        class_1277 input = new class_1277(2);
        input.method_5489(inv -> method_7609(inv));
        this.field_22480 = input;
        method_7621(new class_1735(field_22480, 0, 27, 47));
        method_7621(new class_1735(field_22480, 1, 76, 47));
        method_7621(new class_1735(field_22479, 0, 134, 47) {
            @Override public boolean method_7680(class_1799 stack) { return false; }
            @Override public boolean method_7674(class_1657 player) { return class_4861.this.method_24927(player, method_7681()); }
            @Override public void method_7667(class_1657 player, class_1799 stack) { class_4861.this.method_24923(player, stack); }
        });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col, 8 + col * 18, 142));
    }

    protected abstract boolean method_24927(class_1657 player, boolean present); // canTakeOutput

    protected abstract void method_24923(class_1657 player, class_1799 stack); // onTakeOutput

    protected abstract boolean method_24925(class_2680 state); // canUse

    public abstract void method_24928(); // updateResult

    /** Recomputes the output when the input changes. */
    public void method_7609(class_1263 inventory) { // onContentChanged
        if (inventory == field_22480) method_24928();
    }

    @Override
    public void method_7595(class_1657 player) { // onClosed
        super.method_7595(player);
        for (int i = 0; i < field_22480.method_5439(); i++) {
            class_1799 stack = field_22480.method_5441(i);
            // Unlike the game, which drops whatever the inventory cannot take, the inputs here are
            // only inserted into the player's inventory and nothing is dropped.
            if (!stack.method_7960() && player != null && player.method_31548() != null) player.method_31548().method_7394(stack);
        }
    }

    @Override
    public boolean method_7597(class_1657 player) { // canUse
        // Only the block state is checked here, whereas the game also requires the player to be
        // close enough to the block.
        return field_22481.method_17396((world, pos) -> method_24925(world.method_8320(pos)), true);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) { // quickMove
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        boolean moved = index < 3 ? method_7616(stack, 3, field_7761.size(), true) : method_7616(stack, 0, 2, false);
        if (!moved) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
        else slot.method_7668();
        if (index == 2) slot.method_7667(player, original);
        return original;
    }
}
