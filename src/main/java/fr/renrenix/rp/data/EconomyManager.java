/*
 * Keeps the roleplay server's shared economy in one JSON file: the guild bank balance with a
 * capped history, market and property tax settings, salary timestamps, robbery cooldowns and
 * pending theft alerts. Each public operation loads an EconomyData through SafeJsonStorage,
 * changes it and saves it back, while two in-memory maps hold active lockpicking sessions and
 * denial-message timestamps that are lost on restart. Lockpicking starts in beginGuildBankRobbery
 * and is advanced by tickGuildBankRobberySessions. After 30 seconds, robGuildBank moves coins from
 * the bank into the player's inventory and stores an alert, which tickGuildBankRobberyAlerts
 * rebroadcasts until it is acknowledged or force-stopped. Salaries come from a job's base pay
 * scaled by reputation, and market-tax receipts keyed by UUID strings make a transaction's tax
 * count once.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor below prevents instances, and all state lives either
 * in the JSON file or in the two static runtime maps.
 */
public final class EconomyManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Maximum number of guild bank history entries kept; addGuildBankHistory and
     * EconomyData.normalize both drop the oldest entries beyond it.
     */
    private static final int GUILD_BANK_HISTORY_LIMIT = 200;
    /**
     * Once this many receipts are stored, applyFixedMarketTaxOnce refuses new transaction ids
     * (returns false) until retainMarketTaxReceipts trims the list.
     */
    private static final int MAX_MARKET_TAX_RECEIPTS = 8192;
    private static final DateTimeFormatter HISTORY_DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Per-player wait after a successful robbery, checked against the timestamp stored in
     * guildBankRobberies.
     */
    private static final long GUILD_BANK_ROBBERY_COOLDOWN_MS = 30L * 60L * 1000L;
    /**
     * How long a player must keep lockpicking before tickGuildBankRobberySessions calls
     * robGuildBank.
     */
    private static final long GUILD_BANK_ROBBERY_DURATION_MS = 30L * 1000L;
    /**
     * After a robbery, responders must wait this long before acknowledgeGuildBankRobbery can
     * remove the alert.
     */
    private static final long GUILD_BANK_ACKNOWLEDGE_LOCK_MS = 5L * 1000L;
    /**
     * Delay between the robbery and the first broadcast in tickGuildBankRobberyAlerts; later
     * reminders use the interval below.
     */
    private static final long GUILD_BANK_FIRST_ALERT_DELAY_MS = 20L * 1000L;
    private static final long GUILD_BANK_ALERT_INTERVAL_MS = 30L * 1000L;
    /**
     * Minimum gap between chat-visible denial messages for the same player and target; repeats
     * inside it only go to the action bar.
     */
    private static final long GUILD_BANK_DENIAL_MESSAGE_COOLDOWN_MS = 3_000L;
    /**
     * Squared distance limit used by isStillLockpicking, so the player must stay within 4 blocks
     * of the target point.
     */
    private static final double GUILD_BANK_ROBBERY_MAX_DISTANCE_SQUARED = 16.0D;
    /**
     * Active lockpicking sessions keyed by robberyKey ("playerId:targetKey"); only in memory, so a
     * restart cancels every session.
     */
    private static final Map<String, GuildBankRobberySession> ROBBERY_SESSIONS = new HashMap<>();
    /**
     * Time of the last chat-visible denial per robberyKey, read and written by denied() and
     * trimmed by pruneRuntime.
     */
    private static final Map<String, Long> ROBBERY_DENIAL_MESSAGES = new HashMap<>();

    private EconomyManager() {}

    /**
     * Clears only the in-memory session and denial maps; the balance, cooldowns and alerts in the
     * JSON file are untouched.
     */
    public static void clearRuntime() {
        ROBBERY_SESSIONS.clear();
        ROBBERY_DENIAL_MESSAGES.clear();
    }

    /**
     * Drops denial timestamps older than five minutes so the map does not grow; active sessions
     * are left alone.
     */
    public static void pruneRuntime(long now) {
        long cutoff = now - 5L * 60_000L;
        ROBBERY_DENIAL_MESSAGES.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    public static long getGuildBank(MinecraftServer server) {
        return load(server).guildBank;
    }

    public static long depositGuildBank(MinecraftServer server, long amount) {
        return depositGuildBank(server, amount, "Système");
    }

    /**
     * Negative amounts are clamped to zero rather than rejected, so a history entry is still
     * written with amount 0 in that case.
     */
    public static long depositGuildBank(MinecraftServer server, long amount, String actor) {
        EconomyData data = load(server);
        long cleanAmount = Math.max(0L, amount);
        data.guildBank += cleanAmount;
        addGuildBankHistory(data, "dépôt", actor, cleanAmount, data.guildBank, "Dépôt manuel");
        save(server, data);
        return data.guildBank;
    }

    public static boolean withdrawGuildBank(MinecraftServer server, long amount) {
        return withdrawGuildBank(server, amount, "Système");
    }

    /**
     * All-or-nothing: a non-positive amount or a balance below the amount returns false without
     * saving, and no partial withdrawal happens.
     */
    public static boolean withdrawGuildBank(MinecraftServer server, long amount, String actor) {
        EconomyData data = load(server);
        if (amount <= 0L || data.guildBank < amount) return false;
        data.guildBank -= amount;
        addGuildBankHistory(data, "retrait", actor, amount, data.guildBank, "Retrait manuel");
        save(server, data);
        return true;
    }

    /**
     * Returns the most recent entries in oldest-first order, with the limit clamped to 1..50; for
     * example 200 stored entries and limit 10 give start 190 and the last ten entries.
     */
    public static List<GuildBankHistoryEntry> listGuildBankHistory(MinecraftServer server, int limit) {
        EconomyData data = load(server);
        int cleanLimit = Math.max(1, Math.min(50, limit));
        int start = Math.max(0, data.guildBankHistory.size() - cleanLimit);
        // Copies the subList so callers get a detached list that later history trimming cannot
        // affect.
        return new ArrayList<>(data.guildBankHistory.subList(start, data.guildBankHistory.size()));
    }

    public static EconomySettings settings(MinecraftServer server) {
        EconomyData data = load(server);
        return data.settings();
    }

    /**
     * Clamps the percentage to 0..25, the same range EconomyData.normalize enforces on load.
     */
    public static EconomySettings setMarketTax(MinecraftServer server, int percent) {
        EconomyData data = load(server);
        data.marketTaxPercent = Math.max(0, Math.min(25, percent));
        save(server, data);
        return data.settings();
    }

    /**
     * Stores the normalized coin type and a coin count clamped to 0..999,999; the tax value
     * charged is count times MoneyManager.valueFor of that type.
     */
    public static EconomySettings setPropertyTax(MinecraftServer server, String coinType, int amount) {
        EconomyData data = load(server);
        data.propertyTaxCoinType = MoneyManager.normalizeCoinType(coinType);
        data.propertyTaxCoins = Math.max(0, Math.min(999_999, amount));
        save(server, data);
        return data.settings();
    }

    /**
     * Computes the tax like previewMarketTax, credits it to the bank and logs it at once, with no
     * receipt check, so each call charges again.
     */
    public static MarketTaxResult applyMarketTax(MinecraftServer server, int grossValue, String actor, String details) {
        EconomyData data = load(server);
        int cleanGross = Math.max(0, grossValue);
        if (cleanGross <= 0 || data.marketTaxPercent <= 0) {
            return new MarketTaxResult(cleanGross, 0, cleanGross, data.marketTaxPercent);
        }

        // Tax is rounded up to whole value: for example, gross 101 at 5% gives 5.05, ceil 6, net
        // 95; gross 1 at 1% still yields tax 1 and net 0.
        int taxValue = Math.max(1, (int) Math.ceil(cleanGross * data.marketTaxPercent / 100.0D));
        int netValue = Math.max(0, cleanGross - taxValue);
        data.guildBank += taxValue;
        addGuildBankHistory(data, "taxe marché", actor, taxValue, data.guildBank, safeText(details, "Boutique"));
        save(server, data);
        return new MarketTaxResult(cleanGross, taxValue, netValue, data.marketTaxPercent);
    }

    /**
     * Same arithmetic as applyMarketTax but changes nothing and saves nothing, so callers can show
     * the split before committing.
     */
    public static MarketTaxResult previewMarketTax(MinecraftServer server, int grossValue) {
        EconomyData data = load(server);
        int cleanGross = Math.max(0, grossValue);
        if (cleanGross <= 0 || data.marketTaxPercent <= 0) {
            return new MarketTaxResult(cleanGross, 0, cleanGross, data.marketTaxPercent);
        }
        int taxValue = Math.max(1, (int) Math.ceil(cleanGross * data.marketTaxPercent / 100.0D));
        return new MarketTaxResult(cleanGross, taxValue, Math.max(0, cleanGross - taxValue), data.marketTaxPercent);
    }

    /**
     * Fixes the tax amount from the current rate first, then posts it at most once under
     * transactionId through applyFixedMarketTaxOnce.
     */
    public static synchronized boolean applyMarketTaxOnce(MinecraftServer server, String transactionId,
            int grossValue, String actor, String details) {
        MarketTaxResult tax = previewMarketTax(server, grossValue);
        return applyFixedMarketTaxOnce(server, transactionId, tax.taxValue(), actor, details);
    }

    /**
     * Idempotent per transaction id: an id already in the receipts returns true without a second
     * credit, so a retried sale is taxed once.
     */
    public static synchronized boolean applyFixedMarketTaxOnce(MinecraftServer server, String transactionId,
            int taxValue, String actor, String details) {
        // Only canonical UUID strings are accepted, matching what normalize keeps when reloading
        // receipts.
        if (!validTransactionId(transactionId)) return false;
        EconomyData data = load(server);
        if (data.marketTaxReceipts.contains(transactionId)) return true;
        if (data.marketTaxReceipts.size() >= MAX_MARKET_TAX_RECEIPTS) return false;
        int cleanTax = Math.max(0, taxValue);
        if (cleanTax > 0) {
            // Refuses a credit that would overflow the long balance, and then records no receipt.
            if (cleanTax > Long.MAX_VALUE - data.guildBank) return false;
            data.guildBank += cleanTax;
            addGuildBankHistory(data, "taxe marché", actor, cleanTax, data.guildBank,
                    safeText(details, "Boutique"));
        }
        // The receipt is added even when the tax is zero, so a later call with a non-zero amount
        // for the same id is still treated as already paid.
        data.marketTaxReceipts.add(transactionId);
        // The result reflects whether the file was written; on failure save invalidates the stored
        // file so the unsaved receipt is not kept.
        return save(server, data);
    }

    public static synchronized boolean hasMarketTaxReceipt(MinecraftServer server, String transactionId) {
        return validTransactionId(transactionId) && load(server).marketTaxReceipts.contains(transactionId);
    }

    /**
     * Keeps only receipts whose ids are in the given set; a null set is treated as empty and
     * removes every receipt.
     */
    public static synchronized boolean retainMarketTaxReceipts(MinecraftServer server, Set<String> retained) {
        EconomyData data = load(server);
        Set<String> safe = retained == null ? Set.of() : retained;
        data.marketTaxReceipts.removeIf(id -> !safe.contains(id));
        return save(server, data);
    }

    /**
     * Charges the configured property tax once per owned property, not once per owner, so an owner
     * of three properties pays three times.
     */
    public static PropertyTaxResult collectPropertyTaxes(MinecraftServer server, String actor) {
        EconomyData data = load(server);
        int taxValue = data.propertyTaxValue();
        if (taxValue <= 0) {
            return new PropertyTaxResult(0, 0, 0L, data.propertyTaxText());
        }

        int paid = 0;
        int failed = 0;
        long collected = 0L;
        for (PropertyManager.Property property : PropertyManager.list(server)) {
            // Properties with no owner code are skipped and counted neither as paid nor as failed.
            if (property.ownerCode <= 0) continue;
            // Single-element array because the lambda can only write to captured state through an
            // effectively final reference.
            boolean[] paidProperty = new boolean[] {false};
            boolean found = RpDataManager.updateProfileByCode(server, property.ownerCode, profile -> {
                if (profile.withdrawBank(taxValue)) {
                    paidProperty[0] = true;
                }
            });
            // Failure covers both a missing profile and a bank balance too low for withdrawBank;
            // neither case charges a partial amount.
            if (found && paidProperty[0]) {
                paid++;
                collected += taxValue;
            } else {
                failed++;
            }
        }
        // The bank and history are only saved when something was collected, so a run where
        // everyone fails leaves no history entry.
        if (collected > 0L) {
            data.guildBank += collected;
            addGuildBankHistory(data, "taxe foncière", actor, collected, data.guildBank,
                    paid + " propriété(s) payée(s), " + failed + " impayée(s)");
            save(server, data);
        }
        return new PropertyTaxResult(paid, failed, collected, data.propertyTaxText());
    }

    /**
     * Pays a contract from the guild bank into the bank account of the profile with the given
     * code.
     */
    public static ContractPaymentResult payContract(MinecraftServer server, int code, String coinType, int amount,
            String reason, String actor) {
        if (code <= 0) return ContractPaymentResult.error("Code invalide.", getGuildBank(server));
        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
        // Coin count is clamped to 1..999,999 and multiplied by the coin type's unit value, e.g. 3
        // coins of a type worth 5 give 15.
        int cleanAmount = Math.max(1, Math.min(999_999, amount));
        int value = cleanAmount * MoneyManager.valueFor(normalizedCoinType);

        EconomyData data = load(server);
        // Balance is checked before touching the profile so an insufficient bank never credits the
        // recipient.
        if (data.guildBank < value) {
            return ContractPaymentResult.error("La Banque de Guilde ne contient pas assez de monnaie.", data.guildBank);
        }

        // The recipient is credited first; the bank is only debited after updateProfileByCode
        // reports that a profile was found.
        boolean updated = RpDataManager.updateProfileByCode(server, code, profile -> profile.depositBank(value));
        if (!updated) {
            return ContractPaymentResult.error("Aucun profil trouvé avec ce code.", data.guildBank);
        }

        data.guildBank -= value;
        // Codes are zero-padded to four digits in both the history and the reply, e.g. 42 becomes
        // "0042".
        String details = "Contrat code " + String.format(Locale.ROOT, "%04d", code)
                + " : " + safeText(reason, "Contrat RP");
        addGuildBankHistory(data, "contrat", actor, value, data.guildBank, details);
        save(server, data);
        return new ContractPaymentResult(true, MoneyManager.describeCoins(cleanAmount, normalizedCoinType)
                + " versée(s) en banque au code " + String.format(Locale.ROOT, "%04d", code) + ".", data.guildBank);
    }

    /**
     * Records a position as the guild bank chest; if the block there is neither the guild safe
     * block nor a block entity of type class_1263, a default block state from
     * class_2246.field_10034 is placed first.
     */
    public static EconomySettings setGuildBankChest(class_3218 world, class_2338 pos) {
        EconomyData data = load(world.method_8503());
        class_2338 cleanPos = pos.method_10062();
        if (!world.method_8320(cleanPos).method_27852(ModBlocks.COFFRE_FORT_GUILDE)
                && !(world.method_8321(cleanPos) instanceof class_1263)) {
            world.method_8501(cleanPos, class_2246.field_10034.method_9564());
        }
        data.guildBankChestDefined = true;
        // The world is stored as its identifier string so isGuildBankChest can compare it after a
        // reload.
        data.guildBankChestWorld = world.method_27983().method_29177().toString();
        data.guildBankChestX = cleanPos.method_10263();
        data.guildBankChestY = cleanPos.method_10264();
        data.guildBankChestZ = cleanPos.method_10260();
        save(world.method_8503(), data);
        return data.settings();
    }

    /**
     * Only clears the defined flag; the last world and coordinates stay in the file and still show
     * in settings.
     */
    public static EconomySettings clearGuildBankChest(MinecraftServer server) {
        EconomyData data = load(server);
        data.guildBankChestDefined = false;
        save(server, data);
        return data.settings();
    }

    /**
     * Matches only when a chest is defined and both the world id and all three coordinates are
     * equal.
     */
    public static boolean isGuildBankChest(class_3218 world, class_2338 pos) {
        EconomyData data = load(world.method_8503());
        return data.guildBankChestDefined
                && data.guildBankChestWorld.equals(world.method_27983().method_29177().toString())
                && data.guildBankChestX == pos.method_10263()
                && data.guildBankChestY == pos.method_10264()
                && data.guildBankChestZ == pos.method_10260();
    }

    /**
     * An NPC is a robbery target only when its role string is exactly "coffrebanque".
     */
    public static boolean isGuildBankRobberyTarget(NpcManager.Npc npc) {
        return npc != null && npc.role != null && "coffrebanque".equals(npc.role);
    }


    /**
     * NPC entry point: rejects non-target NPCs with a chat-visible error before building a target
     * from the NPC's own position.
     */
    public static RobberyStartResult beginGuildBankRobbery(class_3222 player, NpcManager.Npc npc) {
        if (!isGuildBankRobberyTarget(npc)) return RobberyStartResult.errorResult("Ce PNJ ne peut pas être crocheté.");
        return beginGuildBankRobbery(player, GuildBankRobberyTarget.forNpc(npc));
    }

    /**
     * Block entry point: the block at pos must be the guild safe block, otherwise a chat-visible
     * error is returned.
     */
    public static RobberyStartResult beginGuildBankRobbery(class_3222 player, class_3218 world, class_2338 pos) {
        if (world == null || pos == null || !world.method_8320(pos).method_27852(ModBlocks.COFFRE_FORT_GUILDE)) {
            return RobberyStartResult.errorResult("Ce coffre ne peut pas être crocheté.");
        }
        return beginGuildBankRobbery(player, GuildBankRobberyTarget.forBlock(world, pos.method_10062()));
    }

    /**
     * Shared start logic; a second start for the same player and target only refreshes the
     * progress display and returns a quiet result instead of restarting the timer.
     */
    private static RobberyStartResult beginGuildBankRobbery(class_3222 player, GuildBankRobberyTarget target) {
        String key = robberyKey(player, target.sessionKey());
        if (ROBBERY_SESSIONS.containsKey(key)) {
            sendRobberyProgress(player, ROBBERY_SESSIONS.get(key), System.currentTimeMillis());
            return RobberyStartResult.quietResult();
        }
        RpProfile profile = RpDataManager.get(player);
        // Denials go through denied() so repeated attempts within three seconds do not spam chat.
        if (!profile.isFirstJoinCompleted()) return denied(key, player, "Vous devez d'abord créer votre personnage.");
        EconomyData data = load(player.method_5682());
        long now = System.currentTimeMillis();
        // Cooldown is the last successful robbery time plus 30 minutes; no stored time means 0, so
        // the check passes.
        long last = data.guildBankRobberies.getOrDefault(player.method_5845(), 0L);
        long remaining = last + GUILD_BANK_ROBBERY_COOLDOWN_MS - now;
        if (remaining > 0L) return denied(key, player, "Crochetage impossible : réessayez dans " + formatRemaining(remaining) + ".");
        // A bank holding less than 5 cannot be robbed, matching the 5-unit minimum loot in
        // robGuildBank.
        if (data.guildBank < 5L) return denied(key, player, "Ce coffre bancaire ne contient rien à crocheter.");
        // Only the start time is stored; the payout is computed later from the bank balance at
        // completion.
        GuildBankRobberySession session = new GuildBankRobberySession(player.method_5667(), target, now);
        ROBBERY_SESSIONS.put(key, session);
        player.method_7353(RpText.coin("Crochetage lancé : restez accroupi près du coffre pendant 30 secondes."), false);
        sendRobberyProgress(player, session, now);
        player.method_17356(class_3417.field_24063, class_3419.field_15248, 0.7F, 0.8F);
        return RobberyStartResult.startedResult();
    }

    /**
     * Must be called periodically: it ends sessions whose player left, whose target vanished or
     * who stopped lockpicking, and pays out sessions that reached 30 seconds.
     */
    public static void tickGuildBankRobberySessions(MinecraftServer server) {
        if (ROBBERY_SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // An explicit iterator is used so entries can be removed while looping over the map.
        Iterator<Map.Entry<String, GuildBankRobberySession>> iterator = ROBBERY_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, GuildBankRobberySession> entry = iterator.next();
            GuildBankRobberySession session = entry.getValue();
            class_3222 player = server.method_3760().method_14602(session.playerUuid);
            // The target is re-resolved each pass, so an NPC that moved or a safe block that was
            // broken is noticed.
            GuildBankRobberyTarget target = session.target.resolve(server);
            // A player who went offline loses the session silently, with no message or sound.
            if (player == null) {
                iterator.remove();
                continue;
            }
            if (target == null) {
                player.method_7353(RpText.error("Crochetage interrompu : le coffre n'est plus accessible."), true);
                player.method_17356(class_3417.field_14731, class_3419.field_15248, 0.6F, 0.8F);
                iterator.remove();
                continue;
            }
            if (!isStillLockpicking(player, target)) {
                player.method_7353(RpText.error("Crochetage interrompu."), true);
                player.method_17356(class_3417.field_14731, class_3419.field_15248, 0.6F, 0.8F);
                iterator.remove();
                continue;
            }
            long elapsed = now - session.startedAt;
            // The session is removed before robGuildBank runs, so a failed payout also ends it and
            // the player must start again.
            if (elapsed >= GUILD_BANK_ROBBERY_DURATION_MS) {
                iterator.remove();
                // robGuildBank re-checks the cooldown and balance because both may have changed
                // during the 30 seconds.
                GuildBankRobberyResult result = robGuildBank(player, target);
                player.method_7353(result.success() ? RpText.coin(result.message()) : RpText.error(result.message()), false);
                player.method_17356(result.success() ? class_3417.field_24063 : class_3417.field_14731,
                        class_3419.field_15248, 0.8F, result.success() ? 1.25F : 0.8F);
            } else {
                sendRobberyProgress(player, session, now);
            }
        }
    }

    /**
     * Public NPC overload that performs the payout directly, without the lockpicking session.
     */
    public static GuildBankRobberyResult robGuildBank(class_3222 player, NpcManager.Npc npc) {
        if (npc == null) return GuildBankRobberyResult.error("PNJ bancaire introuvable.");
        return robGuildBank(player, GuildBankRobberyTarget.forNpc(npc));
    }

    /**
     * Computes the loot, gives it to the player, debits the bank, starts the cooldown, stores an
     * alert, writes history and an audit line, and saves.
     */
    private static GuildBankRobberyResult robGuildBank(class_3222 player, GuildBankRobberyTarget target) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return GuildBankRobberyResult.error("Vous devez d'abord créer votre personnage.");

        EconomyData data = load(player.method_5682());
        long now = System.currentTimeMillis();
        long last = data.guildBankRobberies.getOrDefault(player.method_5845(), 0L);
        long remaining = last + GUILD_BANK_ROBBERY_COOLDOWN_MS - now;
        if (remaining > 0L) {
            return GuildBankRobberyResult.error("Crochetage impossible : réessayez dans " + formatRemaining(remaining) + ".");
        }
        if (data.guildBank < 5L) {
            return GuildBankRobberyResult.error("La Banque de Guilde est trop vide pour être crochetée.");
        }

        // Players whose normalized job is bandit or tueuraventurier take 25% of the bank, everyone
        // else 10%.
        int percent = isExperiencedThief(profile) ? 25 : 10;
        // Loot is rounded down to a multiple of 5 with a floor of 5: bank 1234 at 10% gives 123,
        // then 120; bank 30 at 10% gives 3, then 0, raised to 5.
        long rawValue = data.guildBank * percent / 100L;
        int requestedValue = (int) Math.min(Integer.MAX_VALUE, Math.max(5L, (rawValue / 5L) * 5L));
        // Only what MoneyManager.giveToInventory reports as inserted is taken from the bank, so a
        // partly full inventory takes less.
        int insertedValue = MoneyManager.giveToInventory(player, requestedValue);
        // Nothing inserted means no debit, no cooldown and no alert.
        if (insertedValue <= 0) {
            return GuildBankRobberyResult.error("Votre sac est trop plein pour emporter le butin.");
        }

        data.guildBank = Math.max(0L, data.guildBank - insertedValue);
        // The cooldown starts only after a successful payout.
        data.guildBankRobberies.put(player.method_5845(), now);
        GuildBankAlert alert = new GuildBankAlert();
        // Block targets have npcId 0; the alert is stored under alertKey, so a new robbery of the
        // same target replaces its older alert.
        alert.npcId = Math.max(0, target.npcId());
        alert.npcName = target.displayName();
        alert.thiefName = profile.getDisplayName(player.method_5477().getString());
        alert.thiefCode = profile.getFormattedCode();
        alert.value = insertedValue;
        alert.createdAt = now;
        // Responders cannot clear the alert for five seconds; the first broadcast comes after
        // twenty.
        alert.acknowledgeAfter = now + GUILD_BANK_ACKNOWLEDGE_LOCK_MS;
        alert.nextAlertAt = now + GUILD_BANK_FIRST_ALERT_DELAY_MS;
        data.guildBankAlerts.put(target.alertKey(), alert);
        // The actor field stores thief name and code, but GuildBankHistoryEntry.format shows "vol"
        // entries as "Auteur inconnu".
        addGuildBankHistory(data, "vol", alert.thiefName + " (" + alert.thiefCode + ")", insertedValue,
                data.guildBank, target.historyLabel());
        save(player.method_5682(), data);
        StaffAuditLogger.log(player.method_5682(), "economie", "Système",
                "Vol Banque de Guilde : " + MoneyManager.describeValue(insertedValue)
                        + " depuis " + target.historyLabel());
        return GuildBankRobberyResult.success(insertedValue, percent, data.guildBank);
    }

    /**
     * Returns false when the NPC is null so callers can fall back to other interaction handling.
     */
    public static boolean acknowledgeGuildBankRobbery(class_3222 player, NpcManager.Npc npc) {
        if (npc == null) return false;
        return acknowledgeGuildBankRobbery(player, GuildBankRobberyTarget.forNpc(npc));
    }

    /**
     * Returns false unless the block at pos is the guild safe block.
     */
    public static boolean acknowledgeGuildBankRobbery(class_3222 player, class_3218 world, class_2338 pos) {
        if (world == null || pos == null || !world.method_8320(pos).method_27852(ModBlocks.COFFRE_FORT_GUILDE)) return false;
        return acknowledgeGuildBankRobbery(player, GuildBankRobberyTarget.forBlock(world, pos.method_10062()));
    }

    /**
     * Returns true whenever an alert exists for the target and the player may respond, including
     * while the alert is still locked.
     */
    private static boolean acknowledgeGuildBankRobbery(class_3222 player, GuildBankRobberyTarget target) {
        // Only staff or guild managers with a completed profile and a guild card may respond;
        // others get false and no message.
        if (!canRespondToGuildBankAlert(player)) return false;

        EconomyData data = load(player.method_5682());
        GuildBankAlert alert = data.guildBankAlerts.get(target.alertKey());
        if (alert == null) return false;

        // While within the five-second lock the player gets the remaining time and the alert stays
        // stored.
        long remaining = alert.acknowledgeAfter - System.currentTimeMillis();
        if (remaining > 0L) {
            player.method_7353(RpText.error("Alerte bancaire verrouillée : intervention possible dans "
                    + formatRemaining(remaining) + "."), true);
            player.method_17356(class_3417.field_14731, class_3419.field_15248, 0.55F, 0.75F);
            return true;
        }

        String responder = RpDataManager.get(player).getDisplayName(player.method_5477().getString());
        // The alert is removed, logged with amount 0 and saved before the resolution message is
        // broadcast to every responder.
        GuildBankAlert removed = data.guildBankAlerts.remove(target.alertKey());
        addGuildBankHistory(data, "alerte prise en charge", responder, 0L, data.guildBank,
                target.historyLabel());
        save(player.method_5682(), data);
        broadcastGuildBankAlert(player.method_5682(),
                "Banque de Guilde >> Alerte prise en charge par " + responder + " auprès du coffre bancaire "
                        + removed.npcName + ".");
        return true;
    }

    public static int forceStopGuildBankAlerts(MinecraftServer server) {
        return forceStopGuildBankAlerts(server, "Système");
    }

    /**
     * Removes every pending alert at once; with none pending it returns 0 without writing history
     * or saving.
     */
    public static int forceStopGuildBankAlerts(MinecraftServer server, String actor) {
        EconomyData data = load(server);
        int count = data.guildBankAlerts.size();
        if (count <= 0) return 0;
        data.guildBankAlerts.clear();
        addGuildBankHistory(data, "alerte forcée", actor, 0L, data.guildBank, count + " alerte(s) stoppée(s)");
        save(server, data);
        return count;
    }

    /**
     * Broadcasts each alert whose nextAlertAt has passed and pushes it 30 seconds ahead; alerts
     * stay until acknowledged or force-stopped.
     */
    public static void tickGuildBankRobberyAlerts(MinecraftServer server) {
        EconomyData data = load(server);
        if (data.guildBankAlerts.isEmpty()) return;
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (GuildBankAlert alert : data.guildBankAlerts.values()) {
            if (alert.nextAlertAt > now) continue;
            // The first broadcast has no prefix tag; every later one is marked as a reminder using
            // reminderCount.
            String prefix = alert.reminderCount > 0 ? "[RAPPEL] URGENT >> " : "URGENT >> ";
            broadcastGuildBankAlert(server, prefix
                    + "Vol dans la Banque de la Guilde d'Renrenix. Veuillez vite vous diriger vers le coffre bancaire "
                    + alert.npcName + " !");
            alert.reminderCount++;
            alert.nextAlertAt = now + GUILD_BANK_ALERT_INTERVAL_MS;
            changed = true;
        }
        // Saves only when at least one alert fired, so idle calls do not write the file.
        if (changed) save(server, data);
    }

    /**
     * Reports base pay, reputation-adjusted pay, time until the next claim and the interval, which
     * is raised to at least one minute.
     */
    public static SalaryInfo salaryInfo(MinecraftServer server, UUID uuid, String job,
            int reputation, long intervalMillis) {
        EconomyData data = load(server);
        int baseAmount = baseSalaryForJob(job);
        int amount = salaryForJob(job, reputation, RenrenixConfig.get(server).salaryProgression);
        long lastClaim = data.salaryClaims.getOrDefault(uuid.toString(), 0L);
        // A player with no stored claim, or one reset to 0, gets 0 remaining.
        long remaining = lastClaim <= 0L ? 0L
                : Math.max(0L, lastClaim + sanitizeInterval(intervalMillis) - System.currentTimeMillis());
        return new SalaryInfo(baseAmount, amount, remaining, sanitizeInterval(intervalMillis));
    }

    /**
     * Defaults to reputation 0 and a 24-hour interval.
     */
    public static SalaryInfo salaryInfo(MinecraftServer server, UUID uuid, String job) {
        return salaryInfo(server, uuid, job, 0, 24L * 60L * 60L * 1000L);
    }

    /**
     * Pays every online player with a completed profile whose last salary is older than the
     * interval; does nothing when money or automatic salaries are disabled.
     */
    public static void tickAutomaticSalaries(MinecraftServer server, RenrenixConfig config) {
        if (!config.moneyEnabled || !config.automaticSalariesEnabled) return;

        EconomyData data = load(server);
        long now = System.currentTimeMillis();
        // Ticks are converted at 50 ms each: 72,000 ticks become 3,600,000 ms, one hour; values
        // under a minute are raised to one minute.
        long interval = sanitizeInterval(config.salaryIntervalTicks * 50L);
        boolean changed = false;

        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            if (!profile.isFirstJoinCompleted()) continue;

            String key = player.method_5667().toString();
            Long lastSalary = data.salaryClaims.get(key);
            // A player seen for the first time is only stamped with the current time, so the first
            // pay comes one full interval later.
            if (lastSalary == null) {
                data.salaryClaims.put(key, now);
                changed = true;
                continue;
            }

            // A stored 0, written by resetSalaryCooldown, skips the interval check and pays on
            // this pass.
            if (lastSalary > 0L && now - lastSalary < interval) continue;

            int amount = salaryForJob(profile.getJob(), profile.getReputation(),
                    config.salaryProgression);
            // Jobs whose computed salary is 0 still get their timestamp updated so they are not
            // rechecked every pass.
            if (amount > 0) {
                profile.depositBank(amount);
                RpDataManager.save(player);
                player.method_7353(RpText.salary("+" + MoneyManager.describeValue(amount)), true);
            }
            data.salaryClaims.put(key, now);
            changed = true;
        }

        if (changed) save(server, data);
    }

    /**
     * Sets the claim time to 0 rather than removing it, so the next automatic pass pays at once
     * instead of treating the player as new.
     */
    public static boolean resetSalaryCooldown(MinecraftServer server, UUID uuid) {
        EconomyData data = load(server);
        data.salaryClaims.put(uuid.toString(), 0L);
        save(server, data);
        return true;
    }

    /**
     * Clears the stored cooldown and also any active session and denial timestamps for this
     * player.
     */
    public static boolean resetGuildBankRobberyCooldown(MinecraftServer server, UUID uuid) {
        EconomyData data = load(server);
        data.guildBankRobberies.remove(uuid.toString());
        save(server, data);
        ROBBERY_SESSIONS.entrySet().removeIf(entry -> entry.getValue().playerUuid.equals(uuid));
        // Denial keys start with the player id followed by a colon, as built by robberyKey.
        ROBBERY_DENIAL_MESSAGES.keySet().removeIf(key -> key.startsWith(uuid + ":"));
        return true;
    }

    /**
     * Removes the player's salary and robbery timestamps and ends their runtime robbery state;
     * returns false for null input or a failed save.
     */
    public static boolean resetPlayer(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return false;
        EconomyData data = load(server);
        String key = uuid.toString();
        boolean hadSalaryClaim = data.salaryClaims.containsKey(key);
        Long previousSalaryClaim = data.salaryClaims.remove(key);
        boolean hadRobberyCooldown = data.guildBankRobberies.containsKey(key);
        Long previousRobberyCooldown = data.guildBankRobberies.remove(key);
        // With nothing stored there is nothing to save, so only the runtime maps are cleared.
        if (!hadSalaryClaim && !hadRobberyCooldown) {
            ROBBERY_SESSIONS.entrySet().removeIf(entry -> entry.getValue().playerUuid.equals(uuid));
            ROBBERY_DENIAL_MESSAGES.keySet().removeIf(entry -> entry.startsWith(uuid + ":"));
            return true;
        }
        if (save(server, data)) {
            ROBBERY_SESSIONS.entrySet().removeIf(entry -> entry.getValue().playerUuid.equals(uuid));
            ROBBERY_DENIAL_MESSAGES.keySet().removeIf(entry -> entry.startsWith(uuid + ":"));
            return true;
        }
        // On a failed save the removed entries are put back into this loaded object and the stored
        // file is invalidated, and runtime sessions are kept.
        restoreEntry(data.salaryClaims, key, hadSalaryClaim, previousSalaryClaim);
        restoreEntry(data.guildBankRobberies, key, hadRobberyCooldown, previousRobberyCooldown);
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * Undoes a remove: puts back the old value if the key existed before, otherwise removes it
     * again, so a stored null value is also restored.
     */
    private static <T> void restoreEntry(Map<String, T> values, String key, boolean existed, T previousValue) {
        if (existed) values.put(key, previousValue);
        else values.remove(key);
    }

    /**
     * Pays one salary immediately regardless of the interval and restarts the salary timer from
     * now.
     */
    public static SalaryPayment forceSalary(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        // Failure results carry the current bank balance and amount 0; nothing is saved.
        if (!profile.isFirstJoinCompleted()) return new SalaryPayment(false, 0, profile.getBank());
        int amount = salaryForJob(profile.getJob(), profile.getReputation(),
                RenrenixConfig.get(player.method_5682()).salaryProgression);
        if (amount <= 0) return new SalaryPayment(false, 0, profile.getBank());
        profile.depositBank(amount);
        RpDataManager.save(player);

        EconomyData data = load(player.method_5682());
        data.salaryClaims.put(player.method_5667().toString(), System.currentTimeMillis());
        save(player.method_5682(), data);
        return new SalaryPayment(true, amount, profile.getBank());
    }

    /**
     * Uses default progression settings, so reputation is scaled by the defaults rather than the
     * server config.
     */
    public static int salaryForJob(String job, int reputation) {
        return salaryForJob(job, reputation, new RenrenixConfig.SalaryProgressionSettings());
    }

    /**
     * Scales base pay by the reputation modifier and rounds to coin value: base 35 with +10% gives
     * 38.5, rounded to 39, then to 40.
     */
    public static int salaryForJob(String job, int reputation,
            RenrenixConfig.SalaryProgressionSettings settings) {
        int base = baseSalaryForJob(job);
        if (base <= 0) return 0;
        // A null settings object falls back to the defaults.
        RenrenixConfig.SalaryProgressionSettings effective = settings == null
                ? new RenrenixConfig.SalaryProgressionSettings() : settings;
        int modifierPercent = effective.modifierPercentFor(reputation);
        long adjusted = Math.round(base * ((100.0D + modifierPercent) / 100.0D));
        // The adjusted value is clamped to 0..Integer.MAX_VALUE before the int cast.
        return roundToCoinValue((int) Math.max(0L, Math.min(Integer.MAX_VALUE, adjusted)));
    }

    public static int salaryForJob(String job) {
        return salaryForJob(job, 0);
    }

    /**
     * Matches the normalized job id; any job not listed, including an empty one, gets 5.
     */
    public static int baseSalaryForJob(String job) {
        return switch (JobType.normalize(job)) {
            case "maitreguilde" -> 70;
            case "officierguilde", "tresorierguilde", "coordinateurguilde" -> 50;
            case "ambassadeurguilde", "infirmierguilde", "membreastrakana", "receptionguilde" -> 35;
            case "paladin", "chevalier", "samurai", "cuirasse", "archer", "mage" -> 20;
            case "alchimiste", "chaman", "tavernier", "forgeron" -> 15;
            case "bandit", "tueuraventurier" -> 5;
            case "civil" -> 5;
            default -> 5;
        };
    }


    /**
     * Rounds to the nearest multiple of 5 with a floor of 5 for positive input: 12 gives 10, 13
     * gives 15, 2 gives 5; zero or less gives 0.
     */
    private static int roundToCoinValue(int value) {
        if (value <= 0) return 0;
        return Math.max(5, Math.round(value / 5.0F) * 5);
    }

    /**
     * Raises any interval below one minute, including negative ones, to 60,000 ms.
     */
    private static long sanitizeInterval(long intervalMillis) {
        return Math.max(60_000L, intervalMillis);
    }

    private static boolean isExperiencedThief(RpProfile profile) {
        String job = JobType.normalize(profile.getJob());
        return "bandit".equals(job) || "tueuraventurier".equals(job);
    }


    /**
     * The first denial per key within three seconds returns an error result shown in chat and
     * stamps the time; a repeat inside that window goes only to the action bar and returns quiet.
     */
    private static RobberyStartResult denied(String key, class_3222 player, String message) {
        long now = System.currentTimeMillis();
        long last = ROBBERY_DENIAL_MESSAGES.getOrDefault(key, 0L);
        if (now - last < GUILD_BANK_DENIAL_MESSAGE_COOLDOWN_MS) {
            player.method_7353(RpText.error(message), true);
            return RobberyStartResult.quietResult();
        }
        ROBBERY_DENIAL_MESSAGES.put(key, now);
        return RobberyStartResult.errorResult(message);
    }

    /**
     * Lockpicking continues only while the player keeps the state checked by method_5715 (the
     * start message asks them to stay crouched), is in the target's world and within 4 blocks of
     * its point.
     */
    private static boolean isStillLockpicking(class_3222 player, GuildBankRobberyTarget target) {
        if (!player.method_5715()) return false;
        String playerWorld = player.method_37908().method_27983().method_29177().toString();
        if (!playerWorld.equals(target.world())) return false;
        return player.method_5649(target.x(), target.y(), target.z()) <= GUILD_BANK_ROBBERY_MAX_DISTANCE_SQUARED;
    }

    /**
     * Shows a progress percentage in the action bar, capped at 99 so 100 never appears before the
     * payout.
     */
    private static void sendRobberyProgress(class_3222 player, GuildBankRobberySession session, long now) {
        // For example, 15,000 ms elapsed of 30,000 gives 50% and step 5.
        int progress = (int) Math.min(99L, Math.max(0L, ((now - session.startedAt) * 100L) / GUILD_BANK_ROBBERY_DURATION_MS));
        int step = progress / 10;
        // Skips the update when the tens step has not changed and less than 900 ms passed;
        // lastProgressStep starts at -1, so the first call always sends.
        if (step == session.lastProgressStep && now - session.lastActionBarAt < 900L) return;
        session.lastProgressStep = step;
        session.lastActionBarAt = now;
        player.method_7353(RpText.coin("Crochetage du coffre : " + progress + "%"), true);
        // A sound plays on sent updates at 10%, 20% and so on, its pitch rising with progress.
        if (progress > 0 && progress % 10 == 0) {
            player.method_17356(class_3417.field_24063, class_3419.field_15248, 0.35F, 0.75F + progress / 100F);
        }
    }

    /**
     * Joins the player's string id and the target key with a colon; the reset methods depend on
     * this prefix format.
     */
    private static String robberyKey(class_3222 player, String targetKey) {
        return player.method_5845() + ":" + targetKey;
    }

    /**
     * Sends staff and guild managers a summary of a robbery with amount, percentage and remaining
     * balance, plus the alert sound.
     */
    private static void alertGuildBankRobbery(class_3222 thief, RpProfile profile, int value, int percent, long remainingBank) {
        for (class_3222 player : thief.method_5682().method_3760().method_14571()) {
            RpProfile receiver = RpDataManager.get(player);
            boolean guildManager = receiver.isFirstJoinCompleted() && receiver.hasGuildCard()
                    && JobType.isGuildManager(receiver.getJob());
            if (!RenrenixPermissions.isStaff(player) && !guildManager) continue;
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.staff("Banque de Guilde >> Un coffre bancaire a été crocheté. Somme volée : "
                    + MoneyManager.describeValue(value) + " (" + percent + "%). Solde restant : "
                    + MoneyManager.describeValue(remainingBank) + "."));
            playGuildBankAlertSound(player);
        }
    }

    /**
     * Sends to every player allowed to respond; urgent messages get the alarm sounds, all others
     * the resolved sounds.
     */
    private static void broadcastGuildBankAlert(MinecraftServer server, String message) {
        String cleanMessage = cleanGuildBankMessage(message);
        boolean urgent = isUrgentGuildBankAlert(cleanMessage);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!canRespondToGuildBankAlert(player)) continue;
            ChatChannelServerNetworking.send(player, ChatChannel.RP, guildBankAlertText(cleanMessage));
            if (urgent) {
                playGuildBankAlertSound(player);
            } else {
                playGuildBankResolvedSound(player);
            }
        }
    }

    /**
     * Strips the target name after "coffre bancaire" up to the next sentence mark: "coffre
     * bancaire Banque Nord !" becomes "coffre bancaire!".
     */
    private static String cleanGuildBankMessage(String message) {
        return message.replaceAll("coffre bancaire\\s+[^.!?]+([.!?])", "coffre bancaire$1");
    }

    /**
     * Urgent messages use RpText.readable with a fixed formatting value; others use the staff
     * style.
     */
    private static net.minecraft.class_5250 guildBankAlertText(String message) {
        if (isUrgentGuildBankAlert(message)) {
            return RpText.readable(message, net.minecraft.class_124.field_1061);
        }
        return RpText.staff(message);
    }

    /**
     * Urgency is read from the message prefixes written by tickGuildBankRobberyAlerts.
     */
    private static boolean isUrgentGuildBankAlert(String message) {
        return message.startsWith("URGENT >>") || message.startsWith("[RAPPEL] URGENT >>");
    }

    /**
     * Staff always qualify; anyone else needs a completed profile, a guild card and a job that
     * JobType counts as a guild manager.
     */
    private static boolean canRespondToGuildBankAlert(class_3222 player) {
        if (RenrenixPermissions.isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted() && profile.hasGuildCard()
                && JobType.isGuildManager(profile.getJob());
    }

    private static void playGuildBankAlertSound(class_3222 player) {
        player.method_17356(class_3417.field_14792, class_3419.field_15248, 1.25F, 0.55F);
        player.method_17356(class_3417.field_14833, class_3419.field_15248, 1.15F, 0.65F);
        player.method_17356(class_3417.field_14624.comp_349(), class_3419.field_15248, 1.20F, 0.45F);
    }

    private static void playGuildBankResolvedSound(class_3222 player) {
        player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15248, 0.65F, 1.15F);
        player.method_17356(class_3417.field_15114.comp_349(), class_3419.field_15248, 0.50F, 1.35F);
    }

    /**
     * Appends one history entry with blank text replaced by defaults and negative amounts clamped
     * to 0, then drops the oldest entries past the limit.
     */
    private static void addGuildBankHistory(EconomyData data, String type, String actor, long amount,
            long balance, String details) {
        GuildBankHistoryEntry entry = new GuildBankHistoryEntry();
        entry.time = System.currentTimeMillis();
        entry.type = safeText(type, "action");
        entry.actor = safeText(actor, "Système");
        entry.amount = Math.max(0L, amount);
        entry.balance = Math.max(0L, balance);
        entry.details = safeText(details, "");
        data.guildBankHistory.add(entry);
        while (data.guildBankHistory.size() > GUILD_BANK_HISTORY_LIMIT) {
            data.guildBankHistory.remove(0);
        }
    }

    /**
     * Null or blank becomes the fallback; other text is returned trimmed.
     */
    private static String safeText(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        return value.trim();
    }

    /**
     * Uses the server's default time zone; a time of 0 or less, as left by normalize for missing
     * values, shows "date inconnue".
     */
    private static String formatHistoryTime(long millis) {
        if (millis <= 0L) return "date inconnue";
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .format(HISTORY_DATE_FORMAT);
    }


    /**
     * Rounds up to whole seconds with a minimum of 1: 61,500 ms gives 62 s, shown as "1m 2s"; 400
     * ms shows "1s".
     */
    private static String formatRemaining(long millis) {
        long seconds = Math.max(1L, (long) Math.ceil(millis / 1000.0D));
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        if (minutes > 0L) return minutes + "m " + remainingSeconds + "s";
        return remainingSeconds + "s";
    }

    /**
     * Accepts only strings equal to UUID.toString of their own parse, so an uppercase UUID fails
     * because toString yields lowercase.
     */
    private static boolean validTransactionId(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Reads economy.json through SafeJsonStorage, passing the constructor for a fresh instance and
     * normalize as callbacks.
     */
    private static EconomyData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, EconomyData.class,
                EconomyData::new, EconomyData::normalize, "economy.json");
    }

    /**
     * Writes the whole object; on failure the file is invalidated in SafeJsonStorage and false is
     * returned.
     */
    private static boolean save(MinecraftServer server, EconomyData data) {
        Path file = getFile(server);
        boolean saved = SafeJsonStorage.save(file, GSON, data, "economy.json");
        if (!saved) SafeJsonStorage.invalidate(file);
        return saved;
    }

    /**
     * The file sits under renrenix-rp in the directory that method_27050 returns for
     * class_5218.field_24188.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(net.minecraft.class_5218.field_24188).resolve("renrenix-rp").resolve("economy.json");
    }


    /**
     * Describes what is being robbed: NPC targets have a null physicalPos, block targets carry
     * their block position and a centred point.
     */
    private record GuildBankRobberyTarget(String sessionKey, String alertKey, int npcId, String displayName,
            String world, double x, double y, double z, class_2338 physicalPos) {
        private static GuildBankRobberyTarget forNpc(NpcManager.Npc npc) {
            // Missing or blank NPC names become "Coffre bancaire", and a world id that
            // method_12829 cannot parse becomes the overworld.
            String name = npc.name != null && !npc.name.isBlank() ? npc.name : "Coffre bancaire";
            String world = npc.world != null && class_2960.method_12829(npc.world) != null ? npc.world : "minecraft:overworld";
            // The session key is prefixed "npc:" while the alert key is the bare NPC id.
            return new GuildBankRobberyTarget("npc:" + npc.id, String.valueOf(npc.id), npc.id,
                    name, world, npc.x, npc.y, npc.z, null);
        }

        /**
         * Block targets use one key for both sessions and alerts, built from world id and
         * coordinates, with the point moved by 0.5 to the block centre.
         */
        private static GuildBankRobberyTarget forBlock(class_3218 world, class_2338 pos) {
            String worldId = world.method_27983().method_29177().toString();
            String coordinates = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
            String key = "block:" + worldId + ":" + coordinates;
            return new GuildBankRobberyTarget(key, key, 0, "Coffre-fort de la Guilde [" + coordinates + "]",
                    worldId, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D,
                    pos.method_10062());
        }

        /**
         * Re-reads the target from live data: NPCs by id, blocks only if the world exists, the
         * position passes method_22340 and the guild safe block is still there; otherwise null.
         */
        private GuildBankRobberyTarget resolve(MinecraftServer server) {
            if (physicalPos == null) {
                NpcManager.Npc npc = NpcManager.get(server, npcId);
                return npc == null ? null : forNpc(npc);
            }
            class_2960 worldId = class_2960.method_12829(world);
            if (worldId == null) return null;
            class_3218 targetWorld = server.method_3847(class_5321.method_29179(class_7924.field_41223, worldId));
            if (targetWorld != null && targetWorld.method_22340(physicalPos)
                    && targetWorld.method_8320(physicalPos).method_27852(ModBlocks.COFFRE_FORT_GUILDE)) {
                return forBlock(targetWorld, physicalPos);
            }
            return null;
        }

        /**
         * Label used in history and the audit log, naming either the world and coordinates or the
         * NPC number and name.
         */
        private String historyLabel() {
            if (physicalPos != null) {
                return "Coffre physique " + world + " " + physicalPos.method_10263()
                        + " " + physicalPos.method_10264() + " " + physicalPos.method_10260();
            }
            return "PNJ #" + npcId + " " + displayName;
        }
    }

    /**
     * Runtime state of one lockpick in progress; startedAt drives both the progress display and
     * the 30-second completion check.
     */
    private static class GuildBankRobberySession {
        private final UUID playerUuid;
        private final GuildBankRobberyTarget target;
        private final long startedAt;
        /**
         * -1 guarantees the first progress update is shown, since real steps are 0..9.
         */
        private int lastProgressStep = -1;
        private long lastActionBarAt = 0L;

        private GuildBankRobberySession(UUID playerUuid, GuildBankRobberyTarget target, long startedAt) {
            this.playerUuid = playerUuid;
            this.target = target;
            this.startedAt = startedAt;
        }
    }

    /**
     * Serialized form of economy.json; field names are the JSON keys, and normalize repairs
     * missing or out-of-range values after loading.
     */
    private static class EconomyData {
        private long guildBank = 0L;
        private int marketTaxPercent = 0;
        private String propertyTaxCoinType = "argent";
        private int propertyTaxCoins = 0;
        private boolean guildBankChestDefined = false;
        private String guildBankChestWorld = "minecraft:overworld";
        private int guildBankChestX = 0;
        private int guildBankChestY = 64;
        private int guildBankChestZ = 0;
        /**
         * Salary timestamps keyed by player UUID string; 0 means pay on the next automatic pass.
         */
        private Map<String, Long> salaryClaims = new HashMap<>();
        /**
         * Last successful robbery time keyed by player id string.
         */
        private Map<String, Long> guildBankRobberies = new HashMap<>();
        /**
         * Pending theft alerts keyed by target alert key, so they persist across restarts.
         */
        private Map<String, GuildBankAlert> guildBankAlerts = new HashMap<>();
        private List<GuildBankHistoryEntry> guildBankHistory = new java.util.ArrayList<>();
        /**
         * Market-tax transaction ids already posted, in insertion order.
         */
        private List<String> marketTaxReceipts = new java.util.ArrayList<>();

        /**
         * Clamps numbers to the ranges the setters use, replaces null collections and bad world
         * ids, normalizes nested entries and trims history.
         */
        private void normalize() {
            guildBank = Math.max(0L, guildBank);
            marketTaxPercent = Math.max(0, Math.min(25, marketTaxPercent));
            propertyTaxCoinType = MoneyManager.normalizeCoinType(propertyTaxCoinType);
            propertyTaxCoins = Math.max(0, Math.min(999_999, propertyTaxCoins));
            if (guildBankChestWorld == null || class_2960.method_12829(guildBankChestWorld) == null) {
                guildBankChestWorld = "minecraft:overworld";
            }
            if (salaryClaims == null) salaryClaims = new HashMap<>();
            if (guildBankRobberies == null) guildBankRobberies = new HashMap<>();
            if (guildBankAlerts == null) guildBankAlerts = new HashMap<>();
            guildBankAlerts.values().forEach(GuildBankAlert::normalize);
            if (guildBankHistory == null) guildBankHistory = new java.util.ArrayList<>();
            guildBankHistory.forEach(GuildBankHistoryEntry::normalize);
            while (guildBankHistory.size() > GUILD_BANK_HISTORY_LIMIT) guildBankHistory.remove(0);
            if (marketTaxReceipts == null) marketTaxReceipts = new java.util.ArrayList<>();
            // A LinkedHashSet drops duplicate and invalid receipt ids while keeping their
            // first-seen order.
            LinkedHashSet<String> cleanTaxReceipts = new LinkedHashSet<>();
            for (String receipt : marketTaxReceipts) {
                if (validTransactionId(receipt)) {
                    cleanTaxReceipts.add(receipt);
                }
            }
            marketTaxReceipts = new java.util.ArrayList<>(cleanTaxReceipts);
        }

        private EconomySettings settings() {
            return new EconomySettings(guildBank, marketTaxPercent, propertyTaxCoinType, propertyTaxCoins,
                    guildBankChestDefined, guildBankChestWorld, guildBankChestX, guildBankChestY, guildBankChestZ);
        }

        /**
         * Tax value is coin count times the coin type's unit value; 0 coins disables collection.
         */
        private int propertyTaxValue() {
            return propertyTaxCoins * MoneyManager.valueFor(propertyTaxCoinType);
        }

        private String propertyTaxText() {
            return propertyTaxCoins <= 0 ? "Désactivée" : MoneyManager.describeCoins(propertyTaxCoins, propertyTaxCoinType);
        }
    }


    /**
     * Persisted theft alert; acknowledgeAfter gates responses and nextAlertAt schedules the next
     * broadcast.
     */
    private static class GuildBankAlert {
        private int npcId = 0;
        private String npcName = "Banque";
        private String thiefName = "";
        private String thiefCode = "0000";
        private int value = 0;
        private long createdAt = 0L;
        private long acknowledgeAfter = 0L;
        private long nextAlertAt = 0L;
        private int reminderCount = 0;

        /**
         * Replaces missing names and codes with defaults and clamps numbers to non-negative.
         */
        private void normalize() {
            npcId = Math.max(0, npcId);
            if (npcName == null || npcName.isBlank()) npcName = "Banque";
            if (thiefName == null) thiefName = "";
            if (thiefCode == null || thiefCode.isBlank()) thiefCode = "0000";
            value = Math.max(0, value);
            createdAt = Math.max(0L, createdAt);
            acknowledgeAfter = Math.max(0L, acknowledgeAfter);
            nextAlertAt = Math.max(0L, nextAlertAt);
            reminderCount = Math.max(0, reminderCount);
        }
    }

    /**
     * One guild bank history line; public fields so Gson can fill it and callers can read it.
     */
    public static class GuildBankHistoryEntry {
        public long time = 0L;
        public String type = "";
        public String actor = "";
        public long amount = 0L;
        public long balance = 0L;
        public String details = "";

        private void normalize() {
            time = Math.max(0L, time);
            type = safeText(type, "action");
            actor = safeText(actor, "Système");
            amount = Math.max(0L, amount);
            balance = Math.max(0L, balance);
            details = safeText(details, "");
        }

        /**
         * Builds "[time] type - actor - amount - Solde : balance - details", omitting the amount
         * when 0 and the details when blank.
         */
        public String format() {
            // Robbery entries hide the stored thief as "Auteur inconnu" when displayed.
            String displayActor = "vol".equalsIgnoreCase(type) ? "Auteur inconnu" : actor;
            StringBuilder builder = new StringBuilder()
                    .append("[").append(formatHistoryTime(time)).append("] ")
                    .append(type).append(" - ").append(displayActor);
            if (amount > 0L) builder.append(" - ").append(MoneyManager.describeValue(amount));
            builder.append(" - Solde : ").append(MoneyManager.describeValue(balance));
            if (!details.isBlank()) builder.append(" - ").append(details);
            return builder.toString();
        }
    }

    public record SalaryInfo(int baseAmount, int amount, long remainingMillis, long intervalMillis) {
    }

    public record SalaryPayment(boolean success, int amount, long bankBalance) {
    }

    /**
     * Read-only snapshot of settings and balance returned by the setters and settings().
     */
    public record EconomySettings(long guildBank, int marketTaxPercent, String propertyTaxCoinType,
            int propertyTaxCoins, boolean guildBankChestDefined, String guildBankChestWorld,
            int guildBankChestX, int guildBankChestY, int guildBankChestZ) {
        public String propertyTaxText() {
            return propertyTaxCoins <= 0 ? "Désactivée" : MoneyManager.describeCoins(propertyTaxCoins, propertyTaxCoinType);
        }

        /**
         * Shows world and coordinates only while the chest is defined.
         */
        public String guildBankChestText() {
            if (!guildBankChestDefined) return "Non défini";
            return guildBankChestWorld + " " + guildBankChestX + " " + guildBankChestY + " " + guildBankChestZ;
        }
    }

    /**
     * Gross, tax and net values with the rate used; with no tax, net equals gross and tax is 0.
     */
    public record MarketTaxResult(int grossValue, int taxValue, int netValue, int taxPercent) {
    }

    /**
     * Paid and failed property counts, the total collected and the tax description.
     */
    public record PropertyTaxResult(int paidProperties, int failedProperties, long collectedValue, String taxText) {
    }

    /**
     * Outcome of payContract with a player-facing message and the bank balance after the attempt.
     */
    public record ContractPaymentResult(boolean success, String message, long guildBankBalance) {
        private static ContractPaymentResult error(String message, long guildBankBalance) {
            return new ContractPaymentResult(false, message, guildBankBalance);
        }
    }

    /**
     * On success carries the amount taken, the percentage and the bank left; errors carry zeros.
     */
    public record GuildBankRobberyResult(boolean success, String message, int value, int percent, long remainingBank) {
        private static GuildBankRobberyResult success(int value, int percent, long remainingBank) {
            return new GuildBankRobberyResult(true,
                    "Crochetage réussi : " + MoneyManager.describeValue(value) + " récupérée.",
                    value, percent, remainingBank);
        }

        private static GuildBankRobberyResult error(String message) {
            return new GuildBankRobberyResult(false, message, 0, 0, 0L);
        }
    }

    /**
     * started tells whether a new session began; showChat tells the caller whether message should
     * be shown in chat.
     */
    public record RobberyStartResult(boolean started, boolean showChat, String message) {
        private static RobberyStartResult startedResult() {
            return new RobberyStartResult(true, false, "");
        }

        /**
         * Used when nothing new began and the player was already informed, or needs no chat
         * message.
         */
        private static RobberyStartResult quietResult() {
            return new RobberyStartResult(false, false, "");
        }

        private static RobberyStartResult errorResult(String message) {
            return new RobberyStartResult(false, true, message);
        }
    }
}
