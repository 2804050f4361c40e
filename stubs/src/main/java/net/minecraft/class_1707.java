// Stand-in for the game (Yarn: screen.GenericContainerScreenHandler), written from the mod's callers.
package net.minecraft;

/** A chest-like screen: rows of 9 slots over an inventory, then the player's inventory and hotbar. */
public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, int rows) { this(type, syncId, playerInventory, new class_1277(9 * rows), rows); }

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        method_17359(inventory, rows * 9);
        this.inventory = inventory;
        this.rows = rows;
        inventory.method_5435(playerInventory.field_7546);
        int offset = (rows - 4) * 18;
        for (int row = 0; row < rows; row++) for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
        for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col, 8 + col * 18, 161 + offset));
    }

    public static class_1707 method_19244(int syncId, class_1661 inv) { return new class_1707(class_3917.field_18664, syncId, inv, 1); } // createGeneric9x1
    public static class_1707 method_19246(int syncId, class_1661 inv) { return new class_1707(class_3917.field_18665, syncId, inv, 2); } // createGeneric9x2
    public static class_1707 method_19248(int syncId, class_1661 inv) { return new class_1707(class_3917.field_17326, syncId, inv, 3); } // createGeneric9x3
    public static class_1707 method_19249(int syncId, class_1661 inv) { return new class_1707(class_3917.field_18666, syncId, inv, 4); } // createGeneric9x4
    public static class_1707 method_19250(int syncId, class_1661 inv) { return new class_1707(class_3917.field_18667, syncId, inv, 5); } // createGeneric9x5
    public static class_1707 method_19251(int syncId, class_1661 inv) { return new class_1707(class_3917.field_17327, syncId, inv, 6); } // createGeneric9x6
    public static class_1707 method_19245(int syncId, class_1661 inv, class_1263 inventory) { return new class_1707(class_3917.field_17326, syncId, inv, inventory, 3); } // createGeneric9x3
    public static class_1707 method_19247(int syncId, class_1661 inv, class_1263 inventory) { return new class_1707(class_3917.field_17327, syncId, inv, inventory, 6); } // createGeneric9x6

    public class_1263 method_7629() { return inventory; } // getInventory
    public int method_17388() { return rows; } // getRows

    @Override public boolean method_7597(class_1657 player) { return inventory.method_5443(player); } // canUse

    @Override
    public class_1799 method_7601(class_1657 player, int index) { // quickMove
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        int containerEnd = rows * 9;
        if (index < containerEnd ? !method_7616(stack, containerEnd, field_7761.size(), true) : !method_7616(stack, 0, containerEnd, false)) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
        else slot.method_7668();
        return original;
    }

    @Override
    public void method_7595(class_1657 player) { // onClosed
        super.method_7595(player);
        inventory.method_5432(player);
    }
}
