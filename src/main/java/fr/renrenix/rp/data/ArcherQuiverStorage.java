/*
 * A ten-slot inventory that accepts only items passing isAcceptedArrow, plus a selected slot where
 * -1 means none. Direct slot writes reject non-arrows and stacks above the slot limit. Larger
 * amounts go through method_5491, which tops up matching stacks, then fills empty slots and
 * returns what is left. toNbt and readNbt save and restore the slots and selection, and copyFrom
 * uses that round trip.
 */
package fr.renrenix.rp.data;

import java.util.Objects;

import net.minecraft.class_1277;
import net.minecraft.class_1744;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

public final class ArcherQuiverStorage extends class_1277 {
	public static final int SIZE = 10;
	public static final int SCREEN_SLOT_START = 56;
	public static final int SCREEN_SLOT_END = SCREEN_SLOT_START + SIZE;
	public static final String PLAYER_NBT_KEY = "RenrenixArcherQuiver";
	/**
	 * Ranges from -1 (nothing selected) to SIZE - 1.
	 */
	private int selectedSlot = -1;

	public ArcherQuiverStorage() {
		super(SIZE);
	}

	public static boolean isAcceptedArrow(net.minecraft.class_1799 stack) {
		return stack != null && !stack.method_7960() && stack.method_7909() instanceof class_1744;
	}

	public int selectedSlot() {
		return selectedSlot;
	}

	/**
	 * Throws outside -1..9. An unchanged value returns before method_5431 is called.
	 */
	public void setSelectedSlot(int slot) {
		if (slot < -1 || slot >= SIZE) throw new IllegalArgumentException("Invalid quiver selection: " + slot);
		if (selectedSlot == slot) return;
		selectedSlot = slot;
		method_5431();
	}

	/**
	 * An out-of-range slot returns false here instead of throwing.
	 */
	public boolean method_5437(int slot, net.minecraft.class_1799 stack) {
		return slot >= 0 && slot < SIZE && isAcceptedArrow(stack);
	}

	@Override
	public boolean method_27070(net.minecraft.class_1799 stack) {
		if (!isAcceptedArrow(stack)) return false;
		for (var slot = 0; slot < SIZE; slot++) {
			var current = method_5438(slot);
			if (current.method_7960()
					|| net.minecraft.class_1799.method_31577(current, stack)
					&& current.method_7947() < stackLimit(current)) return true;
		}
		return false;
	}

	@Override
	public void method_5447(int slot, net.minecraft.class_1799 stack) {
		Objects.checkIndex(slot, SIZE);
		if (stack == null || !stack.method_7960() && !isAcceptedArrow(stack)) throw new IllegalArgumentException("Only arrows belong in the quiver");
		// With a limit of 64, an 80-arrow stack throws here.
		if (!stack.method_7960() && stack.method_7947() > stackLimit(stack))
			throw new IllegalArgumentException("Use addStack to retain an oversized arrow remainder");
		super.method_5447(slot, stack);
	}

	/**
	 * The input is never modified, and a non-arrow comes back as a full copy. For example, 100
	 * arrows with one matching slot at 50 of 64: the first pass moves 14, the second fills an
	 * empty slot with 64, then another with 22, and an empty stack is returned.
	 */
	public net.minecraft.class_1799 method_5491(net.minecraft.class_1799 stack) {
		if (stack == null || stack.method_7960()) return net.minecraft.class_1799.field_8037;
		var remaining = stack.method_7972();
		if (!isAcceptedArrow(stack)) return remaining;

		for (var slot = 0; slot < SIZE && !remaining.method_7960(); slot++) {
			var current = method_5438(slot);
			if (current.method_7960() || !net.minecraft.class_1799.method_31577(current, remaining)) continue;
			// Math.max(0, ...) keeps a slot that is already over its limit from giving a negative
			// transfer.
			var transfer = Math.min(remaining.method_7947(), Math.max(0, stackLimit(current) - current.method_7947()));
			if (transfer == 0) continue;
			var updated = current.method_7972();
			updated.method_7933(transfer);
			method_5447(slot, updated);
			remaining.method_7934(transfer);
		}
		for (var slot = 0; slot < SIZE && !remaining.method_7960(); slot++) {
			if (!method_5438(slot).method_7960()) continue;
			var transfer = Math.min(remaining.method_7947(), stackLimit(remaining));
			var inserted = remaining.method_7972();
			inserted.method_7939(transfer);
			method_5447(slot, inserted);
			remaining.method_7934(transfer);
		}
		return remaining;
	}

	@Override
	public void method_5448() {
		// Clearing the inventory also drops the selection.
		selectedSlot = -1;
		super.method_5448();
	}

	public class_2487 toNbt() {
		var root = new class_2487();
		var items = new class_2499();
		for (var slot = 0; slot < SIZE; slot++) {
			var stack = method_5438(slot);
			if (stack.method_7960()) continue;
			var entry = stack.method_7953(new class_2487());
			entry.method_10567("Slot", (byte) slot);
			items.add(entry);
		}
		root.method_10566("Items", items);
		root.method_10569("SelectedSlot", selectedSlot);
		return root;
	}

	/**
	 * The quiver is cleared first, so a null root leaves it empty. Entries with an out-of-range or
	 * repeated slot, a non-arrow item or an oversized stack are skipped instead of throwing.
	 */
	public void readNbt(class_2487 root) {
		method_5448();
		if (root == null) return;
		// Type 10 is the NBT compound tag; Slot is accepted as a byte (1) or an int (3).
		var items = root.method_10554("Items", 10);
		var occupied = new boolean[SIZE];
		for (var index = 0; index < items.size(); index++) {
			var entry = items.method_10602(index);
			if (!entry.method_10573("Slot", 1) && !entry.method_10573("Slot", 3)) continue;
			var slot = entry.method_10550("Slot");
			if (slot < 0 || slot >= SIZE || occupied[slot]) continue;
			var stack = class_1799.method_7915(entry.method_10553());
			if (!isAcceptedArrow(stack) || stack.method_7947() > stackLimit(stack)) continue;
			method_5447(slot, stack);
			occupied[slot] = true;
		}
		// A missing or out-of-range saved selection becomes -1.
		var savedSlot = root.method_10573("SelectedSlot", 3) ? root.method_10550("SelectedSlot") : -1;
		setSelectedSlot(savedSlot < -1 || savedSlot >= SIZE ? -1 : savedSlot);
	}

	public void copyFrom(ArcherQuiverStorage source) {
		Objects.requireNonNull(source, "source");
		// Copying into itself is a no-op.
		if (source == this) return;
		readNbt(source.toNbt());
	}

	/**
	 * The smaller of the limits reported by method_7914 and method_5444.
	 */
	private int stackLimit(net.minecraft.class_1799 stack) {
		return Math.min(stack.method_7914(), this.method_5444());
	}
}
