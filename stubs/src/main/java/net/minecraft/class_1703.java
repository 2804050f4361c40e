// Stand-in for the game (Yarn: screen.ScreenHandler), written from the mod's callers.
package net.minecraft;

/** A container screen's server-side logic: slots, the cursor stack, clicks. */
public abstract class class_1703 {
    public final class_2371<class_1799> field_7764 = class_2371.method_10211(); // trackedStacks
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    private final class_3917<?> type;
    public final int field_7763; // syncId
    private int revision;
    private class_1799 cursorStack = class_1799.field_8037;
    private class_1799 field_29207 = class_1799.field_8037; // previousCursorStack: the cursor stack last sent
    private class_5916 field_29208; // syncHandler

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() { // getType
        if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return type;
    }

    public static void method_17359(class_1263 inventory, int expectedSize) { // checkSize
        int size = inventory.method_5439();
        if (size < expectedSize) throw new IllegalArgumentException("Container size " + size + " is smaller than expected " + expectedSize);
    }

    public abstract boolean method_7597(class_1657 player); // canUse

    public abstract class_1799 method_7601(class_1657 player, int slot); // quickMove

    protected class_1735 method_7621(class_1735 slot) { // addSlot
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        field_7764.add(class_1799.field_8037);
        return slot;
    }

    public class_1735 method_7611(int index) { return field_7761.get(index); } // getSlot
    public int method_37421() { return revision; } // getRevision
    public int method_37422() { return revision = revision + 1 & 32767; } // nextRevision
    public class_1799 method_34255() { return cursorStack; } // getCursorStack
    public void method_34254(class_1799 stack) { cursorStack = stack; } // setCursorStack
    public boolean method_7604(class_1657 player, int id) { return false; } // onButtonClick
    public boolean method_7613(class_1799 stack, class_1735 slot) { return true; } // canInsertIntoSlot
    public boolean method_7615(class_1735 slot) { return true; } // canInsertIntoSlot

    /** Sends each slot whose stack changed since it was last sent, and the cursor stack if it changed, to the sync handler (if any). */
    public void method_7623() { // sendContentUpdates
        for (int i = 0; i < field_7761.size(); i++) {
            class_1799 stack = field_7761.get(i).method_7677();
            if (class_1799.method_7973(field_7764.get(i), stack)) continue;
            field_7764.set(i, stack.method_7972());
            if (field_29208 != null) field_29208.method_34261(this, i, field_7764.get(i));
        }
        if (class_1799.method_7973(field_29207, cursorStack)) return;
        field_29207 = cursorStack.method_7972();
        if (field_29208 != null) field_29208.method_34262(this, field_29207);
    }

    /** Sends the whole contents (every slot and the cursor stack) to the sync handler (if any). */
    public void method_34252() { // syncState
        for (int i = 0; i < field_7761.size(); i++) field_7764.set(i, field_7761.get(i).method_7677().method_7972());
        field_29207 = cursorStack.method_7972();
        if (field_29208 != null) field_29208.method_34263(this, field_7764, field_29207, new int[0]);
    }

    /** From now on the contents go to this sync handler: first whole. */
    public void method_34248(class_5916 syncHandler) { // updateSyncHandler
        this.field_29208 = syncHandler;
        method_34252();
    }

    public void method_7619(int slot, int revision, class_1799 stack) { // setStackInSlot
        method_7611(slot).method_7673(stack);
        this.revision = revision;
    }

    public void method_7610(int revision, java.util.List<class_1799> stacks, class_1799 cursor) { // updateSlotStacks
        for (int i = 0; i < stacks.size() && i < field_7761.size(); i++) method_7611(i).method_7673(stacks.get(i));
        cursorStack = cursor;
        this.revision = revision;
    }

    /** Left/right pickup and shift-click (quick move); the other actions do nothing here. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) { // onSlotClick
        if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
        class_1735 slot = method_7611(slotIndex);
        if (actionType == class_1713.field_7794) {
            class_1799 moved;
            do {
                moved = method_7601(player, slotIndex);
            } while (!moved.method_7960() && class_1799.method_31577(slot.method_7677(), moved));
            return;
        }
        if (actionType != class_1713.field_7790) return;
        class_1799 inSlot = slot.method_7677();
        if (cursorStack.method_7960()) {
            if (!inSlot.method_7960() && slot.method_7674(player)) {
                int take = button == 0 ? inSlot.method_7947() : (inSlot.method_7947() + 1) / 2;
                cursorStack = slot.method_7671(take);
                slot.method_7667(player, cursorStack);
            }
        } else if (slot.method_7680(cursorStack)) {
            if (inSlot.method_7960() || class_1799.method_31577(inSlot, cursorStack)) {
                int amount = button == 0 ? cursorStack.method_7947() : 1;
                class_1799 part = cursorStack.method_7971(amount);
                class_1799 rest = slot.method_32756(part);
                cursorStack.method_7933(rest.method_7947());
                if (cursorStack.method_7947() <= 0) cursorStack = class_1799.field_8037;
            } else if (cursorStack.method_7947() <= slot.method_7676(cursorStack) && slot.method_7674(player)) {
                class_1799 swap = inSlot;
                slot.method_7673(cursorStack);
                cursorStack = swap;
            }
        }
    }

    /** The cursor stack goes back into the player's inventory. */
    public void method_7595(class_1657 player) { // onClosed
        if (!cursorStack.method_7960() && player != null && player.method_31548() != null) player.method_31548().method_7394(cursorStack);
        cursorStack = class_1799.field_8037;
    }

    /** Merges the stack into slots [start, end) (backwards if fromLast): first onto equal stacks, then into empty slots. */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) { // insertItem
        boolean moved = false;
        if (stack.method_7946()) {
            for (int n = 0; n < end - start && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - n : start + n);
                class_1799 here = slot.method_7677();
                if (!here.method_7960() && class_1799.method_31577(stack, here)) {
                    int max = slot.method_7676(here);
                    int room = max - here.method_7947();
                    if (room > 0) {
                        int move = Math.min(room, stack.method_7947());
                        here.method_7933(move);
                        stack.method_7934(move);
                        slot.method_7668();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.method_7960(); n++) {
            class_1735 slot = field_7761.get(fromLast ? end - 1 - n : start + n);
            if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                int move = Math.min(stack.method_7947(), slot.method_7676(stack));
                slot.method_7673(stack.method_7971(move));
                moved = true;
            }
        }
        return moved;
    }
}
