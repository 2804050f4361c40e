// Stand-in for the game (Yarn: screen.slot.Slot), written from the mod's callers.
package net.minecraft;

/** One slot of a screen handler, looking at one slot of an inventory. */
public class class_1735 {
    private final int field_7875; // index
    public final class_1263 field_7871; // inventory
    public int field_7874; // id
    public final int field_7873; // x
    public final int field_7872; // y

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.field_7875 = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public int method_34266() { return field_7875; } // getIndex
    public class_1799 method_7677() { return field_7871.method_5438(field_7875); } // getStack
    public boolean method_7681() { return !method_7677().method_7960(); } // hasStack

    public void method_7673(class_1799 stack) { // setStackNoCallbacks
        field_7871.method_5447(field_7875, stack);
        method_7668();
    }

    public void method_48931(class_1799 stack) { method_7673(stack); } // setStack
    public void method_7668() { field_7871.method_5431(); } // markDirty
    public boolean method_7680(class_1799 stack) { return true; } // canInsert
    public boolean method_7674(class_1657 player) { return true; } // canTakeItems
    public boolean method_7682() { return true; } // isEnabled
    public int method_7675() { return field_7871.method_5444(); } // getMaxItemCount
    public int method_7676(class_1799 stack) { return Math.min(method_7675(), stack.method_7914()); } // getMaxItemCount
    public void method_7667(class_1657 player, class_1799 stack) { method_7668(); } // onTakeItem
    public class_1799 method_7671(int amount) { return field_7871.method_5434(field_7875, amount); } // takeStack
    public com.mojang.datafixers.util.Pair<class_2960, class_2960> method_7679() { return null; } // getBackgroundSprite

    /** Moves as much of the stack as fits into this slot; returns the rest (the same stack, shrunk). */
    public class_1799 method_32756(class_1799 stack) { // insertStack
        if (stack.method_7960() || !method_7680(stack)) return stack;
        class_1799 here = method_7677();
        int room = method_7676(stack) - (here.method_7960() ? 0 : here.method_7947());
        int move = Math.min(stack.method_7947(), room);
        if (move <= 0) return stack;
        if (here.method_7960()) method_7673(stack.method_7971(move));
        else if (class_1799.method_31577(here, stack)) {
            stack.method_7934(move);
            here.method_7933(move);
            method_7673(here);
        }
        return stack;
    }
}
