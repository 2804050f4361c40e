package fr.renrenix.rp.data;

import fr.renrenix.rp.items.ModItems;

import net.minecraft.class_1277;
import net.minecraft.class_1799;
import net.minecraft.class_2499;

/**
 * A ten-slot purse that accepts only the three coin items (gold, silver and the Renrenix coin).
 * Screen slots 46..55 show it in the player screen.
 */
public final class CoinPouchInventory extends class_1277 {
	public static final int SIZE = 10;

	public CoinPouchInventory() {
		super(SIZE);
	}

	public static boolean isAcceptedCoin(class_1799 stack) {
		return stack != null && !stack.method_7960()
				&& (stack.method_31574(ModItems.PIECE_OR_ASTRAKANIEN)
				|| stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN)
				|| stack.method_31574(ModItems.PIECE_RENRENIX));
	}

	public boolean method_5437(int slot, class_1799 stack) {
		return slot >= 0 && slot < SIZE && isAcceptedCoin(stack);
	}

	@Override
	public boolean method_27070(class_1799 stack) {
		if (!isAcceptedCoin(stack)) return false;
		for (int slot = 0; slot < SIZE; slot++) {
			class_1799 current = method_5438(slot);
			if (current.method_7960()
					|| class_1799.method_31577(current, stack) && current.method_7947() < stackLimit(current)) return true;
		}
		return false;
	}

	/**
	 * The argument is never modified. The returned copy holds what did not fit, or the whole stack
	 * for anything that is not a coin. Matching stacks are topped up before empty slots are used,
	 * as CoinPouchTransferPlan allocates them.
	 */
	@Override
	public class_1799 method_5491(class_1799 stack) {
		if (stack == null || stack.method_7960()) return class_1799.field_8037;
		class_1799 remaining = stack.method_7972();
		if (!isAcceptedCoin(stack)) return remaining;
		int[] counts = new int[SIZE];
		int[] limits = new int[SIZE];
		for (int slot = 0; slot < SIZE; slot++) {
			class_1799 current = method_5438(slot);
			counts[slot] = current.method_7960() ? 0 : current.method_7947();
			// A stack of another coin offers no room: its limit is its own count.
			limits[slot] = current.method_7960() ? stackLimit(remaining)
					: class_1799.method_31577(current, remaining) ? Math.max(counts[slot], stackLimit(current)) : counts[slot];
		}
		CoinPouchTransferPlan plan = CoinPouchTransferPlan.plan(counts, limits, remaining.method_7947());
		int[] additions = plan.additions();
		for (int slot = 0; slot < SIZE; slot++) {
			if (additions[slot] == 0) continue;
			class_1799 updated = counts[slot] == 0 ? remaining.method_7972() : method_5438(slot).method_7972();
			updated.method_7939(counts[slot] + additions[slot]);
			method_5447(slot, updated);
		}
		remaining.method_7939(plan.remaining());
		return remaining;
	}

	/**
	 * Clears the pouch, then adds back each stored stack that is still a coin. Anything else in
	 * the list is dropped, and coins beyond the pouch's room are lost.
	 */
	public void readSanitizedNbt(class_2499 items) {
		method_5448();
		if (items == null) return;
		for (int index = 0; index < items.size(); index++) {
			class_1799 stack = class_1799.method_7915(items.method_10602(index));
			if (isAcceptedCoin(stack)) method_5491(stack);
		}
	}

	private int stackLimit(class_1799 stack) {
		return Math.min(stack.method_7914(), this.method_5444());
	}
}
