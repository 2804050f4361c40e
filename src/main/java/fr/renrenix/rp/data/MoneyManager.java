/*
 * Keeps a player's money as coin stacks in a coin pouch and the main inventory, worth 20 per gold
 * coin (PIECE_RENRENIX counts as gold) and 5 per silver coin; the only stored balance is the
 * profile copy that sync rewrites. Reads add up stack values over the pouch first and then the
 * main inventory. Removals drain the pouch before the inventory, while additions only ever go into
 * the pouch. Each changing call ends in sync. Value-based payments snapshot both inventories
 * first, so a failed give of change can be undone with restore.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.items.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class MoneyManager {
    /**
     * Canonical coin-type keys returned by normalizeCoinType; every other accepted spelling maps
     * onto one of these two.
     */
    public static final String GOLD = "or";
    public static final String SILVER = "argent";
    /**
     * Values are counted in units where gold is four silver coins, and every value that is paid or
     * given is rounded to a multiple of SILVER_VALUE.
     */
    public static final int GOLD_VALUE = 20;
    public static final int SILVER_VALUE = 5;

    private MoneyManager() {
    }

    /**
     * Result of a silver payment computed on copies of the inventory and pouch; the
     * copies hold the contents after payment and change when {@code payable} is true.
     */
    public record PaymentPlan(List<class_1799> inventory, List<class_1799> pouch, boolean payable, String refusal) {
    }

    /**
     * Works only on per-slot copies, so nothing changes for the player until the caller applies
     * the returned lists. The price in silver coins becomes a value (coins times 5) that is paid
     * from the pouch first. If the player has enough silver, only silver is spent. Otherwise coins
     * of any value are taken, and any overpayment comes back as silver change placed in the pouch.
     */
    public static PaymentPlan planSilverPayment(List<class_1799> inventory, List<class_1799> coinPouch, int allowedMainSlots, int silverCoins) {
        ArrayList<class_1799> workingInventory = inventory.stream().map(class_1799::method_7972).collect(Collectors.toCollection(ArrayList::new));
        ArrayList<class_1799> workingPouch = coinPouch.stream().map(class_1799::method_7972).collect(Collectors.toCollection(ArrayList::new));
        // Prices outside 0..2304 silver coins are refused before the balance check. A price of 0
        // passes and gives a payable plan with nothing taken.
        if (silverCoins < 0 || silverCoins > 2304) {
            return new PaymentPlan(workingInventory, workingPouch, false, "Ce tarif n'est pas disponible.");
        }
        // Counts only silver coins, to decide whether the price can be paid in silver with no
        // change.
        long silver = Stream.concat(workingPouch.stream(), workingInventory.stream())
                .filter(stack -> stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN))
                .mapToLong(class_1799::method_7947)
                .sum();
        // Adds up the total value in long arithmetic, so large stacks cannot overflow the sum.
        long balance = Stream.concat(workingPouch.stream(), workingInventory.stream())
                .mapToLong(stack -> (long) valueOf(stack) * stack.method_7947())
                .sum();
        int remaining = silverCoins * SILVER_VALUE;
        if (balance < remaining) {
            return new PaymentPlan(workingInventory, workingPouch, false, "Votre bourse ne couvre pas cette tenue.");
        }
        // In exact-silver mode every non-silver stack has a unit of 0 and is skipped. In the other
        // mode gold can overshoot, and the overshoot turns into change.
        boolean exactSilver = silver >= silverCoins;
        for (List<class_1799> slots : List.of(workingPouch, workingInventory)) {
            for (class_1799 stack : slots) {
                int unit = exactSilver ? (stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN) ? SILVER_VALUE : 0) : valueOf(stack);
                if (remaining <= 0 || unit <= 0) {
                    continue;
                }
                // Takes the fewest coins from this stack that cover what is still owed, rounding
                // up. For example, with 15 still owed, a gold stack gives (15+19)/20 = 1 coin,
                // leaving remaining at -5, which is one silver coin of change.
                int take = Math.min(stack.method_7947(), (remaining + unit - 1) / unit);
                stack.method_7934(take);
                remaining -= take * unit;
            }
        }
        // A negative remaining is an overpayment. Dividing by SILVER_VALUE is exact because the
        // price and every coin value are multiples of 5.
        int change = Math.max(0, -remaining) / SILVER_VALUE;
        // Change goes first onto existing silver stacks in the pouch, then into empty pouch slots.
        for (int emptyPass = 0; emptyPass < 2 && change > 0; emptyPass++) {
            for (int i = 0; i < workingPouch.size() && change > 0; i++) {
                class_1799 stack = workingPouch.get(i);
                if (emptyPass == 0 && stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN)) {
                    // Fills a stack only up to its maximum count, so a full silver stack takes no
                    // change.
                    int count = Math.min(change, stack.method_7914() - stack.method_7947());
                    stack.method_7933(count);
                    change -= count;
                } else if (emptyPass == 1 && stack.method_7960()) {
                    // Each new stack is capped at the silver item's maximum stack size, so a large
                    // amount of change can fill several empty slots.
                    int count = Math.min(change, ModItems.PIECE_ARGENT_ASTRAKANIEN.method_7882());
                    workingPouch.set(i, new class_1799(ModItems.PIECE_ARGENT_ASTRAKANIEN, count));
                    change -= count;
                }
            }
        }
        // Change that found no room makes the plan unpayable.
        boolean payable = change == 0;
        return new PaymentPlan(workingInventory, workingPouch, payable, payable ? "" : "Libérez une place dans votre bourse pour la monnaie.");
    }

    /**
     * Recounts the coins instead of reading the stored profile value, and saves the fresh total to
     * the profile as part of the read.
     */
    public static long getBalance(class_3222 player) {
        long value = countValue(player);
        RpProfile profile = RpDataManager.get(player);
        profile.setMoney(value);
        RpDataManager.save(player);
        return value;
    }

    /**
     * A zero or negative cost gives false rather than a trivially true answer.
     */
    public static boolean canAffordValue(class_3222 player, long value) {
        return value > 0 && countValue(player) >= value;
    }

    /**
     * Rounds the value up to a whole silver coin and gives only if the pouch can hold all of it.
     * For example, 7 becomes 10, planned as 0 gold and 2 silver. If there is not enough room,
     * nothing is inserted.
     */
    public static boolean give(class_3222 player, int value) {
        int payable = roundedDeliveryValue(value);
        if (payable <= 0) {
            return false;
        }
        InventoryInsertPlan plan = planInventoryInsert(player, payable);
        // The plan's value drops below the request when the pouch lacks room. Checking before any
        // insert means a refusal leaves the pouch unchanged.
        if (plan.value() != payable) {
            return false;
        }
        insertCoinsIntoInventory(player, itemFor(GOLD), plan.goldCoins());
        insertCoinsIntoInventory(player, itemFor(SILVER), plan.silverCoins());
        sync(player);
        return true;
    }

    private static int roundedDeliveryValue(int value) {
        // Rounds up to the next multiple of 5 in long arithmetic, so 21 gives 25. Values that are
        // not positive, or too large for an int, give 0, which give treats as a refusal.
        long payable = ((long) value + SILVER_VALUE - 1L) / SILVER_VALUE * SILVER_VALUE;
        return value <= 0 || payable > Integer.MAX_VALUE ? 0 : (int) payable;
    }

    /**
     * Puts as much of the value as fits into the coin pouch and returns the value actually inserted.
     */
    public static int giveToInventory(class_3222 player, int value) {
        // Unlike give, this rounds the value down to whole silver and accepts a partial fit.
        InventoryInsertPlan plan = planInventoryInsert(player, value);
        if (plan.value() <= 0) {
            return 0;
        }
        int insertedGold = insertCoinsIntoInventory(player, itemFor(GOLD), plan.goldCoins());
        int insertedSilver = insertCoinsIntoInventory(player, itemFor(SILVER), plan.silverCoins());
        sync(player);
        // Computes the value from what the pouch actually accepted, which can be less than the
        // plan.
        return insertedGold * GOLD_VALUE + insertedSilver * SILVER_VALUE;
    }

    /**
     * Rounds the value down to a whole number of silver coins.
     */
    public static int payableValue(int value) {
        // For example, 23 gives 20, and any negative value gives 0.
        return Math.max(0, value / SILVER_VALUE * SILVER_VALUE);
    }

    public static boolean giveCoins(class_3222 player, String coinType, int amount) {
        // Because room is checked first, an insert that comes up short means the pouch changed
        // between the check and the insert. That case is thrown as an exception instead of
        // returning false.
        if (!canReceiveCoins(player, coinType, amount)) {
            return false;
        }
        int inserted = insertCoinsIntoInventory(player, itemFor(coinType), amount);
        if (inserted != amount) {
            throw new IllegalStateException("Coin capacity changed during server transaction");
        }
        sync(player);
        return true;
    }

    public static boolean canReceiveCoins(class_3222 player, String coinType, int amount) {
        if (amount <= 0) {
            return false;
        }
        class_1792 item = itemFor(coinType);
        // Room is the free space on matching partial stacks plus each empty slot at the item's
        // maximum stack size. The main inventory is not counted because coins are inserted only
        // into the pouch.
        long capacity = partialPouchCapacity(player, item)
                + (long) emptyPouchSlots(player) * item.method_7882();
        return capacity >= amount;
    }

    /**
     * Puts as many coins as fit into the coin pouch and returns how many were inserted.
     */
    public static int giveCoinsToInventory(class_3222 player, String coinType, int amount) {
        // Returns 0 for a non-positive amount without calling sync.
        if (amount <= 0) {
            return 0;
        }
        int inserted = insertCoinsIntoInventory(player, itemFor(coinType), amount);
        sync(player);
        return inserted;
    }

    public static boolean takeCoins(class_3222 player, String coinType, int amount) {
        // For gold, the count includes PIECE_RENRENIX, matching the removal loops below.
        if (amount <= 0 || countCoins(player, coinType) < amount) {
            return false;
        }
        // A type string that is not recognised resolves to the gold item, so it takes gold coins.
        class_1792 item = itemFor(coinType);
        int remaining = amount;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439() && remaining > 0; slot++) {
            class_1799 stack = pouch.method_5438(slot);
            // A gold request also consumes PIECE_RENRENIX, which has the same value. The pouch is
            // emptied before the main inventory.
            if (stack.method_31574(item) || (GOLD.equals(normalizeCoinType(coinType)) && stack.method_31574(ModItems.PIECE_RENRENIX))) {
                int removed = Math.min(stack.method_7947(), remaining);
                stack.method_7934(removed);
                remaining -= removed;
            }
        }
        // The main inventory is scanned only for what the pouch could not cover. The count check
        // at the top guarantees that remaining reaches 0 by the end.
        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_31574(item) || (GOLD.equals(normalizeCoinType(coinType)) && stack.method_31574(ModItems.PIECE_RENRENIX))) {
                int removed = Math.min(stack.method_7947(), remaining);
                stack.method_7934(removed);
                remaining -= removed;
            }
        }
        sync(player);
        return true;
    }

    /**
     * The value must be a positive multiple of 5 and covered by the total. If silver alone is
     * enough, it is paid in silver coins. Otherwise coins of any kind are spent, pouch first, and
     * any overpayment is given back as change.
     */
    public static boolean take(class_3222 player, int value) {
        if (value <= 0 || value % SILVER_VALUE != 0 || countValue(player) < value) {
            return false;
        }
        if (value % SILVER_VALUE == 0 && countCoins(player, SILVER) >= value / SILVER_VALUE) {
            return takeCoins(player, SILVER, value / SILVER_VALUE);
        }
        MoneySnapshot before = snapshot(player);
        int remainingValue = value;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439() && remainingValue > 0; slot++) {
            class_1799 stack = pouch.method_5438(slot);
            int coinValue = valueOf(stack);
            if (coinValue <= 0) continue;
            // Takes the ceiling of what is owed divided by the coin value. For example, 10 owed
            // against a gold stack takes 1 coin and leaves -10, which comes back as 2 silver
            // coins.
            int needed = (int) Math.ceil(remainingValue / (double) coinValue);
            int removed = Math.min(stack.method_7947(), needed);
            stack.method_7934(removed);
            remainingValue -= removed * coinValue;
        }
        for (int slot = 0; slot < player.method_31548().method_5439() && remainingValue > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            int coinValue = valueOf(stack);
            if (coinValue <= 0) continue;
            int needed = (int) Math.ceil(remainingValue / (double) coinValue);
            int removed = Math.min(stack.method_7947(), needed);
            stack.method_7934(removed);
            remainingValue -= removed * coinValue;
        }
        // If the change does not fit in the pouch, the snapshot undoes every removal and the
        // payment is refused.
        if (remainingValue < 0 && !give(player, -remainingValue)) {
            restore(player, before);
            return false;
        }
        sync(player);
        return true;
    }

    /**
     * Tries to take the exact number of preferred coins first, then falls back to paying their
     * total value with any coins. For example, 3 gold becomes a take of 60.
     */
    public static boolean takeCoinsOrValue(class_3222 player, String preferredCoinType, int amount) {
        if (amount <= 0) return false;
        if (takeCoins(player, preferredCoinType, amount)) return true;
        long value = (long) amount * valueFor(preferredCoinType);
        // The long product catches values that would overflow an int before the narrowing cast.
        return value <= Integer.MAX_VALUE && take(player, (int) value);
    }

    /**
     * Refuses a transfer to oneself and any amount that is not a positive multiple of 5. The
     * receiver's pouch room is checked before anything is taken, so a receiver without room fails
     * with the sender untouched.
     */
    public static boolean transfer(class_3222 from, class_3222 to, int amount) {
        if (from == to || amount <= 0 || amount % SILVER_VALUE != 0) return false;
        if (planInventoryInsert(to, amount).value() != amount) return false;
        // The snapshot is taken before take, because take may itself put change into the sender's
        // pouch.
        MoneySnapshot before = snapshot(from);
        if (!take(from, amount)) return false;
        if (!give(to, amount)) {
            restore(from, before);
            return false;
        }
        return true;
    }

    /**
     * Per-slot stack copies of the main inventory and the pouch, in slot order, as read back by
     * restore.
     */
    public record MoneySnapshot(List<class_1799> inventory, List<class_1799> pouch) {
    }

    /**
     * Copies every slot of both inventories, including empty ones, so restore can rewrite each
     * slot by index. The lists are wrapped with List.copyOf and cannot be modified.
     */
    public static MoneySnapshot snapshot(class_3222 player) {
        ArrayList<class_1799> inventory = new ArrayList<>();
        ArrayList<class_1799> coins = new ArrayList<>();
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            inventory.add(player.method_31548().method_5438(slot).method_7972());
        }
        for (int slot = 0; slot < pouch(player).method_5439(); slot++) {
            coins.add(pouch(player).method_5438(slot).method_7972());
        }
        return new MoneySnapshot(List.copyOf(inventory), List.copyOf(coins));
    }

    /**
     * Writes copies back slot by slot, so one snapshot can be restored more than once. Slots
     * beyond the snapshot's size are left as they are.
     */
    public static void restore(class_3222 player, MoneySnapshot before) {
        for (int slot = 0; slot < before.inventory().size(); slot++) {
            player.method_31548().method_5447(slot, before.inventory().get(slot).method_7972());
        }
        for (int slot = 0; slot < before.pouch().size(); slot++) {
            pouch(player).method_5447(slot, before.pouch().get(slot).method_7972());
        }
        sync(player);
    }

    /**
     * Marks the pouch as changed, syncs the limited inventory, then stores a fresh recount as the
     * profile's money and saves it.
     */
    public static void sync(class_3222 player) {
        pouch(player).method_5431();
        LimitedInventoryManager.sync(player);
        RpProfile profile = RpDataManager.get(player);
        profile.setMoney(countValue(player));
        RpDataManager.save(player);
    }

    /**
     * Accepts the same spellings that normalizeCoinType maps, ignoring case and surrounding
     * spaces. Null and any other string are invalid.
     */
    public static boolean isValidCoinType(String coinType) {
        String clean = coinType == null ? "" : coinType.trim().toLowerCase();
        return switch (clean) {
            case "or", "gold", "au", "g", "argent", "silver", "ag", "s" -> true;
            default -> false;
        };
    }

    /**
     * Any unknown value, including null, defaults to gold, so invalid input can only be detected
     * with isValidCoinType.
     */
    public static String normalizeCoinType(String coinType) {
        String clean = coinType == null ? "" : coinType.trim().toLowerCase();
        return switch (clean) {
            case "argent", "silver", "ag", "s" -> SILVER;
            case "or", "gold", "au", "g" -> GOLD;
            default -> GOLD;
        };
    }

    public static int valueFor(String coinType) {
        return SILVER.equals(normalizeCoinType(coinType)) ? SILVER_VALUE : GOLD_VALUE;
    }

    public static String displayCoinType(String coinType) {
        return SILVER.equals(normalizeCoinType(coinType)) ? "argent" : "or";
    }

    public static String describeCoins(int amount, String coinType) {
        String type = normalizeCoinType(coinType);
        String material = SILVER.equals(type) ? "argent" : "or";
        // Uses the singular form only for exactly 1; 0 and negative amounts take the plural.
        return amount + (amount == 1 ? " pièce d'" + material + " astrakanienne" : " pièces d'" + material + " astrakaniennes");
    }

    public static String describeValue(long value) {
        return value + (value == 1 ? " valeur astrakanienne" : " valeurs astrakaniennes");
    }

    /**
     * Splits a value into gold, then silver, rounding any leftover below 5 up to one more silver.
     * For example, 47 gives 2 gold with 7 left over, shown as 2 gold and 2 silver.
     */
    public static String describeValueAsCoins(long value) {
        long cleanValue = Math.max(0L, value);
        long gold = cleanValue / GOLD_VALUE;
        long remaining = cleanValue % GOLD_VALUE;
        long silver = remaining / SILVER_VALUE;
        if (cleanValue > 0L && remaining % SILVER_VALUE != 0) {
            silver++;
        }

        if (gold > 0L && silver > 0L) {
            return describeCoins((int) gold, GOLD) + " et " + describeCoins((int) silver, SILVER);
        }
        if (gold > 0L) {
            return describeCoins((int) gold, GOLD);
        }
        // A zero or negative value ends here as "0 pièces d'argent astrakaniennes".
        return describeCoins((int) silver, SILVER);
    }

    /**
     * Sums the pouch and the main inventory. PIECE_RENRENIX counts as gold.
     */
    private static long countValue(class_3222 player) {
        // Kept as a long so that many full stacks cannot overflow. Stacks that are not coins are
        // worth 0 and add nothing.
        long total = 0;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439(); slot++) {
            class_1799 stack = pouch.method_5438(slot);
            int value = valueOf(stack);
            if (value > 0) total += (long) stack.method_7947() * value;
        }
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            int value = valueOf(stack);
            if (value > 0) total += (long) stack.method_7947() * value;
        }
        return total;
    }

    /**
     * Counts coins, not value. For gold it also counts PIECE_RENRENIX, so takeCoins' check matches
     * what its loops remove.
     */
    private static int countCoins(class_3222 player, String coinType) {
        class_1792 item = itemFor(coinType);
        String normalized = normalizeCoinType(coinType);
        int total = 0;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439(); slot++) {
            if (pouch.method_5438(slot).method_31574(item) || (GOLD.equals(normalized) && pouch.method_5438(slot).method_31574(ModItems.PIECE_RENRENIX)))
                total += pouch.method_5438(slot).method_7947();
        }
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_31574(item) || (GOLD.equals(normalized) && stack.method_31574(ModItems.PIECE_RENRENIX))) total += stack.method_7947();
        }
        return total;
    }

    private static class_1792 itemFor(String coinType) {
        return SILVER.equals(normalizeCoinType(coinType)) ? ModItems.PIECE_ARGENT_ASTRAKANIEN : ModItems.PIECE_OR_ASTRAKANIEN;
    }

    private static InventoryInsertPlan planInventoryInsert(class_3222 player, int value) {
        // Rounds the request down to whole silver, so values below 5 plan nothing.
        int requestedValue = Math.max(0, value / SILVER_VALUE * SILVER_VALUE);
        if (requestedValue <= 0) {
            return InventoryInsertPlan.EMPTY;
        }

        class_1792 goldItem = itemFor(GOLD);
        class_1792 silverItem = itemFor(SILVER);
        int emptySlots = emptyPouchSlots(player);
        int goldPartialCapacity = partialPouchCapacity(player, goldItem);
        int silverPartialCapacity = partialPouchCapacity(player, silverItem);

        // Gold is placed first, as many as the value allows: on partial gold stacks, then in empty
        // slots. The rest is placed as silver: on partial silver stacks, then in the empty slots
        // gold did not use. For example, 45 gives 2 gold and 1 silver. If gold lacks room, more of
        // the value moves to silver.
        int goldWanted = requestedValue / GOLD_VALUE;
        int goldInPartialStacks = Math.min(goldWanted, goldPartialCapacity);
        int remainingGoldWanted = goldWanted - goldInPartialStacks;
        int goldInEmptySlots = Math.min(remainingGoldWanted, emptySlots * goldItem.method_7882());
        // Gold placed in empty slots uses whole slots, rounded up, and silver cannot share those
        // slots.
        int emptySlotsUsedByGold = slotsNeeded(goldInEmptySlots, goldItem.method_7882());
        int goldCoins = goldInPartialStacks + goldInEmptySlots;
        int remainingValue = requestedValue - (goldCoins * GOLD_VALUE);

        int silverWanted = remainingValue / SILVER_VALUE;
        int silverInPartialStacks = Math.min(silverWanted, silverPartialCapacity);
        int remainingSilverWanted = silverWanted - silverInPartialStacks;
        int emptySlotsLeft = Math.max(0, emptySlots - emptySlotsUsedByGold);
        int silverInEmptySlots = Math.min(remainingSilverWanted, emptySlotsLeft * silverItem.method_7882());
        // The planned value can fall short of the request when room runs out, which is why callers
        // compare value() with what they asked for.
        return new InventoryInsertPlan(goldCoins, silverInPartialStacks + silverInEmptySlots);
    }

    private static int partialPouchCapacity(class_3222 player, class_1792 item) {
        int capacity = 0;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439(); slot++) {
            class_1799 stack = pouch.method_5438(slot);
            // Only stacks that compare equal to a plain one-coin stack of this item, and are below
            // their maximum count, offer room.
            if (class_1799.method_31577(stack, new class_1799(item)) && stack.method_7947() < stack.method_7914()) {
                capacity += stack.method_7914() - stack.method_7947();
            }
        }
        return capacity;
    }

    private static int emptyPouchSlots(class_3222 player) {
        int slots = 0;
        CoinPouchInventory pouch = pouch(player);
        for (int slot = 0; slot < pouch.method_5439(); slot++) {
            if (pouch.method_5438(slot).method_7960()) slots++;
        }
        return slots;
    }

    private static int slotsNeeded(int itemCount, int maxStackSize) {
        if (itemCount <= 0 || maxStackSize <= 0) {
            return 0;
        }
        // Rounds the division up; for example, 70 coins with a maximum stack size of 64 need 2
        // slots.
        return (itemCount + maxStackSize - 1) / maxStackSize;
    }

    private static int insertCoinsIntoInventory(class_3222 player, class_1792 item, int amount) {
        if (amount <= 0) {
            return 0;
        }
        class_1799 incoming = new class_1799(item, amount);
        // Coins go into the coin pouch; the returned stack holds what did not fit.
        return amount - pouch(player).method_5491(incoming).method_7947();
    }

    /**
     * The cast requires the player object to implement CoinPouchHolder; otherwise it throws
     * ClassCastException.
     */
    private static CoinPouchInventory pouch(class_3222 player) {
        return ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
    }

    private static int valueOf(class_1799 stack) {
        // PIECE_RENRENIX is worth the same as a gold coin. Non-coin stacks are worth 0.
        if (stack.method_31574(ModItems.PIECE_OR_ASTRAKANIEN) || stack.method_31574(ModItems.PIECE_RENRENIX)) return GOLD_VALUE;
        if (stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN)) return SILVER_VALUE;
        return 0;
    }

    /**
     * Coin counts to insert; value() converts them back into value units for comparison with the
     * request.
     */
    private record InventoryInsertPlan(int goldCoins, int silverCoins) {
        /**
         * Returned for requests below one silver coin.
         */
        private static final InventoryInsertPlan EMPTY = new InventoryInsertPlan(0, 0);

        private int value() {
            return goldCoins * GOLD_VALUE + silverCoins * SILVER_VALUE;
        }
    }
}
