// Stand-in for the game (Yarn: inventory.SimpleInventory), written from the mod's callers.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final int size;
    public final class_2371<class_1799> field_5828; // stacks
    private java.util.List<class_1265> listeners;

    public class_1277(int size) {
        this.size = size;
        this.field_5828 = class_2371.method_10213(size, class_1799.field_8037);
    }

    public class_1277(class_1799... items) {
        this.size = items.length;
        this.field_5828 = class_2371.method_10212(class_1799.field_8037, items);
    }

    public void method_5489(class_1265 listener) { // addListener
        if (listeners == null) listeners = new java.util.ArrayList<>();
        listeners.add(listener);
    }

    public void method_5488(class_1265 listener) { if (listeners != null) listeners.remove(listener); } // removeListener

    @Override public int method_5439() { return size; } // size

    @Override
    public boolean method_5442() { // isEmpty
        for (class_1799 stack : field_5828) if (!stack.method_7960()) return false;
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) { return slot >= 0 && slot < field_5828.size() ? field_5828.get(slot) : class_1799.field_8037; } // getStack

    @Override
    public class_1799 method_5434(int slot, int amount) { // removeStack
        if (slot < 0 || slot >= field_5828.size() || field_5828.get(slot).method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 stack = field_5828.get(slot);
        class_1799 taken = stack.method_46651(Math.min(amount, stack.method_7947()));
        stack.method_7934(taken.method_7947());
        if (stack.method_7960()) field_5828.set(slot, class_1799.field_8037);
        method_5431();
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) { // removeStack
        class_1799 stack = field_5828.get(slot);
        if (stack.method_7960()) return class_1799.field_8037;
        field_5828.set(slot, class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) { // setStack
        field_5828.set(slot, stack);
        if (!stack.method_7960() && stack.method_7947() > method_5444()) stack.method_7939(method_5444());
        method_5431();
    }

    @Override
    public void method_5431() { // markDirty
        if (listeners != null) for (class_1265 l : listeners) l.method_5453(this);
    }

    @Override public boolean method_5443(class_1657 player) { return true; } // canPlayerUse

    @Override
    public void method_5448() { // clear
        field_5828.clear();
        method_5431();
    }

    public boolean method_27070(class_1799 stack) { // canInsert
        for (class_1799 s : field_5828) if (s.method_7960() || class_1799.method_31577(s, stack) && s.method_7947() < s.method_7914()) return true;
        return false;
    }

    /** Merges the stack into matching stacks, then empty slots; returns what did not fit. */
    public class_1799 method_5491(class_1799 stack) { // addStack
        if (stack.method_7960()) return class_1799.field_8037;
        class_1799 rest = stack.method_7972();
        for (int i = 0; i < size && !rest.method_7960(); i++) {
            class_1799 s = method_5438(i);
            if (!s.method_7960() && class_1799.method_31577(s, rest)) {
                int move = Math.min(rest.method_7947(), Math.min(method_5444(), s.method_7914()) - s.method_7947());
                if (move > 0) {
                    s.method_7933(move);
                    rest.method_7934(move);
                }
            }
        }
        // Here the rest is spread over as many empty slots as needed, each capped at the per-slot
        // limit, while the game puts all of the rest into the first empty slot.
        for (int i = 0; i < size && !rest.method_7960(); i++) {
            if (method_5438(i).method_7960()) field_5828.set(i, rest.method_7971(Math.min(method_5444(), rest.method_7914())));
        }
        // Listeners are told once, even when nothing moved; the game notifies them only as a stack
        // grows or a slot is set.
        method_5431();
        return rest.method_7960() ? class_1799.field_8037 : rest;
    }

    public class_2499 method_7660() { // toNbtList
        class_2499 list = new class_2499();
        for (class_1799 s : field_5828) if (!s.method_7960()) list.add(s.method_7953(new class_2487()));
        return list;
    }

    public void method_7659(class_2499 list) { // readNbtList
        method_5448();
        for (int i = 0; i < list.size(); i++) {
            class_1799 s = class_1799.method_7915(list.method_10602(i));
            if (!s.method_7960()) method_5491(s);
        }
    }

    /**
     * Lists every slot, empty ones too, while the game lists only the non-empty stacks.
     */
    @Override public java.lang.String toString() { return field_5828.toString(); }
}
