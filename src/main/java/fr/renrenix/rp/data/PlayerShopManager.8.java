package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.utils.SafeJsonStorage;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class PlayerShopManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

        static class ShopData {
            List<ShopOffer> offers = new ArrayList<>();
            List<PurchaseRequest> buyRequests = new ArrayList<>();
            List<MarketTransaction> marketTransactions = new ArrayList<>();
            List<TavernStockOffer> tavernStock = new ArrayList<>();
            List<TavernStockTransaction> tavernTransactions = new ArrayList<>();
            List<AdministrativeResetTransaction> resetTransactions = new ArrayList<>();
            private transient boolean normalizationChanged;
            private transient boolean oversizedWarningIssued;

            /**
             * The next id is the highest id plus one; an empty list gives 1.
             */
            private int nextId() {
                return offers.stream().mapToInt(offer -> offer.id).max().orElse(0) + 1;
            }

            private int nextTavernStockId() {
                return tavernStock.stream().mapToInt(offer -> offer.id).max().orElse(0) + 1;
            }

            boolean canCreate(String sellerUuid, int sellerCode) {
                // At most 4096 active offers overall and 64 per seller. A seller matches by UUID,
                // or by code when the code is positive, so a code of 0 never matches another
                // seller's offers.
                long activeOffers = offers.stream().filter(ShopOffer::occupiesActiveSlot).count();
                if (activeOffers >= 4096L) {
                    return false;
                }

                long sellerOffers = offers.stream()
                    .filter(ShopOffer::occupiesActiveSlot)
                    .filter(offer -> sellerUuid.equals(offer.sellerUuid)
                        || sellerCode > 0 && sellerCode == offer.sellerCode)
                    .count();
                return sellerOffers < 64L;
            }

            boolean canCreateBuyRequest(String requesterUuid, int requesterCode) {
            long activeRequests = buyRequests.stream().filter(PurchaseRequest::occupiesActiveSlot).count();
            if (activeRequests >= 4096L) {
                return false;
            }

            long requesterRequests = buyRequests.stream()
                .filter(PurchaseRequest::occupiesActiveSlot)
                .filter(request -> requesterUuid.equals(request.requesterUuid)
                    || requesterCode > 0 && requesterCode == request.requesterCode)
                .count();
            return requesterRequests < 64L;
            }

            boolean canCreateTavernStock(String sellerUuid) {
                long activeOffers = tavernStock.stream().filter(TavernStockOffer::isActive).count();
                if (activeOffers >= 4096L) {
                    return false;
                }

                long sellerOffers = tavernStock.stream()
                        .filter(TavernStockOffer::isActive)
                        .filter(offer -> sellerUuid.equals(offer.sellerUuid))
                        .count();
                return sellerOffers < 64L;
            }

            boolean canCreateTavernTransaction() {
                long activeTransactions = tavernTransactions.stream()
                        .filter(Objects::nonNull)
                        .filter(transaction -> !transaction.terminal())
                        .count();
                // Closed is the list size minus the non-null active count, so null entries count
                // as closed. Up to 4096 closed entries are allowed, which matches what pruning
                // keeps.
                long closedTransactions = tavernTransactions.size() - activeTransactions;
                return activeTransactions < 4096L
                        && closedTransactions <= 4096L;
            }

            boolean canCreateMarketTransaction() {
                long activeTransactions = marketTransactions.stream()
                        .filter(Objects::nonNull)
                        .filter(transaction -> !transaction.terminal())
                        .count();
                long closedTransactions = marketTransactions.size() - activeTransactions;
                return activeTransactions < 4096L
                        && closedTransactions <= 4096L;
            }

            void normalize() {
            boolean changed = false;
            if (offers == null) { offers = new ArrayList<>(); changed = true; }
            // Nulls are removed before the per-entry normalize loop, which calls into each entry.
            if (offers.removeIf(Objects::isNull)) changed = true;
                for (ShopOffer offer : offers) changed |= offer.normalize();
                if (pruneInactiveOffers(offers)) changed = true;
            if (buyRequests == null) { buyRequests = new ArrayList<>(); changed = true; }
            if (buyRequests.removeIf(Objects::isNull)) changed = true;
            for (PurchaseRequest request : buyRequests) changed |= request.normalize();
            if (pruneTerminalRequests(buyRequests)) changed = true;
                if (marketTransactions == null) { marketTransactions = new ArrayList<>(); changed = true; }
                if (marketTransactions.removeIf(Objects::isNull)) changed = true;
                for (MarketTransaction transaction : marketTransactions) changed |= transaction.normalize();
                if (pruneTerminalTransactions(marketTransactions)) changed = true;
            if (tavernStock == null) { tavernStock = new ArrayList<>(); changed = true; }
            // This must stay ahead of the tavern stock pruning below, which reads this list to
            // find reserved offers.
            if (tavernTransactions == null) { tavernTransactions = new ArrayList<>(); changed = true; }
            if (tavernStock.removeIf(Objects::isNull)) changed = true;
            for (TavernStockOffer offer : tavernStock) changed |= offer.normalize();
            if (pruneInactiveTavernStock(tavernStock, tavernTransactions)) changed = true;
            if (tavernTransactions.removeIf(Objects::isNull)) changed = true;
            for (TavernStockTransaction transaction : tavernTransactions) changed |= transaction.normalize();
            if (pruneTerminalTavernTransactions(tavernTransactions)) changed = true;
            // A missing journal stays null rather than being replaced.
            // hasValidAdministrativeResetJournal then reports false for it, and reset entries are
            // never pruned.
            if (resetTransactions != null) {
                for (AdministrativeResetTransaction reset : resetTransactions) {
                    if (reset != null) changed |= reset.normalize();
                }
            }
            // The flag accumulates across calls until consumeNormalizationChanges reads and clears
            // it.
            normalizationChanged |= changed;

            long oversizedActiveOffers = offers.stream()
                .filter(offer -> offer.active && offer.oversizedLegacyItemNbt)
                .count();
            // The warning is logged once and re-armed only after no active oversized offers
            // remain.
            if (oversizedActiveOffers > 0L && !oversizedWarningIssued) {
                RenrenixRpMod.LOGGER.warn(
                    "{} offre(s) active(s) conservent un ancien itemNbt supérieur à {} caractères; elles restent intactes jusqu'à leur vente ou annulation.",
                    oversizedActiveOffers,
                    32768);
                oversizedWarningIssued = true;
            } else if (oversizedActiveOffers == 0L) {
                oversizedWarningIssued = false;
            }
        }

        boolean consumeNormalizationChanges() {
            boolean changed = normalizationChanged;
            normalizationChanged = false;
            return changed;
        }

            /**
             * Null or a list holding any null or invalid entry fails. An empty list passes.
             */
            boolean hasValidAdministrativeResetJournal() {
                    if (resetTransactions == null) {
                        return false;
                    }
                for (AdministrativeResetTransaction transaction : resetTransactions) {
                    if (transaction == null || !transaction.valid()) {
                        return false;
                    }
                }

                return true;
            }
        }

            /**
             * Clears every stack tagged with this tavern transaction id, then syncs. An invalid id
             * or a null player returns before any sync.
             */
            private static void removeTavernClaimItems(class_3222 player, String transactionId) {
                if (player == null || !validUuid(transactionId)) {
                    return;
                }

                for (int index = 0; index < player.method_31548().method_5439(); index++) {
                    class_1799 stack = player.method_31548().method_5438(index);
                    if (stack == null
                            || stack.method_7960()
                            || !stack.method_7985()
                            || !transactionId.equals(
                                    stack.method_7969().method_10558("RenrenixTavernStockTransaction"))) {
                        continue;
                    }

                    player.method_31548().method_5447(index, class_1799.field_8037);
                }

                LimitedInventoryManager.sync(player);
            }

            /**
             * Item claim tags are stripped for any transaction id outside the player's open claim,
             * buy and cancel transactions. Debit tags stay for every open transaction of the
             * player, whatever its type.
             */
            private static void cleanupCompletedClaimReceipts(class_3222 player, ShopData data) {
                Set<String> activeIds = new HashSet<>();
                Set<String> activeDebitTags = new HashSet<>();
                for (MarketTransaction reservation : data.marketTransactions) {
                    if (reservation == null || !player.method_5845().equals(reservation.actorUuid)
                            || reservation.terminal()) {
                        continue;
                    }

                    if (reservation.type() == MarketTransactionState.Type.CLAIM_REQUEST
                            || reservation.type() == MarketTransactionState.Type.BUY_OFFER
                            || reservation.type() == MarketTransactionState.Type.CANCEL_OFFER) {
                        activeIds.add(reservation.id);
                    }
                    activeDebitTags.add(debitTag(reservation.id));
                }

                for (int index = 0; index < player.method_31548().method_5439(); index++) {
                    class_1799 stack = player.method_31548().method_5438(index);
                    if (stack == null || !stack.method_7985()) {
                        continue;
                    }

                    String transactionId = stack.method_7969().method_10558("RenrenixMarketTransaction");
                    if (validUuid(transactionId) && !activeIds.contains(transactionId)) {
                        stripClaimTag(stack);
                    }
                }

                // Tags are copied first because entries are removed while looping.
                for (String tag : new ArrayList<>(player.method_5752())) {
                    if (tag.startsWith("renrenix_market_debit_") && !activeDebitTags.contains(tag)) {
                        player.method_5738(tag);
                        continue;
                    }

                    // The remainder after the claim marker prefix must be a canonical UUID.
                    // Markers with any other suffix are left alone.
                    if (!tag.startsWith(DurablePlayerDataProof.claimMarkerPrefix("m"))) {
                        continue;
                    }

                    String transactionId = tag.substring(DurablePlayerDataProof.claimMarkerPrefix("m").length());
                    if (validUuid(transactionId) && !activeIds.contains(transactionId)) {
                        player.method_5738(tag);
                    }
                }
            }

            /**
             * A limited inventory allows 27 slots, never more than the standard inventory size.
             */
            private static int allowedSlotLimit(class_3222 player) {
                int standardInventorySize = player.method_31548().field_7547.size();
                int limitedInventorySize = LimitedInventoryManager.usesLimitedInventory(player) ? 27 : standardInventorySize;
                return Math.min(limitedInventorySize, standardInventorySize);
            }

    private static String debitTag(String transactionId) {
        return "renrenix_market_debit_" + transactionId;
    }

    // Accepts only the canonical textual form of a UUID.
    private static boolean validUuid(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        try {
            // Parsing accepts loose forms that print differently. For example, "1-1-1-1-1" parses
            // but prints back padded to full width, so the round trip rejects it.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Null becomes empty, and longer text is cut to maxLength.
     */
    private static String safeString(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * Status is trimmed and lower-cased; anything unknown becomes "hold".
     */
    private static String normalizeRequestStatus(String status) {
        String clean = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "preparing", "active", "fulfilling", "fulfilled", "claiming", "claimed", "refunding",
                    "cancelled", "hold" -> clean;
            default -> "hold";
        };
    }

    /**
     * A known state is kept. Otherwise it is derived from the flags in this order: active, then a
     * cancelledAt timestamp, then a soldAt timestamp, else "hold". With active false and both
     * timestamps set, the result is "cancelled".
     */
    private static String normalizeOfferState(String state, boolean active, String soldAt, String cancelledAt) {
        String clean = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "preparing", "active", "buying", "sold", "cancelling", "cancelled", "hold" -> clean;
            default -> active ? "active"
                    : cancelledAt != null && !cancelledAt.isBlank() ? "cancelled"
                    : soldAt != null && !soldAt.isBlank() ? "sold" : "hold";
        };
    }

    private enum ClaimPresence {
        NONE,
        PENDING,
        PARTIAL
    }

    // Copies of the player's inventory and coin pouch contents.
    private record PlayerSnapshot(List<class_1799> inventory, List<class_1799> pouch) {
        static PlayerSnapshot capture(class_3222 player) {
            List<class_1799> inventory = new ArrayList<>();
            for (int index = 0; index < player.method_31548().method_5439(); index++) {
                inventory.add(player.method_31548().method_5438(index).method_7972());
            }

            CoinPouchInventory coinPouch = ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
            List<class_1799> pouchItems = new ArrayList<>();
            for (int index = 0; index < coinPouch.method_5439(); index++) {
                pouchItems.add(coinPouch.method_5438(index).method_7972());
            }

            return new PlayerSnapshot(inventory, pouchItems);
        }

        /**
         * Only as many slots as both the snapshot and the current inventory hold are written back.
         * Extra slots keep their current contents.
         */
        void restore(class_3222 player) {
            int inventorySlots = Math.min(inventory.size(), player.method_31548().method_5439());
            for (int index = 0; index < inventorySlots; index++) {
                player.method_31548().method_5447(index, inventory.get(index).method_7972());
            }

            CoinPouchInventory coinPouch = ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
            int pouchSlots = Math.min(pouch.size(), coinPouch.method_5439());
            for (int index = 0; index < pouchSlots; index++) {
                coinPouch.method_5447(index, pouch.get(index).method_7972());
            }

            MoneyManager.sync(player);
        }
    }

    static final class AdministrativeResetTransaction {
        static final String PREPARED = "prepared";
        static final String SETTLED = "settled";

        String id = "";
        String playerUuid = "";
        int playerCode = 0;
        String phase = PREPARED;
        long cancelledEscrowValue = 0L;
        boolean escrowSettled = false;
        String createdAt = "";

        /**
         * Returns null for a missing player or a negative escrow. A negative code is clamped to 0.
         * With no escrow there is nothing to settle, so it starts settled.
         */
        static AdministrativeResetTransaction create(UUID playerUuid, int playerCode, long cancelledEscrowValue) {
            if (playerUuid == null || cancelledEscrowValue < 0L) {
                return null;
            }

            AdministrativeResetTransaction transaction = new AdministrativeResetTransaction();
            transaction.id = UUID.randomUUID().toString();
            transaction.playerUuid = playerUuid.toString();
            transaction.playerCode = Math.max(0, playerCode);
            transaction.cancelledEscrowValue = cancelledEscrowValue;
            transaction.escrowSettled = cancelledEscrowValue == 0L;
            transaction.createdAt = Instant.now().toString();
            return transaction.valid() ? transaction : null;
        }

        /**
         * Only a phase change is reported. Other repairs, such as null fields or a clamped code,
         * are not reported. An unknown phase becomes "invalid", which valid() rejects.
         */
        boolean normalize() {
            String previousPhase = phase;
            id = id == null ? "" : id;
            playerUuid = playerUuid == null ? "" : playerUuid;
            playerCode = Math.max(0, playerCode);
            switch (phase == null ? "" : phase) {
                case PREPARED, SETTLED -> {
                }
                default -> phase = "invalid";
            }
            if (cancelledEscrowValue == 0L) {
                escrowSettled = true;
            }
            createdAt = safeString(createdAt, 64);
            return !Objects.equals(previousPhase, phase);
        }

        /**
         * A settled phase also requires the escrow to be settled.
         */
        boolean valid() {
            return validUuid(id)
                    && validUuid(playerUuid)
                    && playerCode >= 0
                    && cancelledEscrowValue >= 0L
                    && (PREPARED.equals(phase) || SETTLED.equals(phase))
                    && (!SETTLED.equals(phase) || escrowSettled);
        }
    }

    /**
     * The returned offer is normalized in place. Returns null when no offer has this id.
     */
    private static ShopOffer find(ShopData data, int id) {
        for (ShopOffer offer : data.offers) {
            if (offer.id != id) {
                continue;
            }

            offer.normalize();
            return offer;
        }

        return null;
    }

    private static ShopData load(MinecraftServer server) {
        ShopData data = SafeJsonStorage.load(
            getFile(server),
            GSON,
            ShopData.class,
            ShopData::new,
            ShopData::normalize,
            "player-shops.json");
        // Repairs made while loading are written back at once, so the file matches what is in
        // memory.
        if (data.consumeNormalizationChanges()) {
            save(server, data);
        }
        return data;
    }

    private static boolean save(MinecraftServer server, ShopData data) {
        // Saving normalizes first. The change flag is then discarded because this write persists
        // those repairs.
        data.normalize();
        data.consumeNormalizationChanges();
        Path file = getFile(server);
        boolean saved = SafeJsonStorage.save(file, GSON, data, "player-shops.json");
        // On a failed write the file is invalidated in the storage layer, and the caller gets
        // false.
        if (!saved) {
            SafeJsonStorage.invalidate(file);
        }
        return saved;
    }

    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("player-shops.json");
    }

    /**
     * Whitespace runs collapse to one space. A blank result takes the fallback, which is truncated
     * like any other value. With a max length of 5, "  a   b  " gives "a b".
     */
    private static String clean(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (clean.isBlank()) {
            clean = fallback;
        }

        if (clean.length() <= maxLength) {
            return clean;
        }

        return clean.substring(0, maxLength);
    }

    /**
     * Null fails. The 32768 limit matches the one named in the oversized warning.
     */
    static boolean isItemNbtWithinLimit(String itemNbt) {
        return itemNbt != null && itemNbt.length() <= 32768;
    }

    /**
     * Keeps the 2048 terminal offers with the highest ids and drops the rest; active offers are
     * never pruned. With 2050 terminal offers, the two lowest ids go. Because the highest terminal
     * ids are kept, pruning never lowers the maximum id that nextId builds on.
     */
    static boolean pruneInactiveOffers(List<ShopOffer> offers) {
        List<ShopOffer> terminalOffers = offers.stream()
                .filter(Objects::nonNull)
                .filter(offer -> !offer.active && offer.isTerminal())
                .sorted(Comparator
                        .comparingInt((ShopOffer offer) -> offer.id).reversed()
                        .thenComparing(offer -> offer.createdAt, Comparator.reverseOrder()))
                .toList();
        if (terminalOffers.size() <= 2048) {
            return false;
        }

        // Removal goes by reference, so only the exact entries past the cutoff are dropped,
        // whatever equals says about two entries with the same content.
        Set<ShopOffer> offersToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        offersToRemove.addAll(terminalOffers.subList(2048, terminalOffers.size()));
        return offers.removeIf(offersToRemove::contains);
    }

    /**
     * createdAt is compared as text, newest first, and the 2048 most recent terminal requests are
     * kept.
     */
    static boolean pruneTerminalRequests(List<PurchaseRequest> requests) {
        List<PurchaseRequest> terminalRequests = requests.stream()
                .filter(Objects::nonNull)
                .filter(PurchaseRequest::terminal)
                .sorted(Comparator.comparing((PurchaseRequest request) -> request.createdAt).reversed())
                .toList();
        if (terminalRequests.size() <= 2048) {
            return false;
        }

        Set<PurchaseRequest> requestsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        requestsToRemove.addAll(terminalRequests.subList(
                2048,
                terminalRequests.size()));
        return requests.removeIf(requestsToRemove::contains);
    }

    /**
     * Terminal market transactions are capped at 4096, newest createdAt first.
     */
    static boolean pruneTerminalTransactions(List<MarketTransaction> transactions) {
        List<MarketTransaction> terminalTransactions = transactions.stream()
                .filter(Objects::nonNull)
                .filter(MarketTransaction::terminal)
                .sorted(Comparator.comparing((MarketTransaction transaction) -> transaction.createdAt).reversed())
                .toList();
        if (terminalTransactions.size() <= 4096) {
            return false;
        }

        Set<MarketTransaction> transactionsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        transactionsToRemove.addAll(terminalTransactions.subList(4096, terminalTransactions.size()));
        return transactions.removeIf(transactionsToRemove::contains);
    }

    /**
     * Offers still referenced by a non-terminal tavern transaction are kept whatever their age.
     * Only unreferenced inactive offers count toward the 2048 limit, newest updatedAt first.
     */
    static boolean pruneInactiveTavernStock(
            List<TavernStockOffer> offers,
            List<TavernStockTransaction> transactions) {
        Set<Integer> reservedOfferIds = new HashSet<>();
        transactions.stream()
                .filter(Objects::nonNull)
                .filter(transaction -> !transaction.terminal())
                .forEach(transaction -> reservedOfferIds.add(transaction.offerId));
        List<TavernStockOffer> inactiveOffers = offers.stream()
                .filter(Objects::nonNull)
                .filter(offer -> !offer.isActive())
                .filter(offer -> !reservedOfferIds.contains(offer.id))
                .sorted(Comparator.comparing((TavernStockOffer offer) -> offer.updatedAt).reversed())
                .toList();
        if (inactiveOffers.size() <= 2048) {
            return false;
        }

        Set<TavernStockOffer> offersToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        offersToRemove.addAll(inactiveOffers.subList(2048, inactiveOffers.size()));
        return offers.removeIf(offersToRemove::contains);
    }

    static boolean pruneTerminalTavernTransactions(List<TavernStockTransaction> transactions) {
        List<TavernStockTransaction> closedTransactions = transactions.stream()
                .filter(Objects::nonNull)
                .filter(TavernStockTransaction::terminal)
                .sorted(Comparator.comparing((TavernStockTransaction transaction) -> transaction.createdAt).reversed())
                .toList();
        if (closedTransactions.size() <= 4096) {
            return false;
        }

        Set<TavernStockTransaction> transactionsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        transactionsToRemove.addAll(closedTransactions.subList(
                4096,
                closedTransactions.size()));
        return transactions.removeIf(transactionsToRemove::contains);
    }
}
