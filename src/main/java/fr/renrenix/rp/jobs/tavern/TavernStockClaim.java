/*
 * Stamps tavern product stacks with a three-part receipt (transaction id, claim state, offer id)
 * and reads or changes those receipts across a player's inventory. presence is the shared check:
 * it scans every slot for stacks carrying one transaction, compares their contents with the
 * expected payload and totals their counts into NONE, PENDING, COMPLETE or PARTIAL.
 * finalizePending and removeForRefund act only when that check says PENDING, then re-sync through
 * LimitedInventoryManager. A pending receipt blocks consumption until it is marked complete, and
 * only then may stripCompletedReceipt drop the tags.
 */
package fr.renrenix.rp.jobs.tavern;

import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.items.TavernProductItem;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class TavernStockClaim {
    /**
     * The three keys below together form the receipt, and every strip removes all three at once.
     */
    public static final String TRANSACTION_NBT = "RenrenixTavernStockTransaction";
    public static final String STATE_NBT = "RenrenixTavernStockClaimState";
    public static final String OFFER_NBT = "RenrenixTavernStockOffer";
    /**
     * Only these two state strings are accepted, and presence reports PARTIAL for a tagged stack
     * holding any other value.
     */
    private static final String PENDING = "pending";
    private static final String COMPLETE = "complete";

    private TavernStockClaim() {
    }

    public static boolean tagPending(class_1799 product, String transactionId, int offerId) {
        return tag(product, transactionId, offerId, PENDING);
    }

    public static boolean tagComplete(class_1799 product, String transactionId, int offerId) {
        return tag(product, transactionId, offerId, COMPLETE);
    }

    private static boolean tag(
            class_1799 product, String transactionId, int offerId, String state
    ) {
        // Refuses a null or empty stack, a non-TavernProductItem stack, a stack without metadata,
        // a non-canonical UUID or an offer id below 1. On refusal the stack is left untouched and
        // false is returned.
        if (product == null || product.method_7960()
                || !(product.method_7909() instanceof TavernProductItem)
                || !validTransactionId(transactionId) || offerId <= 0
                || TavernProductItem.metadata(product).isEmpty()
                || !PENDING.equals(state) && !COMPLETE.equals(state)) {
            return false;
        }
        class_2487 nbt = product.method_7948();
        nbt.method_10582(TRANSACTION_NBT, transactionId);
        nbt.method_10582(STATE_NBT, state);
        nbt.method_10569(OFFER_NBT, offerId);
        return true;
    }

    public static boolean blocksConsumption(class_1799 stack) {
        class_2487 nbt = nbt(stack);
        // A stack with no valid transaction id never blocks. One with a valid id blocks unless its
        // state is exactly complete, so a missing or unknown state also blocks.
        if (nbt == null || !validTransactionId(nbt.method_10558(TRANSACTION_NBT))) {
            return false;
        }
        return !COMPLETE.equals(nbt.method_10558(STATE_NBT));
    }

    /**
     * Example with an expected count of 4: pending stacks of 3 and 1 give PENDING, a lone stack of
     * 3 gives PARTIAL, pending 3 plus complete 1 gives PARTIAL because the states differ, and no
     * tagged stack gives NONE.
     */
    public static TavernStockTransactionState.ClaimPresence presence(
            class_3222 player, String transactionId, class_1799 expectedPayload
    ) {
        // Bad arguments report NONE, not PARTIAL, so callers see them as "no claim".
        if (player == null || !validTransactionId(transactionId)
                || expectedPayload == null || expectedPayload.method_7960()) {
            return TavernStockTransactionState.ClaimPresence.NONE;
        }
        int expectedCount = expectedPayload.method_7947();
        int foundCount = 0;
        String uniformState = null;
        boolean malformed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 candidate = player.method_31548().method_5438(slot);
            if (!hasTransaction(candidate, transactionId)) {
                continue;
            }
            String state = candidate.method_7969().method_10558(STATE_NBT);
            // A tagged stack with an unknown state or different contents is not counted, but it
            // still forces PARTIAL.
            if (!PENDING.equals(state) && !COMPLETE.equals(state)
                    || !samePayload(candidate, expectedPayload)) {
                malformed = true;
                continue;
            }
            foundCount += candidate.method_7947();
            if (uniformState == null) {
                uniformState = state;
            } else if (!uniformState.equals(state)) {
                malformed = true;
            }
        }
        // NONE needs nothing tagged at all. A count mismatch in either direction, including a
        // surplus, is PARTIAL.
        if (foundCount == 0 && !malformed) {
            return TavernStockTransactionState.ClaimPresence.NONE;
        }
        if (malformed || foundCount != expectedCount) {
            return TavernStockTransactionState.ClaimPresence.PARTIAL;
        }
        // foundCount is positive here, so at least one matching stack has set uniformState.
        return COMPLETE.equals(uniformState)
                ? TavernStockTransactionState.ClaimPresence.COMPLETE
                : TavernStockTransactionState.ClaimPresence.PENDING;
    }

    /** Marks every stack of a fully present pending claim as complete. */
    public static boolean finalizePending(
            class_3222 player, String transactionId, class_1799 expectedPayload
    ) {
        // PENDING guarantees the full expected count sits in one uniform state, so the loop
        // completes the whole claim or nothing.
        if (presence(player, transactionId, expectedPayload)
                != TavernStockTransactionState.ClaimPresence.PENDING) {
            return false;
        }
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasTransaction(stack, transactionId)
                    && samePayload(stack, expectedPayload)) {
                stack.method_7969().method_10582(STATE_NBT, COMPLETE);
            }
        }
        LimitedInventoryManager.sync(player);
        return true;
    }

    /** Deletes only a fully present PENDING claim and reports whether none remains. */
    public static boolean removeForRefund(
            class_3222 player, String transactionId, class_1799 expectedPayload
    ) {
        TavernStockTransactionState.ClaimPresence before = presence(player, transactionId, expectedPayload);
        // COMPLETE, PARTIAL and NONE claims are refused, so finalized or partly present items are
        // never deleted here.
        if (before != TavernStockTransactionState.ClaimPresence.PENDING) {
            return false;
        }
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasTransaction(stack, transactionId)
                    && samePayload(stack, expectedPayload)) {
                // Whole slots are emptied, matching the full count that presence verified
                // beforehand.
                player.method_31548().method_5447(slot, class_1799.field_8037);
            }
        }
        LimitedInventoryManager.sync(player);
        // Re-checking turns the result into confirmation that no stack tagged with this
        // transaction, matching or malformed, is left.
        return presence(player, transactionId, expectedPayload) == TavernStockTransactionState.ClaimPresence.NONE;
    }

    /** Removes the receipt tags from a stack whose claim is complete. */
    public static void stripCompletedReceipt(class_1799 stack, String transactionId) {
        // Stacks still pending, or with an unknown state, keep their receipt because
        // blocksConsumption is true for them.
        if (!hasTransaction(stack, transactionId) || blocksConsumption(stack)) {
            return;
        }
        class_2487 nbt = stack.method_7969();
        nbt.method_10551(TRANSACTION_NBT);
        nbt.method_10551(STATE_NBT);
        nbt.method_10551(OFFER_NBT);
    }

    /**
     * Receipt tags are stripped from both unit stacks before comparing, so stacks differing only
     * in transaction id, state or offer id still match. Null or empty input never matches.
     */
    static boolean samePayload(class_1799 actual, class_1799 expected) {
        if (actual == null || expected == null || actual.method_7960() || expected.method_7960()) {
            return false;
        }
        class_1799 actualUnit = actual.method_7972();
        class_1799 expectedUnit = expected.method_7972();
        actualUnit.method_7939(1);
        expectedUnit.method_7939(1);
        stripReceipt(actualUnit);
        stripReceipt(expectedUnit);
        return class_1799.method_31577(actualUnit, expectedUnit);
    }

    public static boolean validTransactionId(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            // Only the canonical form is accepted because the parsed UUID must print back to
            // exactly the input. Upper-case or shortened spellings that still parse are rejected.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean hasTransaction(class_1799 stack, String transactionId) {
        class_2487 nbt = nbt(stack);
        // An invalid transactionId never matches, even if a stack stores that same string.
        return nbt != null && validTransactionId(transactionId)
                && transactionId.equals(nbt.method_10558(TRANSACTION_NBT));
    }

    private static void stripReceipt(class_1799 stack) {
        class_2487 nbt = nbt(stack);
        if (nbt != null) {
            nbt.method_10551(TRANSACTION_NBT);
            nbt.method_10551(STATE_NBT);
            nbt.method_10551(OFFER_NBT);
        }
    }

    private static class_2487 nbt(class_1799 stack) {
        // Callers test this single null result instead of repeating the null and empty checks.
        return stack == null || stack.method_7960() || !stack.method_7985()
                ? null : stack.method_7969();
    }
}
