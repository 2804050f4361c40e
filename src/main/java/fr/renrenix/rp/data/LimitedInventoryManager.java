/*
 * Confines players for whom usesLimitedInventory holds to main slots 0–26, treats slots 27–35 as
 * hidden, and routes accepted coins into the player's coin pouch. tick calls enforce for each
 * listed player. enforce first absorbs coins from every slot, then lifts anything else out of the
 * hidden range through insertIntoAllowedSlots, drops what does not fit, and calls sync once if
 * anything moved. The static predicates let other code test slot indices against the same bounds
 * without touching the inventory. The pouch is reached by casting the player to CoinPouchHolder,
 * so players reaching those paths must implement it.
 */
package fr.renrenix.rp.data;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LimitedInventoryManager {
    /**
     * HIDDEN_MAIN_SLOT_START equals ALLOWED_MAIN_SLOTS, so the visible and hidden ranges meet with
     * no gap; the hidden range is half-open, covering 27 through 35.
     */
    public static final int ALLOWED_MAIN_SLOTS = 27;
    public static final int HIDDEN_MAIN_SLOT_START = 27;
    public static final int HIDDEN_MAIN_SLOT_END = 36;

    private LimitedInventoryManager() {
    }

    public static boolean usesLimitedInventory(class_3222 player) {
        // A null player counts as unrestricted; a non-null player is limited only when method_7337
        // and method_7325 both return false.
        return player != null && !player.method_7337() && !player.method_7325();
    }

    public static boolean isAllowedMainSlot(class_3222 player, int slot) {
        // Unrestricted players pass for any slot; limited players pass only below 27.
        return !usesLimitedInventory(player) || slot < ALLOWED_MAIN_SLOTS;
    }

    public static boolean shouldBlockTransferTarget(boolean limitedSurvivalInventory, int inventorySlot) {
        // Takes the limited flag from the caller rather than a player, and blocks only indices
        // 27–35, so index 36 and above is never blocked here.
        return limitedSurvivalInventory
                && inventorySlot >= HIDDEN_MAIN_SLOT_START
                && inventorySlot < HIDDEN_MAIN_SLOT_END;
    }

    public static boolean isAllowedLimitedInventorySlot(int slot) {
        // Ignores the player and checks both bounds: 0–26 or 36–40 pass, while 27 and 41 are
        // refused.
        return slot >= 0 && slot < ALLOWED_MAIN_SLOTS || isEquipmentSlot(slot);
    }

    public static boolean isEquipmentSlot(int slot) {
        return slot >= 36 && slot <= 40;
    }

    public static boolean isAllowedPlayerScreenSlotId(int slotId) {
        // Accepts 5–26 and 36–65 as written; ids 0–4, 27–35 and anything from 66 up are rejected.
        return slotId >= 5 && slotId <= 8
                || slotId >= 9 && slotId <= 26
                || slotId >= 36 && slotId <= 44
                || slotId == 45
                || slotId >= 46 && slotId < 56
                || slotId >= 56 && slotId < 66;
    }

    // Clamp every online player's inventory each tick.
    public static void tick(MinecraftServer server) {
        // Every player in the list goes through enforce, including unrestricted ones, because coin
        // absorption applies to all of them.
        for (class_3222 player : server.method_3760().method_14571()) {
            enforce(player);
        }
    }

    public static void enforce(class_3222 player) {
        // Coins are absorbed before the mode check, so unrestricted players also have carried
        // coins moved into the pouch.
        absorbCarriedCoins(player);
        if (!usesLimitedInventory(player)) {
            return;
        }
        boolean changed = false;
        // Bounded by the list size so a main list shorter than 36 cannot cause an index error.
        int maxSlot = Math.min(HIDDEN_MAIN_SLOT_END, player.method_31548().field_7547.size());
        for (int slot = HIDDEN_MAIN_SLOT_START; slot < maxSlot; slot++) {
            class_1799 stack = player.method_31548().field_7547.get(slot);
            // Accepted coins are skipped, so any that remain after absorbCarriedCoins stay in the
            // hidden slot rather than being dropped.
            if (stack.method_7960() || CoinPouchInventory.isAcceptedCoin(stack)) {
                continue;
            }
            int originalCount = stack.method_7947();
            // Clearing the slot first means that, when everything fits elsewhere, nothing is left
            // behind in the hidden range.
            player.method_31548().field_7547.set(slot, class_1799.field_8037);
            class_1799 remaining = insertIntoAllowedSlots(player, stack);
            if (!remaining.method_7960()) {
                // A non-null result from method_7328 is taken to mean the drop was spawned.
                boolean dropSpawned = player.method_7328(remaining, false) != null;
                // If nothing was dropped, the remainder goes back into the hidden slot so the
                // items are not lost. The first argument is true because this branch already knows
                // the remainder is non-empty.
                if (shouldRestoreUndroppedRemainder(true, dropSpawned)) {
                    player.method_31548().field_7547.set(slot, remaining);
                }
                // Counts as a change when items were dropped or when part of the stack merged into
                // visible slots. For example, 40 items with 26 left over counts as a change.
                changed |= dropSpawned || remaining.method_7947() < originalCount;
                continue;
            }
            changed = true;
        }
        if (changed) {
            // One sync for the whole scan instead of one per slot.
            sync(player);
        }
    }

    /**
     * Returns whatever could not be placed, so an empty result means everything fit. Coins bypass
     * the slots and go to the pouch through method_5491.
     */
    public static class_1799 insertIntoAllowedSlots(class_3222 player, class_1799 source) {
        if (source.method_7960()) {
            return class_1799.field_8037;
        }
        if (CoinPouchInventory.isAcceptedCoin(source)) {
            return ((CoinPouchHolder) player).renrenixRp$getCoinPouch().method_5491(source);
        }
        class_1799 remaining = source.method_7972();
        // The first pass tops up existing stacks that method_31577 matches and that are below
        // their limit. For example, 40 items against a matching stack of 50 with a limit of 64
        // moves 14 and leaves 26.
        for (int slot = 0; slot < allowedSlotLimit(player) && !remaining.method_7960(); slot++) {
            class_1799 current = player.method_31548().field_7547.get(slot);
            if (!class_1799.method_31577(current, remaining) || current.method_7947() >= current.method_7914()) {
                continue;
            }
            int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
            current.method_7933(moved);
            remaining.method_7934(moved);
        }
        // The second pass fills empty slots with at most one limit's worth each, so the 26 left
        // above land in the first empty slot. Merging first keeps partial stacks from being spread
        // over new slots.
        for (int slot = 0; slot < allowedSlotLimit(player) && !remaining.method_7960(); slot++) {
            if (player.method_31548().field_7547.get(slot).method_7960()) {
                class_1799 inserted = remaining.method_7972();
                inserted.method_7939(Math.min(remaining.method_7947(), remaining.method_7914()));
                player.method_31548().field_7547.set(slot, inserted);
                remaining.method_7934(inserted.method_7947());
            }
        }
        // method_5431 is called even when nothing moved.
        player.method_31548().method_5431();
        return remaining;
    }

    /**
     * Answers whether at least one item could be placed, without changing the inventory. It
     * returns true at the first empty or matching non-full slot, so it says nothing about whether
     * the whole stack fits.
     */
    public static boolean canInsertAnyIntoAllowedSlots(class_3222 player, class_1799 source) {
        if (player == null || source == null || source.method_7960()) {
            return false;
        }
        if (CoinPouchInventory.isAcceptedCoin(source)) {
            // Coins are judged by the pouch's method_27070 alone, matching where
            // insertIntoAllowedSlots would send them.
            return ((CoinPouchHolder) player).renrenixRp$getCoinPouch().method_27070(source);
        }
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            class_1799 current = player.method_31548().field_7547.get(slot);
            if (current.method_7960()) {
                return true;
            }
            if (class_1799.method_31577(current, source)
                    && current.method_7947() < current.method_7914()) {
                return true;
            }
        }
        return false;
    }

    public static void absorbCarriedCoins(class_3222 player) {
        if (player == null) {
            return;
        }
        CoinPouchInventory pouch = ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
        boolean changed = false;
        // Scans every index that method_5439 reports, not just the main list, so coins are
        // collected from any slot.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!CoinPouchInventory.isAcceptedCoin(stack)) {
                continue;
            }
            class_1799 remainder = pouch.method_5491(stack);
            // Only a changed count triggers a write: a full pouch leaves the slot untouched, and a
            // partial fit replaces the slot with the remainder.
            if (remainder.method_7947() != stack.method_7947()) {
                player.method_31548().method_5447(slot, remainder);
                changed = true;
            }
        }
        if (changed) {
            sync(player);
        }
    }

    /**
     * Called once per batch of changes by enforce and absorbCarriedCoins.
     */
    public static void sync(class_3222 player) {
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();
    }

    static boolean shouldRestoreUndroppedRemainder(boolean remainderPresent, boolean dropSpawned) {
        // True only when a remainder exists and no drop was spawned; every other combination
        // leaves the hidden slot cleared.
        return remainderPresent && !dropSpawned;
    }

    private static int allowedSlotLimit(class_3222 player) {
        // Limited players get min(27, list size); others get the full list size, so both insertion
        // passes cover the whole main list for them.
        return Math.min(
                usesLimitedInventory(player) ? ALLOWED_MAIN_SLOTS : player.method_31548().field_7547.size(),
                player.method_31548().field_7547.size()
        );
    }
}
