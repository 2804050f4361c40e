/*
 * Stores NPC trade offers in a JSON file and carries out trades between a player and those offers.
 * Offer lookups and edits go through load, which reads the stored TradeData via SafeJsonStorage,
 * and changes are written back with save. When a save fails, the in-memory change is undone and
 * the file's storage entry is invalidated, so the next load reads the disk again. trade runs
 * identity, visibility, job, stock, NPC-specific and reputation checks before it moves stock,
 * coins and items, and it rolls back stock and coins when a later step fails. Prices of legal NPC
 * sales scale with the player's reputation, while trades with illegal NPCs cost reputation.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.MagicItemPresentation;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.SpellBookItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.jobs.archer.ArcherWeaponSettings;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.npc.NpcMerchantKind;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class NpcTradeManager {
    /**
     * Modes are seen from the NPC's side: in sell mode the NPC sells and the player pays, and in
     * buy mode the NPC buys and pays the player. TradeOffer.normalize turns any other mode into
     * sell.
     */
    public static final String MODE_SELL = "sell";
    public static final String MODE_BUY = "buy";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int ILLEGAL_TRADE_REPUTATION_PENALTY = -1;

    private NpcTradeManager() {
    }

    public static TradeOffer createSellOffer(MinecraftServer server, int npcId, class_1799 stack, int itemAmount, String coinType, int coinAmount, String label) {
        return createOffer(server, npcId, MODE_SELL, stack, itemAmount, coinType, coinAmount, label);
    }

    public static TradeOffer createBuyOffer(MinecraftServer server, int npcId, class_1799 stack, int itemAmount, String coinType, int coinAmount, String label) {
        return createOffer(server, npcId, MODE_BUY, stack, itemAmount, coinType, coinAmount, label);
    }

    /**
     * Builds and stores a new offer from the given stack, returning null if the Alchemy rescue
     * rules reject it or the save fails. The stack's NBT is kept as its string form so that
     * matches and toStack can compare and rebuild it.
     */
    private static TradeOffer createOffer(MinecraftServer server, int npcId, String mode, class_1799 stack, int itemAmount, String coinType, int coinAmount, String label) {
        if (!AlchemyRescueNpcManager.offerAllowed(server, npcId, mode, stack)) return null;
        TradeData data = load(server);
        TradeOffer offer = new TradeOffer();
        // nextId is the highest stored id plus one, so it must be taken before the offer is added
        // to the list.
        offer.id = data.nextId();
        offer.npcId = npcId;
        offer.mode = mode;
        offer.itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        offer.nbt = stack.method_7985() ? stack.method_7969().toString() : "";
        offer.itemAmount = Math.max(1, Math.min(64, itemAmount));
        // The label is trimmed and cut to 64 characters. A blank label falls back to the stack's
        // name, then to "Objet".
        offer.displayName = clean(label, 64, stack.method_7964().getString());
        offer.coinType = MoneyManager.normalizeCoinType(coinType);
        offer.coinAmount = Math.max(1, coinAmount);
        offer.active = true;
        offer.createdAt = Instant.now().toString();
        data.offers.add(offer);
        // On a failed save the offer is taken back out of the list and the file's entry is
        // invalidated, so the unsaved offer does not linger for later loads.
        if (save(server, data)) return offer;
        data.offers.remove(offer);
        SafeJsonStorage.invalidate(getFile(server));
        return null;
    }

    /**
     * Removes the offer with this id. It returns true only when one was found and the save
     * succeeded; the copy taken beforehand is put back if saving fails.
     */
    public static boolean delete(MinecraftServer server, int offerId) {
        TradeData data = load(server);
        List<TradeOffer> previous = new ArrayList<>(data.offers);
        boolean removed = data.offers.removeIf(offer -> offer.id == offerId);
        if (removed && !save(server, data)) {
            data.offers = previous;
            SafeJsonStorage.invalidate(getFile(server));
            return false;
        }
        return removed;
    }

    /**
     * Uses the same rollback pattern as delete, for every offer of one NPC. Nothing is saved when
     * the NPC had no offers.
     */
    public static void deleteForNpc(MinecraftServer server, int npcId) {
        TradeData data = load(server);
        List<TradeOffer> previous = new ArrayList<>(data.offers);
        if (data.offers.removeIf(offer -> offer.npcId == npcId) && !save(server, data)) {
            data.offers = previous;
            SafeJsonStorage.invalidate(getFile(server));
        }
    }

    /**
     * Builds the player-facing list: only active offers of this NPC that the Alchemy rescue rules
     * still allow, sorted by id. listAll also keeps inactive offers.
     */
    public static List<TradeOffer> list(MinecraftServer server, int npcId) {
        return load(server).offers.stream()
                .filter(offer -> offer.npcId == npcId)
                .filter(offer -> offer.active)
                .filter(offer -> AlchemyRescueNpcManager.offerAllowed(server, offer.npcId, offer.mode, offer.toStack()))
                .sorted(Comparator.comparingInt(offer -> offer.id))
                .toList();
    }

    public static List<TradeOffer> listAll(MinecraftServer server, int npcId) {
        return load(server).offers.stream().filter(offer -> offer.npcId == npcId).sorted(Comparator.comparingInt(offer -> offer.id)).toList();
    }

    /**
     * Narrows list further to offers whose item the player may see, which depends on whether the
     * player has ether unlocked.
     */
    public static List<TradeOffer> listFor(class_3222 player, int npcId) {
        return list(player.method_5682(), npcId).stream().filter(offer -> visibleTo(player, offer)).toList();
    }

    public static boolean visibleTo(class_3222 player, TradeOffer offer) {
        if (offer == null) return false;
        return MagicItemPresentation.canOfferItem(offer.toStack(), MagicManager.get(player).etherUnlocked);
    }

    public static List<TradeOffer> listAll(MinecraftServer server) {
        return load(server).offers.stream().sorted(Comparator.comparingInt(offer -> offer.id)).toList();
    }

    /**
     * Counts only offers that list returns, so an NPC with only inactive or disallowed offers
     * counts as having none.
     */
    public static boolean hasOffers(MinecraftServer server, int npcId) {
        return !list(server, npcId).isEmpty();
    }

    public static TradeOffer get(MinecraftServer server, int offerId) {
        return find(load(server), offerId);
    }

    /**
     * Runs one trade for the player and returns a message plus, on success, the offer. The checks
     * come first and change nothing. Only after all of them pass does it touch stock, coins and
     * inventory, in an order that lets each later failure be undone.
     */
    public static TradeResult trade(class_3222 player, int offerId) {
        if (!NpcServiceAccess.hasIdentity(player)) return TradeResult.error(NpcServiceAccess.refusalMessage(player));
        TradeOffer offer = get(player.method_5682(), offerId);
        if (offer == null || !offer.active) return TradeResult.error("Offre introuvable.");
        if (!visibleTo(player, offer)) return TradeResult.error("Cette offre n’est pas disponible.");
        // npc may be null; the reputation helpers then treat the market as legal.
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), offer.npcId);
        String restriction = restrictionFor(player, offer);
        if (!restriction.isEmpty()) return TradeResult.error(restriction);
        if (BlacksmithNpcManager.blocksOrdinaryTrade(player, npc))
            return TradeResult.error("Ce comptoir attend la remise de votre premier équipement.");
        if (!AlchemyRescueNpcManager.canTrade(player, npc))
            return TradeResult.error("Le secours Alchimiste est caché : un Alchimiste humain est prioritaire.");
        if (!AlchemyRescueNpcManager.offerAllowed(player.method_5682(), offer.npcId, offer.mode, offer.toStack()))
            return TradeResult.error("Cette offre dépasse volontairement le catalogue basique du secours Alchimiste.");
        if (refusesTrade(player, npc))
            return TradeResult.error("Ce PNJ légal refuse de commercer avec une réputation aussi basse.");
        if (MODE_SELL.equals(offer.mode)) {
            class_1799 soldStack = offer.toStack();
            if (soldStack.method_7960()) return TradeResult.error("Cet objet marchand n'est plus disponible.");
            // A spell book the player already knows is refused before any payment. A book with a
            // blank spell id is sold anyway.
            if (soldStack.method_31574(ModItems.GRIMOIRE_SORT)) {
                String spellId = SpellBookItem.getSpellId(soldStack);
                if (!spellId.isBlank() && MagicManager.get(player).hasLearned(spellId))
                    return TradeResult.error("Vous maîtrisez déjà ce sort.");
            }
            PriceAdjustment price = priceAdjustment(player, offer, npc);
            // Affordability is checked on total value: price times the coin type's value, computed
            // as long so the product cannot overflow int.
            if (!MoneyManager.canAffordValue(player, (long) price.coinAmount() * MoneyManager.valueFor(offer.coinType))) {
                return TradeResult.error("Vous n'avez pas assez de " + MoneyManager.describeCoins(price.coinAmount(), offer.coinType) + ".");
            }
            // Stock is taken before payment, so a failed stock save leaves the player's money
            // untouched. If payment then fails, the stock is given back.
            if (!consumeStock(player.method_5682(), offer))
                return TradeResult.error("Le stock n’a pas pu être sauvegardé. Aucun paiement prélevé.");
            if (!MoneyManager.takeCoinsOrValue(player, offer.coinType, price.coinAmount())) {
                restoreStock(player.method_5682(), offer);
                return TradeResult.error("Paiement impossible. Achat annulé.");
            }
            giveOrDrop(player, soldStack);
            applyIllegalTradePenalty(player, npc);
            MoneyManager.sync(player);
            // The success message derives the price again through priceTextFor, so it also shows
            // the reputation note.
            return TradeResult.success("Achat effectué : " + offer.itemText() + " pour " + priceTextFor(player, offer) + ".", offer);
        }

        // In buy mode the NPC pays the listed coinAmount with no reputation adjustment. The player
        // must hold itemAmount matching items, counted across all slots.
        if (countMatching(player, offer) < offer.itemAmount) {
            return TradeResult.error("Vous n'avez pas l'objet demandé : " + offer.itemText() + ".");
        }
        if (!MoneyManager.canReceiveCoins(player, offer.coinType, offer.coinAmount)) {
            return TradeResult.error("Votre bourse ne peut pas contenir le paiement. Vente annulée.");
        }
        if (!consumeStock(player.method_5682(), offer))
            return TradeResult.error("Le stock n’a pas pu être sauvegardé. Vente annulée.");
        // The purse is snapshotted before the items are removed, so the coin grant can be rolled
        // back together with the stock if giveCoins fails after canReceiveCoins passed.
        MoneyManager.MoneySnapshot beforePayment = MoneyManager.snapshot(player);
        takeMatching(player, offer);
        if (!MoneyManager.giveCoins(player, offer.coinType, offer.coinAmount)) {
            MoneyManager.restore(player, beforePayment);
            restoreStock(player.method_5682(), offer);
            return TradeResult.error("Votre bourse ne peut pas recevoir le paiement. Vente annulée.");
        }
        applyIllegalTradePenalty(player, npc);
        MoneyManager.sync(player);
        return TradeResult.success("Vente effectuée : " + offer.itemText() + " pour " + offer.priceText() + ".", offer);
    }

    /**
     * Builds the price text for this player. A legal NPC that refuses trade gives a refusal
     * notice; otherwise the text is the adjusted amount plus its reputation note, if any.
     */
    public static String priceTextFor(class_3222 player, TradeOffer offer) {
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), offer.npcId);
        if (refusesTrade(player, npc)) return "Refusé : réputation trop basse";
        PriceAdjustment price = priceAdjustment(player, offer, npc);
        return MoneyManager.describeCoins(price.coinAmount(), offer.coinType) + price.note();
    }

    public static String reputationLine(class_3222 player) {
        return reputationLine(player, null);
    }

    /**
     * Explains how reputation affects prices at this NPC, and a null npc gives the general line.
     * The -50 refusal is checked before the percentage, so at -60 the line reports refusal rather
     * than the 20% surcharge.
     */
    public static String reputationLine(class_3222 player, NpcManager.Npc npc) {
        if (npc != null && !npc.legal)
            return "Commerce illégal : la réputation n'influence pas les prix.";
        var profile = RpDataManager.get(player);
        int reputation = profile.getReputation();
        int percent = reputationPricePercent(reputation);
        if (reputation <= -50)
            return "Réputation : " + reputation + " (" + profile.getReputationTitle() + ") - les PNJ légaux refusent de commercer.";
        if (percent < 0)
            return "Réputation : " + reputation + " (" + profile.getReputationTitle() + ") - réduction marchand " + Math.abs(percent) + "%.";
        if (percent > 0)
            return "Réputation : " + reputation + " (" + profile.getReputationTitle() + ") - surcoût marchand " + percent + "%.";
        return "Réputation : " + reputation + " (" + profile.getReputationTitle() + ") - prix normal.";
    }

    /**
     * Returns an empty string when the player meets the offer's stock, job and mastery conditions,
     * otherwise the first failing reason. Stock 0 means exhausted and -1 means unlimited.
     */
    public static String restrictionFor(class_3222 player, TradeOffer offer) {
        if (offer.stock == 0) return "Stock épuisé pour cette offre.";
        if (!offer.requiredJob.isBlank() && JobType.fromId(offer.requiredJob) == null)
            return "Condition de métier invalide : demandez au marchand de corriger cette offre.";
        RpProfile profile = RpDataManager.get(player);
        // Job names are compared after JobType.normalize on both sides, against the player's
        // combat job.
        if (!offer.requiredJob.isBlank() && !JobType.normalize(offer.requiredJob).equals(JobType.normalize(profile.getCombatJob())))
            return "Métier requis : " + JobType.staffName(offer.requiredJob) + ".";
        // Mastery is measured on the required job, or on the player's combat job when the offer
        // names none. A required mastery of 1 is never checked.
        String job = offer.requiredJob.isBlank() ? profile.getCombatJob() : offer.requiredJob;
        if (offer.requiredMastery > 1 && profile.getJobSkillProgress(job).getMasteryLevel() < offer.requiredMastery)
            return "Maîtrise requise : " + offer.requiredMastery + ".";
        return "";
    }

    /**
     * Builds a one-line summary of job, mastery (shown only above 1) and stock, for example "Tous
     * métiers · 3 lot(s) disponible(s)".
     */
    public static String conditions(TradeOffer offer) {
        return (offer.requiredJob.isBlank() ? "Tous métiers" : JobType.staffName(offer.requiredJob))
                + (offer.requiredMastery > 1 ? " · maîtrise " + offer.requiredMastery : "")
                + " · " + (offer.stock < 0 ? "stock illimité" : offer.stock + " lot(s) disponible(s)");
    }

    /**
     * Decrements a limited stock by one and saves. The save writes load(server) again, so the
     * change reaches disk only if that call returns the same TradeData that holds this offer. On a
     * failed save the count is put back and the entry is invalidated.
     */
    private static boolean consumeStock(MinecraftServer server, TradeOffer offer) {
        if (offer.stock < 0) return true;
        if (offer.stock == 0) return false;
        offer.stock--;
        if (save(server, load(server))) return true;
        offer.stock++;
        SafeJsonStorage.invalidate(getFile(server));
        return false;
    }

    /**
     * Undoes consumeStock; a failed save here is ignored.
     */
    private static void restoreStock(MinecraftServer server, TradeOffer offer) {
        if (offer.stock < 0) return;
        offer.stock++;
        save(server, load(server));
    }

    /**
     * Adds a sell offer and a buy offer for each available catalogue entry to an archer NPC. It
     * returns how many were added, or -1 when the NPC is missing, is not an archer, or the save
     * fails.
     */
    public static int importArcherCatalogue(MinecraftServer server, int npcId, List<ArcherWeaponSettings.ShopEntry> catalogue) {
        NpcManager.Npc npc = NpcManager.get(server, npcId);
        if (npc == null || !"archer".equals(npc.role)) return -1;
        TradeData data = load(server);
        var before = new ArrayList<>(data.offers);
        int added = 0;
        for (var entry : catalogue) {
            if (!entry.available) continue;
            class_2960 id = class_2960.method_12829(entry.item);
            class_1792 item = id == null ? class_1802.field_8162 : class_7923.field_41178.method_10223(id);
            // Entries whose id does not parse or names no registered item resolve to air and are
            // skipped.
            if (item == class_1802.field_8162) continue;
            for (String mode : List.of(MODE_SELL, MODE_BUY)) {
                // The catalogue's buyPrice is what the player pays, so it prices the NPC's sell
                // offer, and sellPrice prices its buy offer. A non-positive price skips that mode.
                // An existing offer with the same NPC, item, mode and category is not duplicated,
                // so repeating the import adds only new entries.
                int price = MODE_SELL.equals(mode) ? entry.buyPrice : entry.sellPrice;
                if (price <= 0 || data.offers.stream().anyMatch(o -> o.npcId == npcId && o.itemId.equals(entry.item) && o.mode.equals(mode) && o.category.equals(entry.category))) continue;
                TradeOffer offer = new TradeOffer();
                offer.id = data.nextId(); offer.npcId = npcId; offer.itemId = entry.item; offer.category = entry.category; offer.mode = mode; offer.itemAmount = entry.amount; offer.coinType = entry.coinType; offer.coinAmount = price; offer.description = entry.description;
                offer.displayName = entry.category.equals("bolts") && item == class_1802.field_8107 ? "Munitions d’arbalète (flèches)" : new class_1799(item).method_7964().getString();
                // normalize clamps the catalogue values, such as amount to 1..64, mastery to 1..20
                // and stock to -1..100000.
                offer.requiredJob = entry.requiredJob; offer.requiredMastery = entry.requiredMastery; offer.stock = entry.stock; offer.createdAt = Instant.now().toString(); offer.normalize(); data.offers.add(offer); added++;
            }
        }
        // Nothing is written when no offer was added.
        if (added != 0 && !save(server, data)) {
            data.offers = before; SafeJsonStorage.invalidate(getFile(server)); return -1;
        }
        return added;
    }

    /**
     * Role names are compared trimmed and lower-cased. null counts as blank, which matches none of
     * the fixed roles.
     */
    public static boolean isTradeRole(String role) {
        String clean = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        return "vendeur".equals(clean) || "acheteur".equals(clean)
                || "auberge".equals(clean)
                || "magie".equals(clean)
                || NpcMerchantKind.forRole(clean) != null;
    }

    /**
     * Removes itemAmount matching items, draining slots in inventory order until enough are taken.
     * It removes nothing and returns false if the whole inventory holds fewer.
     */
    private static boolean takeMatching(class_3222 player, TradeOffer offer) {
        if (countMatching(player, offer) < offer.itemAmount) return false;
        int remaining = offer.itemAmount;
        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!offer.matches(stack)) continue;
            int removed = Math.min(stack.method_7947(), remaining);
            stack.method_7934(removed);
            remaining -= removed;
        }
        return true;
    }

    /**
     * Sums the counts of every stack that matches the offer's item id and exact NBT string.
     */
    private static int countMatching(class_3222 player, TradeOffer offer) {
        int count = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (offer.matches(stack)) count += stack.method_7947();
        }
        return count;
    }

    /**
     * If the inventory does not accept the stack, it is dropped for the player instead.
     */
    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
    }

    /**
     * Legal NPCs, and an unknown one, refuse players at reputation -50 or lower.
     */
    private static boolean refusesTrade(class_3222 player, NpcManager.Npc npc) {
        return isLegalMarket(npc) && RpDataManager.get(player).getReputation() <= -50;
    }

    /**
     * Only the price a player pays at a legal NPC is adjusted; buy offers and illegal NPCs keep
     * coinAmount. The result is rounded up and is at least 1. For example, 10 coins at reputation
     * 35 gives -10%, and ceil(10 × 90 / 100) = 9. At reputation -40 it gives +20%, so 12. With 1
     * coin at -5%, ceil(0.95) is 1, so the note stays empty.
     */
    private static PriceAdjustment priceAdjustment(class_3222 player, TradeOffer offer, NpcManager.Npc npc) {
        if (!MODE_SELL.equals(offer.mode) || !isLegalMarket(npc)) return new PriceAdjustment(offer.coinAmount, "");
        int percent = reputationPricePercent(RpDataManager.get(player).getReputation());
        int amount = Math.max(1, (int) Math.ceil(offer.coinAmount * (100 + percent) / 100.0));
        if (percent < 0 && amount < offer.coinAmount)
            return new PriceAdjustment(amount, " (-" + Math.abs(percent) + "% réputation)");
        if (percent > 0 && amount > offer.coinAmount)
            return new PriceAdjustment(amount, " (+" + percent + "% réputation)");
        return new PriceAdjustment(amount, "");
    }

    private static boolean isLegalMarket(NpcManager.Npc npc) {
        return npc == null || npc.legal;
    }

    /**
     * A completed trade with an illegal NPC costs one reputation point, but only for players who
     * finished their first join; others also skip the justice record and the log. The save, card
     * sync and message happen only when getReputation differs afterwards.
     */
    private static void applyIllegalTradePenalty(class_3222 player, NpcManager.Npc npc) {
        if (npc == null || npc.legal) return;
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return;
        int before = profile.getReputation();
        profile.setReputation(before - 1);
        if (profile.getReputation() != before) {
            RpDataManager.save(player);
            GuildCardItem.syncOwnedCards(player, profile);
            player.method_7353(RpText.error("Commerce illégal : réputation " + before + " -> " + profile.getReputation() + "."), false);
        }
        JusticeManager.recordIllegalTrade(player, npc.name);
        RenrenixRpMod.LOGGER.info("[Renrenix RP] Commerce illégal: {} avec PNJ #{} {} ({} -> {})",
                profile.getDisplayName(player.method_5477().getString()), npc.id, npc.name, before, profile.getReputation());
    }

    /**
     * Maps reputation to a price change in percent, with negative values being a discount. 10..29
     * gives -5, 30..49 gives -10, 50..69 gives -15, 70..99 gives -20, and 100 or above gives -25.
     * -1..-29 gives +10, -30..-69 gives +20, -70 or below gives +35, and 0..9 is unchanged.
     */
    private static int reputationPricePercent(int reputation) {
        if (reputation >= 100) return -25;
        if (reputation >= 70) return -20;
        if (reputation >= 50) return -15;
        if (reputation >= 30) return -10;
        if (reputation >= 10) return -5;
        if (reputation <= -70) return 35;
        if (reputation <= -30) return 20;
        if (reputation < 0) return 10;
        return 0;
    }

    private static TradeOffer find(TradeData data, int offerId) {
        for (TradeOffer offer : data.offers) if (offer.id == offerId) return offer;
        return null;
    }

    /**
     * Reads the offers file through SafeJsonStorage, with a new empty TradeData as the default and
     * TradeData.normalize applied to what is read.
     */
    private static TradeData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, TradeData.class, TradeData::new, TradeData::normalize, "npc-trades.json");
    }

    private static boolean save(MinecraftServer server, TradeData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "npc-trades.json");
    }

    /**
     * The file sits in a renrenix-rp folder under the world path the server returns for that
     * folder constant.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("npc-trades.json");
    }

    /**
     * Trims the value, falls back to the trimmed fallback and then to "Objet" when blank, and cuts
     * the result to maxLength characters.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback == null ? "" : fallback.trim();
        if (clean.isBlank()) clean = "Objet";
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Holds one stored offer. stock -1 means unlimited, 0 means exhausted, and a positive value is
     * the number of lots left. nbt holds the item's NBT as a string, empty for none.
     */
    public static class TradeOffer {
        public int id;
        public int npcId;
        public String mode = MODE_SELL;
        public String itemId = "minecraft:air";
        public String nbt = "";
        public int itemAmount = 1;
        public String displayName = "Objet";
        public String coinType = "or";
        public int coinAmount = 1;
        public boolean active = true;
        public String createdAt = "";
        public String category = "";
        public String description = "";
        public String requiredJob = "";
        public int requiredMastery = 1;
        public int stock = -1;

        /**
         * Repairs values read from disk or built from a catalogue, so later code can rely on
         * non-null strings and bounded numbers.
         */
        public void normalize() {
            mode = MODE_BUY.equals(mode) ? MODE_BUY : MODE_SELL;
            if (class_2960.method_12829(itemId) == null) itemId = "minecraft:air";
            if (nbt == null) nbt = "";
            itemAmount = Math.max(1, Math.min(64, itemAmount));
            displayName = clean(displayName, 64, "Objet");
            coinType = MoneyManager.normalizeCoinType(coinType);
            coinAmount = Math.max(1, coinAmount);
            // clean falls back to "Objet" for a blank category, so that value is mapped back to
            // empty; a category literally named Objet is emptied as well.
            category = clean(category, 48, "");
            if (category.equals("Objet")) category = "";
            // Descriptions are cut to 240 characters.
            description = description == null ? "" : description.substring(0, Math.min(240, description.length()));
            requiredJob = requiredJob == null ? "" : requiredJob.trim().toLowerCase(Locale.ROOT);
            requiredMastery = Math.max(1, Math.min(20, requiredMastery));
            stock = Math.max(-1, Math.min(100000, stock));
            if (createdAt == null) createdAt = "";
        }

        /**
         * Rebuilds the stack to hand over or display. An unparsable id or unknown item yields the
         * shared empty stack. NBT that does not parse is logged, and the stack is returned without
         * it.
         */
        public class_1799 toStack() {
            class_2960 id = class_2960.method_12829(itemId);
            class_1792 item = id == null ? class_1802.field_8162 : class_7923.field_41178.method_10223(id);
            if (item == class_1802.field_8162) return class_1799.field_8037;
            class_1799 stack = new class_1799(item, itemAmount);
            if (nbt != null && !nbt.isBlank()) {
                try {
                    stack.method_7980(class_2522.method_10718(nbt));
                } catch (CommandSyntaxException exception) {
                    RenrenixRpMod.LOGGER.warn("NBT invalide pour l'offre PNJ #{}", this.id, exception);
                }
            }
            return stack;
        }

        /**
         * Matching needs the same registry id and exactly the same NBT string. A stack with extra
         * data, or an untagged stack against a tagged offer, does not match.
         */
        public boolean matches(class_1799 stack) {
            if (stack == null || stack.method_7960()) return false;
            class_2960 id = class_2960.method_12829(itemId);
            if (id == null || !class_7923.field_41178.method_10221(stack.method_7909()).equals(id)) return false;
            String stackNbt = stack.method_7985() ? stack.method_7969().toString() : "";
            String expectedNbt = nbt == null ? "" : nbt;
            return expectedNbt.equals(stackNbt);
        }

        public String itemText() {
            return itemAmount + "x " + displayName;
        }

        public String priceText() {
            return MoneyManager.describeCoins(coinAmount, coinType);
        }

        public String modeText() {
            return MODE_BUY.equals(mode) ? "Achat PNJ" : "Vente PNJ";
        }

        public String format() {
            return "#" + id + " - PNJ #" + npcId + " - " + modeText() + " - " + itemText() + " - " + priceText();
        }
    }

    private record PriceAdjustment(int coinAmount, String note) {
    }

    /**
     * Carries the outcome of trade; errors carry no offer.
     */
    public static class TradeResult {
        public final boolean success;
        public final String message;
        public final TradeOffer offer;

        private TradeResult(boolean success, String message, TradeOffer offer) {
            this.success = success;
            this.message = message;
            this.offer = offer;
        }

        private static TradeResult success(String message, TradeOffer offer) {
            return new TradeResult(true, message, offer);
        }

        private static TradeResult error(String message) {
            return new TradeResult(false, message, null);
        }
    }

    /**
     * Serves as the JSON root of the offers file.
     */
    private static class TradeData {
        private List<TradeOffer> offers = new ArrayList<>();

        /**
         * Returns the highest id plus one, or 1 when the list is empty. Deleting the highest offer
         * lets its id be handed out again.
         */
        private int nextId() {
            return offers.stream().mapToInt(offer -> offer.id).max().orElse(0) + 1;
        }

        /**
         * load calls this on the data it reads: a missing list becomes empty and every offer is
         * normalized.
         */
        private void normalize() {
            if (offers == null) offers = new ArrayList<>();
            for (TradeOffer offer : offers) offer.normalize();
        }
    }
}
