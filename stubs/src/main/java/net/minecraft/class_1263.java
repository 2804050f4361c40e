// Stand-in for the game (Yarn: inventory.Inventory), written from the mod's callers.
package net.minecraft;

/** Numbered item slots. */
public interface class_1263 extends class_3829 {
    int field_29952 = 64; // MAX_COUNT_PER_STACK

    int method_5439(); // size
    boolean method_5442(); // isEmpty
    class_1799 method_5438(int slot); // getStack
    class_1799 method_5434(int slot, int amount); // removeStack
    class_1799 method_5441(int slot); // removeStack
    void method_5447(int slot, class_1799 stack); // setStack
    void method_5431(); // markDirty
    boolean method_5443(class_1657 player); // canPlayerUse

    default int method_5444() { return 64; } // getMaxCountPerStack
    default void method_5435(class_1657 player) {} // onOpen
    default void method_5432(class_1657 player) {} // onClose
    default boolean method_5437(int slot, class_1799 stack) { return true; } // isValid

    default int method_18861(class_1792 item) { // count
        int count = 0;
        for (int i = 0; i < method_5439(); i++) {
            class_1799 stack = method_5438(i);
            if (stack.method_7909().equals(item)) count += stack.method_7947();
        }
        return count;
    }

    default boolean method_43256(java.util.function.Predicate<class_1799> predicate) { // containsAny
        for (int i = 0; i < method_5439(); i++) if (predicate.test(method_5438(i))) return true;
        return false;
    }
}
