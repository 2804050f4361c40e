/*
 * Reads a player's saved data file from disk to prove what a transaction left there, and also
 * captures and puts back the live inventory. Claim markers are strings built from an optional
 * short scope and a transaction UUID; they are passed to the live player through method_5780 and
 * method_5738, and marker later looks for the same string in the saved Tags list. claim and
 * mainSlots compare the saved Inventory list against expected stacks by string signatures of their
 * encoded form. Every disk read goes through read, and its null result becomes UNREADABLE, so a
 * missing or broken file never counts as absence.
 */
package fr.renrenix.rp.jobs.transaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class DurablePlayerDataProof {
    private static final String CLAIM_MARKER_PREFIX = "renrenix_claim_";

    /**
     * UNREADABLE covers unreadable data, an empty request, a duplicated saved slot, an undecodable
     * stack and an expected key outside 0 to 35.
     */
    public enum SlotEvidence {
        MATCH,
        MISMATCH,
        UNREADABLE
    }

    private DurablePlayerDataProof() {
    }

    public static String claimMarker(String transactionId) {
        // An empty scope normalizes to "", so the marker has no scope segment.
        return claimMarker("", transactionId);
    }

    /**
     * Example: scope "Job-A 1" normalizes to "joba", giving "renrenix_claim_joba_" followed by the
     * UUID; a blank or non-UUID id gives "".
     */
    public static String claimMarker(String scope, String transactionId) {
        if (transactionId == null || transactionId.isBlank()) {
            return "";
        }
        try {
            String normalizedScope = normalizeScope(scope);
            String separator = normalizedScope.isBlank() ? "" : normalizedScope + "_";
            // Parsing and reprinting the UUID makes differently cased spellings of one id yield
            // the same marker; text that is not a UUID throws and falls to the catch.
            return CLAIM_MARKER_PREFIX + separator + UUID.fromString(transactionId);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    public static String claimMarkerPrefix(String scope) {
        String normalizedScope = normalizeScope(scope);
        return CLAIM_MARKER_PREFIX + (normalizedScope.isBlank() ? "" : normalizedScope + "_");
    }

    /**
     * Returns false without calling the player when the player is null or the id yields no marker.
     */
    public static boolean addClaimMarker(class_3222 player, String transactionId) {
        String marker = claimMarker(transactionId);
        return player != null && !marker.isBlank() && player.method_5780(marker);
    }

    public static boolean addClaimMarker(class_3222 player, String scope, String transactionId) {
        String marker = claimMarker(scope, transactionId);
        return player != null && !marker.isBlank() && player.method_5780(marker);
    }

    public static void removeClaimMarker(class_3222 player, String transactionId) {
        if (player == null) {
            return;
        }
        String marker = claimMarker(transactionId);
        if (!marker.isBlank()) {
            player.method_5738(marker);
        }
    }

    public static void removeClaimMarker(class_3222 player, String scope, String transactionId) {
        if (player == null) {
            return;
        }
        String marker = claimMarker(scope, transactionId);
        if (!marker.isBlank()) {
            player.method_5738(marker);
        }
    }

    public static DurableTransactionPolicy.MarkerEvidence marker(
            MinecraftServer server,
            UUID playerId,
            String marker
    ) {
        class_2487 playerData = read(server, playerId);
        // Reading first means a missing file and a blank marker both report UNREADABLE, never
        // ABSENT.
        if (playerData == null || marker == null || marker.isBlank()) {
            return DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
        // 8 = string tag type
        class_2499 tags = playerData.method_10554("Tags", 8);
        for (int index = 0; index < tags.size(); index++) {
            if (marker.equals(tags.method_10608(index))) {
                return DurableTransactionPolicy.MarkerEvidence.PRESENT;
            }
        }
        return DurableTransactionPolicy.MarkerEvidence.ABSENT;
    }

    /**
     * Sums per-unit amounts of stacks tagged with this transaction, both in the expected payload
     * and in the saved inventory, and compares the two totals.
     */
    public static DurableTransactionPolicy.ClaimEvidence claim(
            MinecraftServer server,
            UUID playerId,
            String transactionNbtKey,
            String transactionId,
            List<class_1799> expectedPayload
    ) {
        class_2487 playerData = read(server, playerId);
        if (playerData == null
                || transactionNbtKey == null
                || transactionNbtKey.isBlank()
                || transactionId == null
                || transactionId.isBlank()
                || expectedPayload == null
                || expectedPayload.isEmpty()) {
            return DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        }
        Map<String, Integer> expected = aggregate(expectedPayload, transactionNbtKey, transactionId);
        // An expected payload with no tagged stack cannot be checked, so it is not reported as
        // NONE.
        if (expected.isEmpty()) {
            return DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        }

        Map<String, Integer> actual = new LinkedHashMap<>();
        // 10 = compound tag type
        class_2499 inventory = playerData.method_10554("Inventory", 10);
        for (int index = 0; index < inventory.size(); index++) {
            class_1799 stack;
            try {
                stack = class_1799.method_7915(inventory.method_10602(index));
            } catch (RuntimeException exception) {
                // One undecodable saved entry spoils the whole comparison.
                return DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
            }
            if (hasTransaction(stack, transactionNbtKey, transactionId)) {
                actual.merge(unitSignature(stack), stack.method_7947(), Integer::sum);
            }
        }
        if (actual.isEmpty()) {
            return DurableTransactionPolicy.ClaimEvidence.NONE;
        }
        // Example: expected two tagged stacks of 16 give one key totalling 32; a saved single
        // stack of 32 is COMPLETE, 20 or 40 is PARTIAL.
        return expected.equals(actual)
                ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                : DurableTransactionPolicy.ClaimEvidence.PARTIAL;
    }

    public static SlotEvidence mainSlots(
            MinecraftServer server,
            UUID playerId,
            Map<Integer, class_1799> expectedSlots
    ) {
        class_2487 playerData = read(server, playerId);
        if (playerData == null || expectedSlots == null || expectedSlots.isEmpty()) {
            return SlotEvidence.UNREADABLE;
        }
        Map<Integer, class_1799> actual = new LinkedHashMap<>();
        class_2499 inventory = playerData.method_10554("Inventory", 10);
        for (int index = 0; index < inventory.size(); index++) {
            class_2487 encoded = inventory.method_10602(index);
            // The slot byte is read unsigned, so encoded values above 127 become 128 to 255 and
            // are skipped by the bound check below.
            int slot = Byte.toUnsignedInt(encoded.method_10571("Slot"));
            if (slot > 35 || !expectedSlots.containsKey(slot)) {
                continue;
            }
            // Two saved entries for one requested slot leave no single stored value, so the result
            // is UNREADABLE.
            if (actual.containsKey(slot)) {
                return SlotEvidence.UNREADABLE;
            }
            try {
                actual.put(slot, class_1799.method_7915(encoded));
            } catch (RuntimeException exception) {
                return SlotEvidence.UNREADABLE;
            }
        }
        for (Map.Entry<Integer, class_1799> entry : expectedSlots.entrySet()) {
            // Bad keys are only detected here, after the scan, since they never match a saved
            // slot.
            if (entry.getKey() == null || entry.getKey() < 0 || entry.getKey() > 35) {
                return SlotEvidence.UNREADABLE;
            }
            // A requested slot with no saved entry is compared as field_8037.
            class_1799 stored = actual.getOrDefault(entry.getKey(), class_1799.field_8037);
            if (!fullSignature(stored).equals(fullSignature(entry.getValue()))) {
                return SlotEvidence.MISMATCH;
            }
        }
        return SlotEvidence.MATCH;
    }

    /**
     * Captures every slot of method_31548 in order; restoreInventoryIfUnchanged requires lists of
     * exactly this size.
     */
    public static List<class_1799> snapshotInventory(class_3222 player) {
        List<class_1799> snapshot = new ArrayList<>(player.method_31548().method_5439());
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            snapshot.add(player.method_31548().method_5438(slot).method_7972());
        }
        return List.copyOf(snapshot);
    }

    /**
     * Replaces the live inventory only if every slot still matches expectedCurrent; otherwise
     * nothing is written and false is returned.
     */
    public static boolean restoreInventoryIfUnchanged(
            class_3222 player,
            List<class_1799> expectedCurrent,
            List<class_1799> replacement
    ) {
        if (player == null
                || expectedCurrent == null
                || replacement == null
                || expectedCurrent.size() != player.method_31548().method_5439()
                || replacement.size() != player.method_31548().method_5439()) {
            return false;
        }
        // All slots are compared before any write, so a mismatch leaves the inventory untouched.
        for (int slot = 0; slot < expectedCurrent.size(); slot++) {
            if (!fullSignature(player.method_31548().method_5438(slot))
                    .equals(fullSignature(expectedCurrent.get(slot)))) {
                return false;
            }
        }
        for (int slot = 0; slot < replacement.size(); slot++) {
            player.method_31548().method_5447(slot, replacement.get(slot).method_7972());
        }
        return true;
    }

    /**
     * Builds the expected map for mainSlots from a snapshot; null inputs give an empty map, which
     * mainSlots reports as UNREADABLE.
     */
    public static Map<Integer, class_1799> selectedMainSlots(
            List<class_1799> inventorySnapshot,
            Iterable<Integer> slots
    ) {
        Map<Integer, class_1799> selected = new LinkedHashMap<>();
        if (inventorySnapshot == null || slots == null) {
            return selected;
        }
        for (Integer slot : slots) {
            if (slot == null || slot < 0 || slot > 35 || slot >= inventorySnapshot.size()) {
                continue;
            }
            // putIfAbsent keeps the first occurrence of a repeated slot number.
            selected.putIfAbsent(slot, inventorySnapshot.get(slot).method_7972());
        }
        return selected;
    }

    /**
     * Returns null when inputs are null, the file is not a regular file, or reading or parsing
     * throws.
     */
    private static class_2487 read(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) {
            return null;
        }
        // The file is "<uuid>.dat" under the directory the server returns for
        // class_5218.field_24182.
        Path playerData = server.method_27050(class_5218.field_24182).resolve(playerId + ".dat");
        if (!Files.isRegularFile(playerData)) {
            return null;
        }
        try {
            return class_2507.method_30613(playerData.toFile());
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private static String normalizeScope(String scope) {
        if (scope == null) {
            return "";
        }
        String clean = scope.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Keeps at most four lowercase letters or digits; a scope of only symbols becomes "", the
        // same as no scope.
        return clean.substring(0, Math.min(4, clean.length()));
    }

    /**
     * Totals per unit signature, so tagged stacks of one item split differently still add up under
     * one key.
     */
    private static Map<String, Integer> aggregate(
            List<class_1799> stacks,
            String transactionNbtKey,
            String transactionId
    ) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (class_1799 stack : stacks) {
            if (hasTransaction(stack, transactionNbtKey, transactionId)) {
                result.merge(unitSignature(stack), stack.method_7947(), Integer::sum);
            }
        }
        return result;
    }

    /**
     * Null stacks and stacks failing the method_7960 or method_7985 checks count as untagged; the
     * key's string must equal transactionId exactly.
     */
    private static boolean hasTransaction(class_1799 stack, String transactionNbtKey, String transactionId) {
        return stack != null
                && !stack.method_7960()
                && stack.method_7985()
                && transactionId.equals(stack.method_7969().method_10558(transactionNbtKey));
    }

    /**
     * Setting method_7939(1) on the result of method_7972 first makes stacks differing only in
     * that amount share one key.
     */
    private static String unitSignature(class_1799 stack) {
        class_1799 unit = stack.method_7972();
        unit.method_7939(1);
        return fullSignature(unit);
    }

    /**
     * Null and method_7960 stacks both sign as "", so an empty expected slot matches an empty
     * stored one.
     */
    private static String fullSignature(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return stack.method_7953(new class_2487()).method_10714();
    }
}
