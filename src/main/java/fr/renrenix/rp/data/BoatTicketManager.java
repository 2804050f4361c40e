/*
 * Sells, reserves, consumes and verifies boat crossing tickets, each backed by a record in a JSON
 * registry under the world save directory and by a signed tag on the ticket item. purchase charges
 * the player, stores a new record and hands over the item. reserveForDeparture then marks a
 * matching held ticket for one travel, after which releaseReservation clears that mark or
 * finalizeArrival removes the item and marks the record used. Every item lookup goes through
 * verifiedRecord, which needs the item tag to match the stored record and the record's HMAC-SHA256
 * signature to match one recomputed with a per-world key. Each load and each save normalizes and
 * prunes the registry, so its size stays bounded.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class BoatTicketManager {
    /**
     * Key of the compound in the item's root tag that holds the ticket fields; verifiedRecord
     * ignores any item without it.
     */
    public static final String TICKET_TAG = "RenrenixTicket";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keys cached by key-file path, so each file is read or created once until clearRuntime
     * empties the map.
     */
    private static final Map<Path, byte[]> SECRETS = new HashMap<>();
    /**
     * Upper bound on used or revoked records kept; prune drops the oldest ones beyond it.
     */
    static final int MAX_TERMINAL_TICKET_HISTORY = 4096;
    /**
     * Used or revoked records whose terminalInstant is older than now minus this period are
     * removed by prune.
     */
    static final Duration TERMINAL_TICKET_RETENTION = Duration.ofDays(90L);

    private BoatTicketManager() {
    }

    /**
     * Port "B" in any letter case sells B_TO_A, and every other value sells A_TO_B. The record is
     * created, and therefore signed, before any money is taken, so a signing failure throws
     * without charging the player.
     */
    public static PurchaseResult purchase(class_3222 player, NpcManager.Npc npc) {
        String port = "B".equalsIgnoreCase(npc.boatPort) ? "B" : "A";
        BoatManager.Direction direction = "B".equals(port) ? BoatManager.Direction.B_TO_A : BoatManager.Direction.A_TO_B;
        BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
        if (departure == null) {
            return PurchaseResult.error("Aucun départ n'est programmé pour ce trajet.");
        }

        // A price of zero or below is clamped to 1 coin.
        int price = Math.max(1, npc.boatPrice);
        String coinType = MoneyManager.normalizeCoinType(npc.boatCoinType);
        TicketRecord record = createRecord(player, direction, departure);
        TicketRegistry registry = load(player.method_5682());

        // The payment is restored if the ticket cannot be saved or handed over.
        MoneyManager.MoneySnapshot paymentBefore = MoneyManager.snapshot(player);
        // Nothing has been added to the registry yet, so failing here needs no rollback.
        if (!MoneyManager.takeCoinsOrValue(player, coinType, price)) {
            return PurchaseResult.error("Il faut " + MoneyManager.describeCoins(price, coinType) + ".");
        }
        registry.tickets.add(record);
        // The file was not written, so removing the record in memory and restoring the snapshot
        // leaves both the registry and the purse as they were.
        if (!save(player.method_5682(), registry)) {
            registry.tickets.remove(record);
            MoneyManager.restore(player, paymentBefore);
            return PurchaseResult.error("Le ticket n'a pas pu être enregistré. Le paiement a été restitué.");
        }

        class_1799 stack = toStack(record);
        // A non-empty leftover stack means the item did not fit. The record is already on disk, so
        // it is kept but marked revoked and saved again; prune later removes it once the retention
        // period has passed.
        if (!LimitedInventoryManager.insertIntoAllowedSlots(player, stack).method_7960()) {
            record.revoked = true;
            record.revokedAt = Instant.now().toString();
            save(player.method_5682(), registry);
            MoneyManager.restore(player, paymentBefore);
            return PurchaseResult.error("Votre sac est plein. Le paiement a été restitué.");
        }

        MoneyManager.sync(player);
        return new PurchaseResult(
                true,
                record.ticketId,
                "Ticket remis pour la prochaine traversée. " + BoatManager.departureStatus(player.method_5682(), departure) + "."
        );
    }

    /**
     * Scans slots in order and reserves the first ticket that verifies, is neither used nor
     * revoked, belongs to this player and matches both direction and day. A null departureId, or
     * one starting with "manual:", accepts any departure on that day. For example, "manual:3"
     * accepts a ticket issued for any departure id, while any other id must equal the record's
     * departureId exactly.
     */
    public static ValidationResult reserveForDeparture(
            class_3222 player,
            BoatManager.Direction direction,
            String departureId,
            long minecraftDay,
            String travelId
    ) {
        TicketRegistry registry = load(player.method_5682());
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            TicketRecord record = verifiedRecord(player.method_5682(), registry, stack);
            if (record == null || record.used || record.revoked || !direction.name().equals(record.direction)
                    || record.minecraftDay != minecraftDay || !player.method_5845().equals(record.ownerUuid)) {
                continue;
            }
            boolean manualDeparture = departureId == null || departureId.startsWith("manual:");
            if (!manualDeparture && !departureId.equals(record.departureId)) {
                continue;
            }
            // A ticket already reserved for another travel ends the search with an error, and
            // later slots are not tried. Asking again with the same travelId succeeds and
            // refreshes reservedAt. A null travelId never equals a stored id, so it is refused
            // here.
            if (record.reserved && !record.reservedTravelId.equals(travelId)) {
                return ValidationResult.invalid("Votre ticket est déjà réservé pour une traversée en cours.");
            }
            record.reserved = true;
            record.reservedAt = Instant.now().toString();
            record.reservedTravelId = travelId == null ? "" : travelId;
            // The save result is not checked, and the reservation is reported valid either way.
            save(player.method_5682(), registry);
            return ValidationResult.valid(record.ticketId);
        }
        return ValidationResult.invalid("Vous devez présenter un Ticket de traversée valide pour ce départ.");
    }

    /**
     * Works from the id alone, with no item or owner check. A null or blank travelId releases any
     * reservation, while a non-blank one releases only its own. Used, revoked or unreserved
     * records are left unchanged.
     */
    public static void releaseReservation(MinecraftServer server, String ticketId, String travelId) {
        if (ticketId == null || ticketId.isBlank()) {
            return;
        }
        TicketRegistry registry = load(server);
        TicketRecord record = registry.find(ticketId);
        if (record == null || !record.reserved || record.used || record.revoked) {
            return;
        }
        if (travelId != null && !travelId.isBlank() && !travelId.equals(record.reservedTravelId)) {
            return;
        }
        record.reserved = false;
        record.reservedAt = "";
        record.reservedTravelId = "";
        save(server, registry);
    }

    /**
     * Needs a reserved, unused, unrevoked record owned by this player, plus a matching travel id
     * when one is given. The record is marked used only after one matching item has been taken
     * from the inventory. If no such item is found, it returns false and the reservation stays in
     * place.
     */
    public static boolean finalizeArrival(class_3222 player, String ticketId, String travelId) {
        if (ticketId == null || ticketId.isBlank()) {
            return false;
        }
        TicketRegistry registry = load(player.method_5682());
        TicketRecord record = registry.find(ticketId);
        if (record == null || record.used || record.revoked || !record.reserved
                || !player.method_5845().equals(record.ownerUuid)) {
            return false;
        }
        if (travelId != null && !travelId.isBlank() && !travelId.equals(record.reservedTravelId)) {
            return false;
        }
        if (!removeTicketStack(player, registry, ticketId)) {
            return false;
        }
        record.used = true;
        record.usedAt = Instant.now().toString();
        record.reserved = false;
        record.reservedAt = "";
        record.reservedTravelId = "";
        save(player.method_5682(), registry);
        return true;
    }

    /**
     * Consumes every held, verified, unused and unrevoked ticket of this player for the direction,
     * whatever its day or reservation. One item is taken per matching slot, and the registry is
     * written once at the end, only if something changed.
     */
    public static boolean discardTicketsForDirection(class_3222 player, BoatManager.Direction direction) {
        TicketRegistry registry = load(player.method_5682());
        boolean removed = false;
        String playerUuid = player.method_5845();
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            TicketRecord record = verifiedRecord(player.method_5682(), registry, stack);
            if (record == null || record.used || record.revoked || !playerUuid.equals(record.ownerUuid)
                    || !direction.name().equals(record.direction)) {
                continue;
            }
            stack.method_7934(1);
            record.used = true;
            record.usedAt = Instant.now().toString();
            record.reserved = false;
            record.reservedAt = "";
            record.reservedTravelId = "";
            removed = true;
        }
        if (removed) {
            save(player.method_5682(), registry);
        }
        return removed;
    }

    /**
     * Takes one item from the first slot whose verified ticket has this id. Owner and state checks
     * are left to the caller.
     */
    private static boolean removeTicketStack(class_3222 player, TicketRegistry registry, String ticketId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            TicketRecord record = verifiedRecord(player.method_5682(), registry, stack);
            if (record != null && ticketId.equals(record.ticketId)) {
                stack.method_7934(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for anything that is not a verified ticket; otherwise it returns a copy of the
     * record's public fields.
     */
    public static TicketInfo inspect(MinecraftServer server, class_1799 stack) {
        TicketRegistry registry = load(server);
        TicketRecord record = verifiedRecord(server, registry, stack);
        if (record == null) {
            return null;
        }
        return new TicketInfo(record.ticketId, record.direction, record.minecraftDay, record.departureId,
                record.used, record.revoked);
    }

    /**
     * After this, the next signature reads the key file again instead of using the cache.
     */
    public static void clearRuntime() {
        SECRETS.clear();
    }

    /**
     * The signature is computed last because it covers the id, owner, direction, day, departure
     * id, departure tick and issuedAt set above. issuedAt is an ISO-8601 instant string.
     */
    private static TicketRecord createRecord(class_3222 player, BoatManager.Direction direction,
            BoatManager.DepartureInfo departure) {
        TicketRecord record = new TicketRecord();
        record.ticketId = UUID.randomUUID().toString();
        record.ownerUuid = player.method_5845();
        record.direction = direction.name();
        record.minecraftDay = departure.day();
        record.departureId = departure.departureId();
        record.departureTick = departure.tick();
        record.issuedAt = Instant.now().toString();
        record.signature = sign(player.method_5682(), record);
        return record;
    }

    /**
     * The item carries only the signed fields and the signature. The used, revoked and reserved
     * state lives only in the registry, so changing it never requires touching the item.
     */
    private static class_1799 toStack(TicketRecord record) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_7977(class_2561.method_43470("Ticket de traversée").method_27692(class_124.field_1065));
        class_2487 root = stack.method_7948();
        class_2487 ticket = new class_2487();
        ticket.method_10582("ticketId", record.ticketId);
        ticket.method_10582("ownerUuid", record.ownerUuid);
        ticket.method_10582("direction", record.direction);
        ticket.method_10544("minecraftDay", record.minecraftDay);
        ticket.method_10582("departureId", record.departureId);
        ticket.method_10569("departureTick", record.departureTick);
        ticket.method_10582("signature", record.signature);
        root.method_10566(TICKET_TAG, ticket);
        // Type 10 is the NBT compound type, so an existing display compound is reused. The lore
        // list is replaced with the single line below.
        class_2487 display = root.method_10573("display", 10) ? root.method_10562("display") : new class_2487();
        class_2499 lore = new class_2499();
        lore.add(class_2519.method_23256(class_2561.class_2562.method_10867(
                class_2561.method_43470("Ticket contrôlé par la Guilde d’Renrenix.").method_27692(class_124.field_1080)
        )));
        display.method_10566("Lore", lore);
        root.method_10566("display", display);
        return stack;
    }

    /**
     * The item tag only supplies the id used to find the record. All seven tagged fields must then
     * equal the stored ones, and the stored signature must equal a fresh one. A copied tag with
     * any field changed fails matches, and a record edited in the file fails the signature check.
     * Every failure returns null.
     */
    private static TicketRecord verifiedRecord(MinecraftServer server, TicketRegistry registry, class_1799 stack) {
        if (stack == null || !stack.method_31574(class_1802.field_8407) || !stack.method_7985()) {
            return null;
        }
        class_2487 root = stack.method_7969();
        if (root == null || !root.method_10573(TICKET_TAG, 10)) {
            return null;
        }
        class_2487 ticket = root.method_10562(TICKET_TAG);
        TicketRecord record = registry.find(ticket.method_10558("ticketId"));
        if (record == null || !record.matches(ticket)) {
            return null;
        }
        // Compares the stored signature with a freshly computed one without stopping at the first
        // differing byte.
        return constantTimeEquals(record.signature, sign(server, record)) ? record : null;
    }

    /**
     * The payload joins seven fields with "|", for example id|owner|A_TO_B|12|dep|6000|issuedAt.
     * The 32-byte MAC is encoded as URL-safe Base64 without padding, which gives 43 characters.
     * The state fields are left out, so changing them keeps the signature valid. Any failure is
     * rethrown as IllegalStateException.
     */
    private static String sign(MinecraftServer server, TicketRecord record) {
        String payload = String.join("|", record.ticketId, record.ownerUuid, record.direction,
                Long.toString(record.minecraftDay), record.departureId,
                Integer.toString(record.departureTick), record.issuedAt);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret(server), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException("Impossible de signer le ticket de traversée.", exception);
        }
    }

    /**
     * Reads a Base64 key from the file if it exists. Otherwise it generates 32 random bytes and
     * writes them with CREATE_NEW, which fails if another writer created the file first. The value
     * is cached only after success, and every failure is logged and rethrown.
     */
    private static byte[] secret(MinecraftServer server) {
        Path path = secretFile(server);
        byte[] cached = SECRETS.get(path);
        if (cached != null) {
            return cached;
        }
        try {
            Files.createDirectories(path.getParent());
            byte[] value;
            if (Files.isRegularFile(path)) {
                value = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.US_ASCII).trim());
            } else {
                value = new byte[32];
                RANDOM.nextBytes(value);
                Files.writeString(path, Base64.getEncoder().encodeToString(value), StandardCharsets.US_ASCII,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            }
            SECRETS.put(path, value);
            return value;
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.error("Impossible de charger le secret des tickets.", exception);
            throw new IllegalStateException("Secret des tickets indisponible.", exception);
        }
    }

    private static boolean constantTimeEquals(String first, String second) {
        return MessageDigest.isEqual(
                first.getBytes(StandardCharsets.UTF_8),
                second.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SafeJsonStorage supplies an empty registry when needed and runs normalize while loading.
     * Pruning uses the current day and the current time.
     */
    private static TicketRegistry load(MinecraftServer server) {
        Path registryFile = file(server);
        TicketRegistry registry = SafeJsonStorage.load(
                registryFile, GSON, TicketRegistry.class, TicketRegistry::new, TicketRegistry::normalize,
                "boat-tickets.json");
        // Normalization and pruning changes are written back right away.
        boolean changed = registry.consumeNormalizationChanges();
        changed |= registry.prune(currentMinecraftDay(server), Instant.now());
        if (changed) {
            SafeJsonStorage.save(registryFile, GSON, registry, "boat-tickets.json");
        }
        return registry;
    }

    /**
     * Normalizes and prunes before writing. The pending normalization flag is cleared because this
     * write persists those changes, and the method returns SafeJsonStorage's success flag.
     */
    private static boolean save(MinecraftServer server, TicketRegistry registry) {
        registry.normalize();
        registry.prune(currentMinecraftDay(server), Instant.now());
        registry.consumeNormalizationChanges();
        return SafeJsonStorage.save(file(server), GSON, registry, "boat-tickets.json");
    }

    private static long currentMinecraftDay(MinecraftServer server) {
        // Every 24,000 ticks of the world time is one day, so 50,000 gives day 2. floorDiv keeps
        // negative times on the lower day, so -1 gives day -1.
        return Math.floorDiv(server.method_30002().method_8532(), 24_000L);
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("boat-tickets.json");
    }

    private static Path secretFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("boat-ticket-secret.dat");
    }

    private static String tickText(int tick) {
        int normalized = Math.floorMod(tick, 24_000);
        int minutes = (int) Math.floor(normalized * 1440.0D / 24_000.0D);
        int hour = Math.floorMod(minutes / 60 + 6, 24);
        return String.format(Locale.ROOT, "%02d:%02d", hour, minutes % 60);
    }

    /**
     * Serialized by Gson. normalizationChanged is transient, so it is never written to the file;
     * it records changes made by normalize until consumeNormalizationChanges reads and resets it.
     */
    static class TicketRegistry {
        List<TicketRecord> tickets = new ArrayList<>();
        private transient boolean normalizationChanged;

        /**
         * Replaces a null list, drops null entries and normalizes each record, adding to the
         * pending flag rather than overwriting it.
         */
        void normalize() {
            boolean changed = false;
            if (tickets == null) {
                tickets = new ArrayList<>();
                changed = true;
            }
            changed |= tickets.removeIf(Objects::isNull);
            for (TicketRecord record : tickets) {
                changed |= record.normalize();
            }
            normalizationChanged |= changed;
        }

        /**
         * With current day 5, an unreserved active ticket for day 4 is removed, but a reserved one
         * is kept until it is released or used. A terminal record dated 100 days ago is removed
         * because it falls before the 90-day cutoff.
         */
        boolean prune(long currentDay, Instant now) {
            Instant cutoff = Objects.requireNonNull(now, "now").minus(TERMINAL_TICKET_RETENTION);
            boolean changed = tickets.removeIf(record ->
                    // Unreserved active tickets expire after their day; finished ones after the retention period.
                    !record.isTerminal() && !record.reserved && record.minecraftDay < currentDay
                            || record.isTerminal() && record.terminalInstant().isBefore(cutoff));
            // Newest terminal records come first, and ties are broken by ticketId, so the records
            // past the cap are always the oldest. With 4,100 terminal records, the last 4 are
            // dropped.
            List<TicketRecord> terminal = tickets.stream()
                    .filter(TicketRecord::isTerminal)
                    .sorted(java.util.Comparator.comparing(TicketRecord::terminalInstant).reversed()
                            .thenComparing(record -> record.ticketId))
                    .toList();
            if (terminal.size() > MAX_TERMINAL_TICKET_HISTORY) {
                Set<TicketRecord> discarded =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                discarded.addAll(terminal.subList(MAX_TERMINAL_TICKET_HISTORY, terminal.size()));
                changed |= tickets.removeIf(discarded::contains);
            }
            return changed;
        }

        boolean consumeNormalizationChanges() {
            boolean changed = normalizationChanged;
            normalizationChanged = false;
            return changed;
        }

        /**
         * Linear scan that returns the first record with this id; a null or blank id returns null
         * without scanning.
         */
        TicketRecord find(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            return tickets.stream().filter(record -> id.equals(record.ticketId)).findFirst().orElse(null);
        }
    }

    static class TicketRecord {
        String ticketId = "";
        String ownerUuid = "";
        String direction = BoatManager.Direction.A_TO_B.name();
        long minecraftDay;
        String departureId = "";
        int departureTick;
        String issuedAt = "";
        String usedAt = "";
        String revokedAt = "";
        String reservedAt = "";
        String reservedTravelId = "";
        String signature = "";
        boolean used;
        boolean revoked;
        boolean reserved;

        /**
         * Replaces null strings with "", cuts each string to its limit and turns any unknown
         * direction into A_TO_B. It returns true if any string changed. Changing a signed field
         * here makes that ticket fail verification afterwards. The day and tick numbers are left
         * untouched.
         */
        boolean normalize() {
            String previousTicketId = ticketId;
            String previousOwnerUuid = ownerUuid;
            String previousDirection = direction;
            String previousDepartureId = departureId;
            String previousIssuedAt = issuedAt;
            String previousUsedAt = usedAt;
            String previousRevokedAt = revokedAt;
            String previousReservedAt = reservedAt;
            String previousReservedTravelId = reservedTravelId;
            String previousSignature = signature;
            ticketId = bounded(ticketId, 64);
            ownerUuid = bounded(ownerUuid, 64);
            direction = bounded(direction, 16);
            if (!BoatManager.Direction.A_TO_B.name().equals(direction) && !BoatManager.Direction.B_TO_A.name()
                    .equals(direction)) {
                direction = BoatManager.Direction.A_TO_B.name();
            }
            departureId = bounded(departureId, 128);
            issuedAt = bounded(issuedAt, 64);
            usedAt = bounded(usedAt, 64);
            revokedAt = bounded(revokedAt, 64);
            reservedAt = bounded(reservedAt, 64);
            reservedTravelId = bounded(reservedTravelId, 128);
            signature = bounded(signature, 128);
            return !Objects.equals(previousTicketId, ticketId)
                    || !Objects.equals(previousOwnerUuid, ownerUuid)
                    || !Objects.equals(previousDirection, direction)
                    || !Objects.equals(previousDepartureId, departureId)
                    || !Objects.equals(previousIssuedAt, issuedAt)
                    || !Objects.equals(previousUsedAt, usedAt)
                    || !Objects.equals(previousRevokedAt, revokedAt)
                    || !Objects.equals(previousReservedAt, reservedAt)
                    || !Objects.equals(previousReservedTravelId, reservedTravelId)
                    || !Objects.equals(previousSignature, signature);
        }

        boolean isTerminal() {
            return used || revoked;
        }

        /**
         * Uses usedAt for used records and revokedAt for revoked ones, and falls back to issuedAt
         * when the chosen time is blank. An unparseable value becomes the epoch, so prune treats
         * that record as the oldest and removes it on its next run.
         */
        Instant terminalInstant() {
            String value = used && !usedAt.isBlank() ? usedAt
                    : revoked && !revokedAt.isBlank() ? revokedAt : issuedAt;
            try {
                return Instant.parse(value);
            } catch (RuntimeException exception) {
                return Instant.EPOCH;
            }
        }

        /**
         * Compares exactly the seven fields written by toStack.
         */
        boolean matches(class_2487 tag) {
            return ticketId.equals(tag.method_10558("ticketId"))
                    && ownerUuid.equals(tag.method_10558("ownerUuid"))
                    && direction.equals(tag.method_10558("direction"))
                    && minecraftDay == tag.method_10537("minecraftDay")
                    && departureId.equals(tag.method_10558("departureId"))
                    && departureTick == tag.method_10550("departureTick")
                    && signature.equals(tag.method_10558("signature"));
        }
    }

    /**
     * For example, a 70-character value with a limit of 64 keeps its first 64 characters.
     */
    private static String bounded(String value, int maxLength) {
        String normalized = value == null ? "" : value;
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    public record TicketInfo(String id, String direction, long day, String departureId, boolean used, boolean revoked) {
    }

    /**
     * The ticket id is empty when the result is invalid, and the message is empty when it is
     * valid.
     */
    public record ValidationResult(boolean valid, String ticketId, String message) {
        static ValidationResult valid(String id) {
            return new ValidationResult(true, id, "");
        }

        static ValidationResult invalid(String message) {
            return new ValidationResult(false, "", message);
        }
    }

    public record PurchaseResult(boolean success, String ticketId, String message) {
        static PurchaseResult error(String message) {
            return new PurchaseResult(false, "", message);
        }
    }
}
