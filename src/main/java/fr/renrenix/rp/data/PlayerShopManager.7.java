package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.tavern.TavernStockClaim;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerShopManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Applies the fixed tax. On a first refusal it narrows stored tax receipts to ids still
     * replayable from the shop file and its backup, then retries exactly once.
     */
    private static boolean applyMarketTaxOnceWithCompaction(net.minecraft.server.MinecraftServer server, String transactionId,
            int fixedTaxValue, String actor, String details) {
        if (EconomyManager.applyFixedMarketTaxOnce(server, transactionId, fixedTaxValue, actor, details)) {
            return true;
        }
        // Passing null as the beneficiary means only market tax ids are gathered; the bank id set
        // stays empty.
        ReplayableReceiptIds replayWindow = replayableReceiptIds(server, load(server), null);
        // If the backup cannot be judged, no receipts are pruned and the tax is reported as not
        // applied. Pruning without knowing the backup's live transactions could drop a receipt
        // that a replay still needs.
        if (!replayWindow.readable()) {
            return false;
        }
        Set<String> replayable = replayWindow.marketTaxTransactionIds();
        // The current id is kept too, so a receipt it may already hold survives the retain and the
        // second apply still happens at most once.
        if (validUuid(transactionId)) {
            replayable.add(transactionId);
        }
        return EconomyManager.retainMarketTaxReceipts(server, replayable)
                && EconomyManager.applyFixedMarketTaxOnce(server, transactionId, fixedTaxValue, actor, details);
    }

    private static boolean compactReplayReceipts(MinecraftServer server, UUID beneficiary, ShopData data) {
        if (server == null || beneficiary == null || data == null) {
            return false;
        }
        ReplayableReceiptIds replayWindow = replayableReceiptIds(server, data, beneficiary);
        if (!replayWindow.readable()) {
            return false;
        }
        java.util.Set<String> bankReceipts = replayWindow.bankTransactionIds();
        return RpDataManager.updateProfile(server, beneficiary, profile -> profile.retainBankReceipts(bankReceipts))
                && EconomyManager.retainMarketTaxReceipts(server, replayWindow.marketTaxTransactionIds());
    }

    /**
     * Builds the union of live transaction ids from the primary data and the ".bak" sibling. A
     * missing backup, an empty one (null from Gson) or one that is not valid JSON adds nothing and
     * stays readable. An I/O error, a non-regular path or a failing normalize makes the whole
     * result unreadable.
     */
    private static ReplayableReceiptIds replayableReceiptIds(MinecraftServer server, ShopData primary, UUID beneficiary) {
        if (server == null || primary == null) {
            return ReplayableReceiptIds.unreadable();
        }
        Set<String> bankTransactionIds = beneficiary == null ? new HashSet<>()
                : liveReplayableTransactionIds(primary, beneficiary);
        Set<String> marketTaxTransactionIds = liveReplayableMarketTaxTransactionIds(primary);
        Path file = getFile(server);
        Path backup = file.resolveSibling(file.getFileName() + ".bak");
        // The backup's existence is checked twice on purpose: when notExists and exists are both
        // false, the file system could not tell, so the result is unreadable rather than "no
        // backup".
        if (Files.notExists(backup)) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        }
        if (!Files.exists(backup)) {
            return ReplayableReceiptIds.unreadable();
        }
        if (!Files.isRegularFile(backup)) {
            return ReplayableReceiptIds.unreadable();
        }
        ShopData backupData;
        try {
            backupData = GSON.fromJson(Files.readString(backup), ShopData.class);
        } catch (JsonParseException exception) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Compaction des reçus suspendue : backup boutique ambigu {}.", backup, exception);
            return ReplayableReceiptIds.unreadable();
        }
        if (backupData == null) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        }
        try {
            backupData.normalize();
            if (beneficiary != null) {
                bankTransactionIds.addAll(liveReplayableTransactionIds(backupData, beneficiary));
            }
            marketTaxTransactionIds.addAll(liveReplayableMarketTaxTransactionIds(backupData));
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Compaction des reçus suspendue : backup boutique illisible {}.", backup, exception);
            return ReplayableReceiptIds.unreadable();
        }
    }

    /**
     * Counts only non-terminal transactions with a valid UUID id. A market transaction is relevant
     * when the beneficiary is its actor, the seller of its offer (looked up only for ids above 0)
     * or either party of its request. A tavern transaction is relevant when the beneficiary is its
     * actor or its seller.
     */
    static Set<String> liveReplayableTransactionIds(ShopData data, UUID beneficiary) {
        Set<String> result = new HashSet<>();
        if (data == null || beneficiary == null) {
            return result;
        }
        String uuid = beneficiary.toString();
        for (MarketTransaction transaction : data.marketTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            boolean relevant = uuid.equals(transaction.actorUuid);
            ShopOffer offer = transaction.offerId > 0 ? find(data, transaction.offerId) : null;
            relevant |= offer != null && uuid.equals(offer.sellerUuid);
            PurchaseRequest request = validUuid(transaction.requestId) ? findRequest(data, transaction.requestId) : null;
            relevant |= request != null && (uuid.equals(request.requesterUuid) || uuid.equals(request.providerUuid));
            if (relevant) {
                result.add(transaction.id);
            }
        }
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            if (uuid.equals(transaction.actorUuid) || uuid.equals(transaction.sellerUuid)) {
                result.add(transaction.id);
            }
        }
        return result;
    }

    /**
     * Only BUY_OFFER transactions hold market tax receipts worth keeping.
     */
    static Set<String> liveReplayableMarketTaxTransactionIds(ShopData data) {
        Set<String> result = new HashSet<>();
        if (data == null) {
            return result;
        }
        for (MarketTransaction transaction : data.marketTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            if (transaction.type() == MarketTransactionState.Type.BUY_OFFER) {
                result.add(transaction.id);
            }
        }
        return result;
    }

    /**
     * readable copies both sets so callers can add to them. unreadable holds immutable empty sets,
     * so readable must be checked before any change.
     */
    private record ReplayableReceiptIds(boolean readable, Set<String> bankTransactionIds,
            Set<String> marketTaxTransactionIds) {
        private static ReplayableReceiptIds readable(Set<String> bankTransactionIds,
                Set<String> marketTaxTransactionIds) {
            return new ReplayableReceiptIds(true, new HashSet<>(bankTransactionIds),
                    new HashSet<>(marketTaxTransactionIds));
        }

        private static ReplayableReceiptIds unreadable() {
            return new ReplayableReceiptIds(false, Set.of(), Set.of());
        }
    }

    /**
     * The sync runs before the write so that the saved file, which later checks read back, matches
     * the synced inventory.
     */
    private static void savePlayerData(class_3222 player) {
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
    }

    /**
     * Three-valued: false for bad arguments or a tag that is not found, null when the player file
     * is missing or cannot be parsed, true when the tag is present. The list read uses NBT type 8,
     * the string type.
     */
    private static Boolean durableDebitMarker(net.minecraft.server.MinecraftServer server, UUID playerId, String marker) {
        if (server == null || playerId == null || marker == null || marker.isBlank()) {
            return false;
        }
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 tags = playerNbt.method_10554("Tags", 8);
            for (int index = 0; index < tags.size(); index++) {
                if (marker.equals(tags.method_10608(index))) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Any stack tagged with this transaction whose payload differs fails the whole check. The
     * tagged counts must sum to the expected count exactly; for example, two stacks of 8 match an
     * expected 16, but one stack of 8 does not.
     */
    private static Boolean durableClaimReceipt(net.minecraft.server.MinecraftServer server, UUID playerId, String transactionId,
            class_1799 expected, boolean tavernClaim) {
        if (server == null || playerId == null || !validUuid(transactionId) || expected == null || expected.method_7960()) {
            return false;
        }
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 inventory = playerNbt.method_10554("Inventory", 10);
            int found = 0;
            for (int index = 0; index < inventory.size(); index++) {
                class_1799 candidate = class_1799.method_7915(inventory.method_10602(index));
                if (candidate.method_7960() || !candidate.method_7985()) {
                    continue;
                }
                String key = tavernClaim ? "RenrenixTavernStockTransaction" : "RenrenixMarketTransaction";
                if (!transactionId.equals(candidate.method_7969().method_10558(key))) {
                    continue;
                }
                if (tavernClaim ? !sameTavernPayload(candidate, expected) : !samePayload(candidate, expected)) {
                    return false;
                }
                found += candidate.method_7947();
            }
            return found == expected.method_7947();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private static boolean hasInMemoryClaimMarker(class_3222 player, String scope, String transactionId) {
        String marker = DurablePlayerDataProof.claimMarker(scope, transactionId);
        return player != null && !marker.isBlank() && player.method_5752().contains(marker);
    }

    /**
     * Even when the marker is already in memory, the player is saved again and the file re-read.
     * Only a marker actually seen on disk counts as durable.
     */
    private static boolean ensureDurableTavernClaimMarker(class_3222 player, String transactionId) {
        if (hasInMemoryClaimMarker(player, "ts", transactionId)) {
            savePlayerData(player);
            return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("ts", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        if (!DurablePlayerDataProof.addClaimMarker(player, "ts", transactionId)) {
            return false;
        }
        savePlayerData(player);
        return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
    }

    private static boolean ensureDurableMarketClaimMarker(class_3222 player, String transactionId) {
        if (hasInMemoryClaimMarker(player, "m", transactionId)) {
            savePlayerData(player);
            return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("m", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        if (!DurablePlayerDataProof.addClaimMarker(player, "m", transactionId)) {
            return false;
        }
        savePlayerData(player);
        return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("m", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
    }

    /**
     * Rollback counts as proven only when the disk shows no tagged payload and no claim marker.
     * Unreadable or partial evidence never proves it.
     */
    private static boolean durableMarketRollbackProven(class_3222 player, String transactionId, class_1799 taggedPayload) {
        DurableTransactionPolicy.ClaimEvidence payload = DurablePlayerDataProof.claim(player.method_5682(), player.method_5667(),
                "RenrenixMarketTransaction", transactionId, List.of(taggedPayload));
        DurableTransactionPolicy.MarkerEvidence marker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("m", transactionId));
        return payload == DurableTransactionPolicy.ClaimEvidence.NONE
                && marker == DurableTransactionPolicy.MarkerEvidence.ABSENT;
    }

    /**
     * The debit marker must be definitely absent. A null result, meaning the file is missing or
     * unreadable, does not count as proof.
     */
    private static boolean durableBuyRollbackProven(class_3222 player, String transactionId, class_1799 taggedPayload) {
        return durableMarketRollbackProven(player, transactionId, taggedPayload)
                && Boolean.FALSE.equals(durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transactionId)));
    }

    private static boolean durableTavernRollbackProven(class_3222 player, String transactionId, int offerId,
            class_1799 taggedPayload) {
        if (player == null || taggedPayload == null || taggedPayload.method_7960()) {
            return false;
        }
        Boolean payloadAbsent = durableTavernClaimEvidence(player.method_5682(), player.method_5667(),
                transactionId, offerId, taggedPayload, TavernClaimExpectation.ABSENT);
        DurableTransactionPolicy.MarkerEvidence marker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        return Boolean.TRUE.equals(payloadAbsent)
                && marker == DurableTransactionPolicy.MarkerEvidence.ABSENT;
    }

    /**
     * Reads the saved player file. Returns null when it is missing or unreadable, and false on bad
     * arguments. For ABSENT, any stack tagged with this transaction gives false. Otherwise every
     * tagged stack must carry the same offer id, the expected state string and the same payload,
     * and the counts must add up exactly.
     */
    private static Boolean durableTavernClaimEvidence(net.minecraft.server.MinecraftServer server, UUID playerId,
            String transactionId, int offerId, class_1799 expected, TavernClaimExpectation expectation) {
        if (server == null || playerId == null || !validUuid(transactionId) || offerId <= 0
                || expected == null || expected.method_7960() || expectation == null) {
            return false;
        }
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 inventory = playerNbt.method_10554("Inventory", 10);
            int found = 0;
            for (int index = 0; index < inventory.size(); index++) {
                class_1799 candidate = class_1799.method_7915(inventory.method_10602(index));
                if (candidate.method_7960() || !candidate.method_7985()
                        || !transactionId.equals(candidate.method_7969().method_10558(
                        "RenrenixTavernStockTransaction"))) {
                    continue;
                }
                // ABSENT returns here, so its empty state string is never compared.
                if (expectation == TavernClaimExpectation.ABSENT) {
                    return false;
                }
                if (candidate.method_7969().method_10550("RenrenixTavernStockOffer") != offerId
                        || !expectation.serializedState.equals(candidate.method_7969().method_10558(
                        "RenrenixTavernStockClaimState"))
                        || !sameTavernPayload(candidate, expected)) {
                    return false;
                }
                found += candidate.method_7947();
                // Stops as soon as the tagged total overshoots, for example 17 found against 16
                // expected.
                if (found > expected.method_7947()) {
                    return false;
                }
            }
            return expectation == TavernClaimExpectation.ABSENT || found == expected.method_7947();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * The order matters. A durable delivery marker wins even if tagged items remain, and an
     * unreadable marker stops everything as UNKNOWN. Then absent, pending and complete are tried
     * in turn, and each re-reads the player file. Anything that fits none of them, such as a wrong
     * count, a mixed state or a different payload, ends as PARTIAL.
     */
    private static DurableTavernClaimState durableTavernClaimState(net.minecraft.server.MinecraftServer server,
            UUID playerId, String transactionId, int offerId, class_1799 expected) {
        DurableTransactionPolicy.MarkerEvidence deliveryMarker = DurablePlayerDataProof.marker(server, playerId,
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            return DurableTavernClaimState.DELIVERED;
        }
        Boolean absent = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.ABSENT);
        if (absent == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (absent) {
            return DurableTavernClaimState.ABSENT;
        }
        Boolean pending = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.PENDING);
        if (pending == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (pending) {
            return DurableTavernClaimState.PENDING;
        }
        Boolean complete = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.COMPLETE);
        if (complete == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        return complete ? DurableTavernClaimState.COMPLETE : DurableTavernClaimState.PARTIAL;
    }

    private enum TavernClaimExpectation {
        ABSENT(""),
        PENDING("pending"),
        COMPLETE("complete");

        private final String serializedState;

        TavernClaimExpectation(String serializedState) {
            this.serializedState = serializedState;
        }
    }

    private enum DurableTavernClaimState {
        UNKNOWN,
        ABSENT,
        PENDING,
        COMPLETE,
        DELIVERED,
        PARTIAL
    }

    /**
     * Works on copies with the count set to 1 and the receipt tags removed, so only the item and
     * its remaining data are compared. The callers' stacks keep their tags and counts.
     */
    private static boolean sameTavernPayload(class_1799 actual, class_1799 expected) {
        if (actual == null || expected == null || actual.method_7960() || expected.method_7960()) {
            return false;
        }
        class_1799 left = actual.method_7972();
        class_1799 right = expected.method_7972();
        left.method_7939(1);
        right.method_7939(1);
        stripTavernReceipt(left);
        stripTavernReceipt(right);
        return class_1799.method_31577(left, right);
    }

    private static void stripTavernReceipt(class_1799 stack) {
        if (stack == null || !stack.method_7985()) {
            return;
        }
        stack.method_7969().method_10551("RenrenixTavernStockTransaction");
        stack.method_7969().method_10551("RenrenixTavernStockClaimState");
        stack.method_7969().method_10551("RenrenixTavernStockOffer");
    }

    private static boolean canInsertAll(class_3222 player, class_1799 payload) {
        if (player == null || payload == null || payload.method_7960()) {
            return false;
        }
        return canInsertAllPayloads(player, java.util.List.of(payload));
    }

    /**
     * Simulates insertion on copies of the allowed slots only, so the live inventory is untouched.
     * Payloads share one simulation, so later ones see the space used by earlier ones. An empty
     * list gives true; a null or empty payload gives false.
     */
    private static boolean canInsertAllPayloads(class_3222 player, List<class_1799> payloads) {
        if (player == null || payloads == null) {
            return false;
        }
        List<class_1799> simulated = new ArrayList<>();
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            simulated.add(player.method_31548().field_7547.get(slot).method_7972());
        }
        for (class_1799 payload : payloads) {
            if (payload == null || payload.method_7960()) {
                return false;
            }
            class_1799 remaining = payload.method_7972();
            for (class_1799 current : simulated) {
                // Partial stacks are topped up first. Then empty slots take chunks of at most the
                // max stack size. For example, 70 items with a max of 64 next to a matching stack
                // of 60 move 4, then 64 and 2 go into two empty slots.
                if (!class_1799.method_31577(current, remaining) || current.method_7947() >= current.method_7914()) {
                    continue;
                }
                int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
                current.method_7933(moved);
                remaining.method_7934(moved);
            }
            for (int slot = 0; slot < simulated.size() && !remaining.method_7960(); slot++) {
                if (!simulated.get(slot).method_7960()) {
                    continue;
                }
                class_1799 inserted = remaining.method_7972();
                inserted.method_7939(Math.min(remaining.method_7947(), remaining.method_7914()));
                simulated.set(slot, inserted);
                remaining.method_7934(inserted.method_7947());
            }
            if (!remaining.method_7960()) {
                return false;
            }
        }
        return true;
    }

    private static boolean insertAll(class_3222 player, class_1799 payload) {
        // The dry run comes first, so a payload that cannot fit entirely is not inserted at all.
        if (!canInsertAll(player, payload)) {
            return false;
        }
        class_1799 remainder = LimitedInventoryManager.insertIntoAllowedSlots(player, payload);
        LimitedInventoryManager.sync(player);
        return remainder.method_7960();
    }

    /**
     * Marks the stack as a pending market claim. claimPresence accepts only stacks still in the
     * "pending" state.
     */
    private static void tagClaim(class_1799 stack, String transactionId, String requestId) {
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("RenrenixMarketTransaction", transactionId);
        nbt.method_10582("RenrenixMarketClaimState", "pending");
        nbt.method_10582("RenrenixMarketRequest", requestId);
    }

    private enum ClaimPresence {
        NONE,
        PENDING,
        PARTIAL
    }

    /**
     * Scans every inventory slot, not only the allowed ones. A tagged stack that is not "pending"
     * or carries another payload makes the result PARTIAL, and so does a nonzero total that
     * differs from the expected count. Only an exact total gives PENDING.
     */
    private static ClaimPresence claimPresence(class_3222 player, String transactionId, class_1799 expected) {
        if (player == null || expected == null || expected.method_7960()) {
            return ClaimPresence.NONE;
        }
        int found = 0;
        boolean malformed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 candidate = player.method_31548().method_5438(slot);
            if (hasClaim(candidate, transactionId)) {
                if ("pending".equals(candidate.method_7969().method_10558("RenrenixMarketClaimState"))
                        && samePayload(candidate, expected)) {
                    found += candidate.method_7947();
                } else {
                    malformed = true;
                }
            }
        }
        if (malformed || (found > 0 && found != expected.method_7947())) {
            return ClaimPresence.PARTIAL;
        }
        return found == expected.method_7947() ? ClaimPresence.PENDING : ClaimPresence.NONE;
    }

    /**
     * Same normalization as sameTavernPayload, but for the market receipt tags.
     */
    private static boolean samePayload(class_1799 actual, class_1799 expected) {
        if (actual == null || expected == null || actual.method_7960() || expected.method_7960()) {
            return false;
        }
        class_1799 left = actual.method_7972();
        class_1799 right = expected.method_7972();
        left.method_7939(1);
        right.method_7939(1);
        stripClaimTag(left);
        stripClaimTag(right);
        return class_1799.method_31577(left, right);
    }

    private static boolean hasClaim(class_1799 stack, String transactionId) {
        return stack != null && !stack.method_7960() && stack.method_7985()
                && transactionId != null && transactionId.equals(
                stack.method_7969().method_10558("RenrenixMarketTransaction"));
    }

    private static void stripClaimTag(class_1799 stack) {
        if (stack == null || !stack.method_7985()) {
            return;
        }
        stack.method_7969().method_10551("RenrenixMarketTransaction");
        stack.method_7969().method_10551("RenrenixMarketClaimState");
        stack.method_7969().method_10551("RenrenixMarketRequest");
    }

    /**
     * Clears every stack tagged with this transaction, whatever its state or payload.
     */
    private static void removeClaimItems(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (hasClaim(player.method_31548().method_5438(slot), transactionId)) {
                player.method_31548().method_5447(slot, class_1799.field_8037);
            }
        }
        LimitedInventoryManager.sync(player);
    }

    /**
     * Removes only the receipt tags in place; the items stay in the inventory.
     */
    private static void stripClaimReceipts(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasClaim(stack, transactionId)) {
                stripClaimTag(stack);
            }
        }
        LimitedInventoryManager.sync(player);
    }

    private static void stripTavernStockReceipt(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            TavernStockClaim.stripCompletedReceipt(player.method_31548().method_5438(slot), transactionId);
        }
        LimitedInventoryManager.sync(player);
    }
}
