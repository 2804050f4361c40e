// Stand-in for the game (Yarn: screen.PlayerScreenHandler), written from the mod's callers.
package net.minecraft;

/** The survival inventory screen: 0 crafting result, 1-4 crafting grid, 5-8 armor, 9-35 main, 36-44 hotbar, 45 off hand. */
public class class_1723 extends class_1703 {
    public final boolean field_7827; // onServer
    private final class_1657 field_7828; // owner
    private final class_1731 field_7830 = new class_1731(); // craftingResult
    private final class_1277 craftingInput = new class_1277(4);

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        this.field_7827 = onServer;
        this.field_7828 = owner;
        method_7621(new class_1735(field_7830, 0, 154, 28) {
            @Override public boolean method_7680(class_1799 stack) { return false; }
        });
        for (int row = 0; row < 2; row++) for (int col = 0; col < 2; col++) method_7621(new class_1735(craftingInput, col + row * 2, 98 + col * 18, 18 + row * 18));
        // Unlike the game's armor slots, these accept any stack, not just matching armor.
        for (int i = 0; i < 4; i++) method_7621(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col, 8 + col * 18, 142));
        method_7621(new class_1735(inventory, 40, 77, 62));
    }

    public static boolean method_36211(int slot) { return slot >= 36 && slot < 45 || slot == 45; } // isInHotbar

    @Override public boolean method_7597(class_1657 player) { return true; } // canUse

    @Override
    public class_1799 method_7601(class_1657 player, int index) { // quickMove
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        boolean moved;
        // The game first sends armor and off-hand items to matching empty slots; not here.
        if (index < 9 || index == 45) moved = method_7616(stack, 9, 45, false);
        else if (index < 36) moved = method_7616(stack, 36, 45, false);
        else moved = method_7616(stack, 9, 36, false);
        if (!moved) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
        else slot.method_7668();
        return original;
    }

    @Override
    public void method_7595(class_1657 player) { // onClosed
        super.method_7595(player);
        for (int i = 0; i < craftingInput.method_5439(); i++) {
            class_1799 stack = craftingInput.method_5441(i);
            // The game does this only on the server, emptying the grid and dropping leftovers; not
            // here.
            if (!stack.method_7960() && player != null && player.method_31548() != null) player.method_31548().method_7394(stack);
        }
        field_7830.method_5448();
    }
}
