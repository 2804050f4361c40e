// Stand-in for the game (Yarn: entity.player.PlayerInventory), written from the mod's callers.
package net.minecraft;

import java.util.List;

/**
 * A player's slots as the game numbers them: 0-35 main (0-8 the hotbar), 36-39 armor
 * (feet, legs, chest, head), 40 the off hand.
 */
public class class_1661 implements class_1263, class_1275 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // main
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037); // armor
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037); // offHand
    private final List<class_2371<class_1799>> combinedInventory = List.of(field_7547, field_7548, field_7544);
    public int field_7545; // selectedSlot
    public final class_1657 field_7546; // player
    private int changeCount;

    public class_1661(class_1657 player) { this.field_7546 = player; }

    /** Each stack ticks in its slot (its index in the main, armor or off-hand list), the selected one told so. */
    public void method_7381() { // updateItems
        for (class_2371<class_1799> list : combinedInventory) {
            for (int i = 0; i < list.size(); i++) {
                class_1799 stack = list.get(i);
                if (!stack.method_7960()) stack.method_7917(field_7546.method_37908(), field_7546, i, field_7545 == i);
            }
        }
    }

    public static int method_7368() { return 9; } // getHotbarSize

    public static boolean method_7380(int slot) { return slot >= 0 && slot < 9; } // isValidHotbarIndex

    public class_1799 method_7391() { return method_7380(field_7545) ? field_7547.get(field_7545) : class_1799.field_8037; } // getMainHandStack

    public class_1799 method_7372(int slot) { return field_7548.get(slot); } // getArmorStack

    public int method_7376() { // getEmptySlot
        for (int i = 0; i < field_7547.size(); i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }

    private int getOccupiedSlotWithRoomForStack(class_1799 stack) {
        if (canStackAddMore(method_5438(field_7545), stack)) return field_7545;
        if (canStackAddMore(method_5438(40), stack)) return 40;
        for (int i = 0; i < field_7547.size(); i++) if (canStackAddMore(field_7547.get(i), stack)) return i;
        return -1;
    }

    private boolean canStackAddMore(class_1799 existing, class_1799 stack) {
        return !existing.method_7960() && class_1799.method_31577(existing, stack) && existing.method_7946() && existing.method_7947() < existing.method_7914() && existing.method_7947() < method_5444();
    }

    /** Puts the stack where it fits (merging first); what fits leaves the given stack. True if all of it went in. */
    public boolean method_7394(class_1799 stack) { return method_7367(-1, stack); } // insertStack

    public boolean method_7367(int slot, class_1799 stack) { // insertStack
        if (stack.method_7960()) return false;
        if (stack.method_7986()) {
            if (slot == -1) slot = method_7376();
            // A damaged stack with no empty slot is refused here, while the game empties it and
            // returns true for a creative player.
            if (slot < 0) return false;
            field_7547.set(slot, stack.method_7972());
            stack.method_7939(0);
            markChanged();
            return true;
        }
        int before;
        do {
            before = stack.method_7947();
            int target = slot == -1 ? getOccupiedSlotWithRoomForStack(stack) : slot;
            if (target == -1) target = method_7376();
            if (target == -1) break;
            class_1799 existing = method_5438(target);
            if (existing.method_7960()) {
                class_1799 placed = stack.method_7972();
                int moved = Math.min(stack.method_7947(), Math.min(stack.method_7914(), method_5444()));
                placed.method_7939(moved);
                method_5447(target, placed);
                stack.method_7934(moved);
            } else {
                int room = Math.min(existing.method_7914(), method_5444()) - existing.method_7947();
                int moved = Math.min(room, stack.method_7947());
                existing.method_7933(moved);
                stack.method_7934(moved);
            }
            markChanged();
            if (slot != -1) break;
        } while (!stack.method_7960() && stack.method_7947() < before);
        // For a creative player whose stack did not all fit, the game empties the stack and
        // returns true; this stub keeps the rest and returns false.
        return stack.method_7960();
    }

    /** Gives the stack to the player, dropping what does not fit. */
    public void method_7398(class_1799 stack) { // offerOrDrop
        method_7394(stack);
        if (!stack.method_7960()) field_7546.method_7328(stack.method_7972(), false);
        stack.method_7939(0);
    }

    public int method_7395(class_1799 stack) { // getSlotWithStack
        for (int i = 0; i < field_7547.size(); i++) {
            class_1799 s = field_7547.get(i);
            if (!s.method_7960() && class_1799.method_31577(stack, s)) return i;
        }
        return -1;
    }

    public boolean method_7379(class_1799 stack) { // contains
        for (class_2371<class_1799> list : combinedInventory) for (class_1799 s : list) if (!s.method_7960() && class_1799.method_31577(s, stack)) return true;
        return false;
    }

    public void method_7378(class_1799 stack) { // removeOne
        for (class_2371<class_1799> list : combinedInventory) {
            for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, class_1799.field_8037); markChanged(); return; }
        }
    }

    public void method_7388() { // dropAll
        for (class_2371<class_1799> list : combinedInventory) {
            for (int i = 0; i < list.size(); i++) {
                class_1799 s = list.get(i);
                // The game throws these in random directions and with no owner; here method_7328's
                // true argument makes the player the owner, so that only they can pick each one
                // up.
                if (!s.method_7960()) { field_7546.method_7328(s, true); list.set(i, class_1799.field_8037); }
            }
        }
    }

    private class_2371<class_1799> listOf(int slot) {
        for (class_2371<class_1799> list : combinedInventory) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (class_2371<class_1799> list : combinedInventory) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override public int method_5439() { return field_7547.size() + field_7548.size() + field_7544.size(); } // size

    @Override public boolean method_5442() { // isEmpty
        for (class_2371<class_1799> list : combinedInventory) for (class_1799 s : list) if (!s.method_7960()) return false;
        return true;
    }

    @Override public class_1799 method_5438(int slot) { // getStack
        class_2371<class_1799> list = listOf(slot);
        return list == null ? class_1799.field_8037 : list.get(indexIn(slot));
    }

    @Override public class_1799 method_5434(int slot, int amount) { // removeStack
        class_2371<class_1799> list = listOf(slot);
        if (list == null) return class_1799.field_8037;
        class_1799 s = list.get(indexIn(slot));
        if (s.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 split = s.method_7971(amount);
        if (s.method_7960()) list.set(indexIn(slot), class_1799.field_8037);
        markChanged();
        return split;
    }

    @Override public class_1799 method_5441(int slot) { // removeStack
        class_2371<class_1799> list = listOf(slot);
        if (list == null) return class_1799.field_8037;
        class_1799 s = list.get(indexIn(slot));
        list.set(indexIn(slot), class_1799.field_8037);
        markChanged();
        return s;
    }

    @Override public void method_5447(int slot, class_1799 stack) { // setStack
        class_2371<class_1799> list = listOf(slot);
        if (list != null) { list.set(indexIn(slot), stack); markChanged(); }
    }

    @Override public void method_5431() { markChanged(); } // markDirty

    private void markChanged() { changeCount++; }

    public int method_7364() { return changeCount; } // getChangeCount

    @Override public boolean method_5443(class_1657 player) { return !field_7546.method_31481() && player.method_5858(field_7546) <= 64.0D; } // canPlayerUse

    @Override public void method_5448() { for (class_2371<class_1799> list : combinedInventory) list.clear(); markChanged(); } // clear

    @Override public class_2561 method_5477() { return class_2561.method_43471("container.inventory"); } // getName

    /** Writes the slots as a list of compounds with "Slot" (0-35, 100-103 armor, 150 off hand). */
    public class_2499 method_7384(class_2499 nbtList) { // writeNbt
        for (int i = 0; i < field_7547.size(); i++) write(nbtList, i, field_7547.get(i));
        for (int i = 0; i < field_7548.size(); i++) write(nbtList, 100 + i, field_7548.get(i));
        for (int i = 0; i < field_7544.size(); i++) write(nbtList, 150 + i, field_7544.get(i));
        return nbtList;
    }

    private static void write(class_2499 list, int slot, class_1799 stack) {
        if (stack.method_7960()) return;
        class_2487 nbt = new class_2487();
        nbt.method_10567("Slot", (byte) slot);
        stack.method_7953(nbt);
        list.add(nbt);
    }

    public void method_7397(class_2499 nbtList) { // readNbt
        field_7547.clear();
        field_7548.clear();
        field_7544.clear();
        for (int i = 0; i < nbtList.size(); i++) {
            class_2487 nbt = nbtList.method_10602(i);
            int slot = nbt.method_10571("Slot") & 255;
            class_1799 stack = class_1799.method_7915(nbt);
            if (stack.method_7960()) continue;
            if (slot < field_7547.size()) field_7547.set(slot, stack);
            else if (slot >= 100 && slot < 100 + field_7548.size()) field_7548.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + field_7544.size()) field_7544.set(slot - 150, stack);
        }
    }
}
