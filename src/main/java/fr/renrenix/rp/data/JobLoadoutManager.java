/*
 * Stores per-job starting loadouts (armor pieces, item quantities, a starting purse, and prices
 * for a first outfit and for primary and secondary weapons) in a JSON file under the server's save
 * directory, and gives them to or takes them back from players. Stored data is reloaded from disk
 * on each call that needs it, cleaned by normalize during load, changed in memory, and then
 * written back with save. Items are referenced either by a plain registry id or by a "stack:" key
 * into a per-job table of serialized stacks; storeStack deduplicates that table and
 * removeStoredStackIfUnused prunes it. Granted stacks are tagged with the job and an issue id so
 * that reclaimTagged can later remove exactly those stacks, and each player's current job and a
 * capped history are recorded next to the loadouts.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.FirstOutfitManager;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class JobLoadoutManager {
    /**
     * One pretty-printing Gson instance shared by load and save, so the JSON file stays readable
     * when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Upper bound on a configured item quantity: setItem and setItemFromHand reject values above
     * it, and apply and normalize clamp stored values down to it.
     */
    private static final int MAX_ITEM_QUANTITY = 2304;
    public static final int MAX_STARTING_PURSE_SILVER_COINS = 2304;
    public static final int MAX_OUTFIT_PRICE_SILVER_COINS = 2304;
    /**
     * Number of history lines kept per player; addHistory and normalize drop the oldest entries
     * first once the list grows past this.
     */
    private static final int MAX_PLAYER_HISTORY = 50;
    /**
     * Canonical slot keys. Their order fixes the order of OutfitOffer pieces and the order in
     * which apply equips armor, and normalize drops any armor entry whose key is not in this list.
     */
    private static final List<String> ARMOR_SLOTS = List.of("head", "chest", "legs", "feet");
    /**
     * Built once from createItemAliases; resolveItemId looks up lowercase shortcut names here
     * before it falls back to treating the input as a registry id.
     */
    private static final Map<String, String> ITEM_ALIASES = createItemAliases();
    /**
     * markReturnable writes these three tags, isReturnableFor reads the first two, and
     * templateStack strips all three so configured templates never carry grant markers.
     */
    private static final String TAG_RETURNABLE = "RenrenixJobReturnable";
    private static final String TAG_JOB = "RenrenixJob";
    private static final String TAG_ISSUE = "RenrenixJobIssue";
    /**
     * Separates stored-stack keys from plain item ids in the armor, items and weapon fields;
     * configuredStack and removeStoredStackIfUnused branch on it.
     */
    private static final String STACK_KEY_PREFIX = "stack:";

    /**
     * All members are static, so instances are never needed.
     */
    private JobLoadoutManager() {
    }

    /**
     * loadout() creates an empty entry for a job that has none yet, so even disabling a job that
     * was never configured leaves a saved record.
     */
    public static UpdateResult setEnabled(MinecraftServer server, String rawJob, boolean enabled) {
        String job = validJob(rawJob);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        LoadoutData data = load(server);
        loadout(data, job).enabled = enabled;
        save(server, data);
        return UpdateResult.success("Dotation " + (enabled ? "activée" : "désactivée") + " pour " + JobType.staffName(job) + ".");
    }

    /**
     * Accepts 0 through MAX_STARTING_PURSE_SILVER_COINS inclusive; for example 2305 or -1 is
     * rejected before the file is read.
     */
    public static UpdateResult setStartingPurse(MinecraftServer server, String rawJob, int silverCoins) {
        String job = validJob(rawJob);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (silverCoins < 0 || silverCoins > MAX_STARTING_PURSE_SILVER_COINS) {
            return UpdateResult.error("Bourse invalide (0 à " + MAX_STARTING_PURSE_SILVER_COINS + " pièces d'argent).");
        }
        LoadoutData data = load(server);
        loadout(data, job).startingPurseSilverCoins = silverCoins;
        save(server, data);
        return UpdateResult.success("Bourse de départ de " + JobType.staffName(job) + " : " + silverCoins + " pièce(s) d'argent.");
    }

    /**
     * Returns 0 both for an invalid job and for a job with no entry, and does not check the
     * enabled flag.
     */
    public static int startingPurseSilverCoins(MinecraftServer server, String rawJob) {
        String job = validJob(rawJob);
        if (job == null) {
            return 0;
        }
        JobLoadout loadout = load(server).jobs.get(job);
        return loadout == null ? 0 : loadout.startingPurseSilverCoins;
    }

    /**
     * Only jobs listed in FirstOutfitManager.JOBS accept an outfit price. If this call created the
     * entry and the price is not saved, the finally block takes the entry back out of the
     * in-memory data; the two-argument remove drops it only while the key still maps to that same
     * object.
     */
    public static UpdateResult setOutfitPrice(MinecraftServer server, String rawJob, int silverCoins) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de première tenue invalide.");
        }
        if (!validOutfitPrice(silverCoins)) {
            return invalidOutfitPrice();
        }
        LoadoutData data = load(server);
        boolean created = !data.jobs.containsKey(job);
        JobLoadout configured = loadout(data, job);
        boolean saved = false;
        try {
            // The persist callback separates the change from storage: updateOutfitPrice sets the
            // field, runs the save through this lambda, and reverts the field when the lambda
            // returns false.
            UpdateResult result = updateOutfitPrice(configured, job, silverCoins, () -> save(server, data));
            saved = result.success();
            return result;
        } finally {
            if (!saved && created) {
                data.jobs.remove(job, configured);
            }
        }
    }

    /**
     * Checks the job and price again because this method can be called directly with any
     * JobLoadout. If persist returns false or throws, saved stays false and the finally block
     * restores the previous value; for example, a previous null with a new 150 that fails to save
     * goes back to null.
     */
    static UpdateResult updateOutfitPrice(JobLoadout configured, String rawJob, int silverCoins, BooleanSupplier persist) {
        String job = outfitJob(rawJob);
        if (job == null || configured == null) {
            return UpdateResult.error("Métier de première tenue invalide.");
        }
        if (!validOutfitPrice(silverCoins)) {
            return invalidOutfitPrice();
        }
        Integer previous = configured.outfitPriceSilverCoins;
        configured.outfitPriceSilverCoins = silverCoins;
        boolean saved = false;
        try {
            saved = persist.getAsBoolean();
            return saved
                ? UpdateResult.success("Prix de la tenue de " + JobType.staffName(job) + " : " + silverCoins + " pièce(s) d'argent.")
                : UpdateResult.error("Le prix n'a pas pu être enregistré. L'ancien tarif est conservé.");
        } finally {
            if (!saved) {
                configured.outfitPriceSilverCoins = previous;
            }
        }
    }

    /**
     * Uses -1 to mean "no usable price", for a missing server, a job without a first outfit, a job
     * with no entry, or an unset price.
     */
    public static int outfitPriceSilverCoins(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        return server == null || job == null ? -1 : outfitPriceSilverCoins(load(server).jobs.get(job));
    }

    /**
     * A stored price outside 0..MAX_OUTFIT_PRICE_SILVER_COINS also gives -1, so a hand-edited
     * value of 5000 reads as unset rather than being clamped.
     */
    static int outfitPriceSilverCoins(JobLoadout configured) {
        return configured == null
            || configured.outfitPriceSilverCoins == null
            || !validOutfitPrice(configured.outfitPriceSilverCoins)
            ? -1
            : configured.outfitPriceSilverCoins;
    }

    /**
     * Passes a null loadout when the server is missing or the job has no first outfit, and the
     * two-argument overload turns that into an unavailable offer.
     */
    public static OutfitOffer outfitOffer(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        return outfitOffer(rawJob, server == null || job == null ? null : load(server).jobs.get(job));
    }

    /**
     * The order of checks sets the unavailable reason: a job with no first outfit comes first,
     * then no entry, then disabled, then no valid price, then the first missing piece. For
     * example, an enabled job priced at 100 with no chest piece gets the chestplate message, and
     * OutfitOffer.available() then returns false.
     */
    static OutfitOffer outfitOffer(String rawJob, JobLoadout configured) {
        String job = outfitJob(rawJob);
        if (job == null) {
            return new OutfitOffer("", -1, List.of(), "Cette voie ne prévoit pas de première tenue.");
        }
        int price = outfitPriceSilverCoins(configured);
        if (configured == null) {
            return new OutfitOffer(job, price, List.of(), "La tenue de cette voie n'est pas proposée actuellement.");
        }
        // One piece is added per slot in ARMOR_SLOTS order, with an empty stack standing in for
        // each missing piece, so the list always has four entries.
        List<class_1799> pieces = new ArrayList<>(ARMOR_SLOTS.size());
        String missingPiece = "";
        for (String slot : ARMOR_SLOTS) {
            // configuredStack resolves either a plain id or a stored stack, and templateStack then
            // reduces it to a count of 1 with grant tags removed. The null check covers an armor
            // map that has not gone through normalize.
            class_1799 piece = templateStack(configuredStack(configured, configured.armor == null ? null : configured.armor.get(slot)));
            // A piece whose item belongs to another equipment slot counts as missing, for example
            // boots configured under "head".
            if (piece.method_7960() || class_1308.method_32326(piece) != equipmentSlot(slot)) {
                piece = class_1799.field_8037;
                // Only the first missing slot is named in the message; later gaps still add empty
                // pieces.
                if (missingPiece.isEmpty()) {
                    missingPiece = "La tenue est incomplète : " + slotLabel(slot).toLowerCase(Locale.ROOT) + " indisponible.";
                }
            }
            pieces.add(piece);
        }
        String reason = !configured.enabled
            ? "La tenue de cette voie n'est pas proposée actuellement."
            : price < 0 ? "Le prix de cette tenue n'a pas encore été fixé." : missingPiece;
        return new OutfitOffer(job, price, pieces, reason);
    }

    /**
     * The held stack is reduced to a count-1 template first, so the size of the stack in hand does
     * not matter. An empty hand, or an item whose equipment slot is of the class_1305 kind
     * field_6178, is refused; weaponOffer uses the same test to decide whether a weapon is
     * defined.
     */
    public static UpdateResult setWeaponFromHand(MinecraftServer server, String rawJob, class_1799 held) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        class_1799 template = templateStack(held);
        if (template.method_7960() || class_1308.method_32326(template).method_5925() == class_1304.class_1305.field_6178) {
            return UpdateResult.error("Tenez l’arme de ce métier dans votre main principale.");
        }
        LoadoutData data = load(server);
        JobLoadout configured = loadout(data, job);
        String previous = configured.firstWeapon;
        // storeStack returns the existing key when an identical serialized stack is already
        // stored, so registering the same weapon twice reuses one entry.
        String key = storeStack(configured, template);
        configured.firstWeapon = key;
        boolean saved = false;
        try {
            saved = save(server, data);
            return saved
                ? UpdateResult.success("Arme de " + JobType.staffName(job) + " enregistrée : " + template.method_7964().getString() + ".")
                : UpdateResult.error("L’arme n’a pas pu être enregistrée. L’ancienne configuration est conservée.");
        } finally {
            if (!saved) {
                configured.firstWeapon = previous;
            }
            // After a successful save the old weapon's stack is dropped if nothing else uses it;
            // after a failed save the newly stored key is dropped instead. A reused key that other
            // fields still reference survives either way.
            removeStoredStackIfUnused(configured, saved ? previous : key);
        }
    }

    /**
     * Clears the reference before saving and restores it if the save fails. The old stored stack
     * is discarded only after a successful save, so a failure leaves the configuration exactly as
     * it was.
     */
    public static UpdateResult removeWeapon(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        LoadoutData data = load(server);
        JobLoadout configured = loadout(data, job);
        String previous = configured.firstWeapon;
        configured.firstWeapon = null;
        boolean saved = false;
        try {
            saved = save(server, data);
            return saved
                ? UpdateResult.success("Arme retirée de la proposition de " + JobType.staffName(job) + ".")
                : UpdateResult.error("L’arme n’a pas pu être retirée.");
        } finally {
            if (!saved) {
                configured.firstWeapon = previous;
            } else {
                removeStoredStackIfUnused(configured, previous);
            }
        }
    }

    /**
     * Same flow as setOutfitPrice, but it writes weaponPriceSilverCoins and shares the outfit
     * price range.
     */
    public static UpdateResult setWeaponPrice(MinecraftServer server, String rawJob, int coins) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        if (!validOutfitPrice(coins)) {
            return invalidOutfitPrice();
        }
        LoadoutData data = load(server);
        boolean created = !data.jobs.containsKey(job);
        JobLoadout configured = loadout(data, job);
        boolean saved = false;
        try {
            UpdateResult result = updateWeaponPrice(configured, job, coins, () -> save(server, data));
            saved = result.success();
            return result;
        } finally {
            if (!saved && created) {
                data.jobs.remove(job, configured);
            }
        }
    }

    /**
     * Any JobLoadout can be passed directly, so the job and range checks are repeated here. A
     * false or throwing persist leaves saved false, and the finally block restores the previous
     * price.
     */
    static UpdateResult updateWeaponPrice(JobLoadout configured, String rawJob, int coins, BooleanSupplier persist) {
        if (configured == null || outfitJob(rawJob) == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        if (!validOutfitPrice(coins)) {
            return invalidOutfitPrice();
        }
        Integer previous = configured.weaponPriceSilverCoins;
        configured.weaponPriceSilverCoins = coins;
        boolean saved = false;
        try {
            saved = persist.getAsBoolean();
            return saved
                ? UpdateResult.success("Prix de l’objet de " + JobType.staffName(rawJob) + " : " + coins + " pièce(s) d’argent.")
                : UpdateResult.error("Le prix n’a pas pu être enregistré. L’ancien tarif est conservé.");
        } finally {
            if (!saved) {
                configured.weaponPriceSilverCoins = previous;
            }
        }
    }

    /**
     * Gives -1 for a null loadout, an unset price, or a stored price outside the outfit range.
     */
    static int weaponPriceSilverCoins(JobLoadout configured) {
        return configured == null || configured.weaponPriceSilverCoins == null || !validOutfitPrice(configured.weaponPriceSilverCoins)
            ? -1 : configured.weaponPriceSilverCoins;
    }

    /**
     * Looks up a loadout only when the server is present and the job has a first outfit; otherwise
     * the offer is built from null.
     */
    public static WeaponOffer weaponOffer(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        JobLoadout configured = server == null || job == null ? null : load(server).jobs.get(job);
        return weaponOffer(rawJob, configured);
    }

    /**
     * The weapon and price are resolved before the reason is chosen. The reason follows this
     * order: job without a first outfit, no entry or disabled, no usable weapon, no price,
     * otherwise empty. For example, an enabled job with a sword set but no price gets price -1 and
     * the "not yet set" message.
     */
    static WeaponOffer weaponOffer(String rawJob, JobLoadout configured) {
        String job = outfitJob(rawJob);
        class_1799 weapon = configured == null ? class_1799.field_8037 : templateStack(configuredStack(configured, configured.firstWeapon));
        int price = weaponPriceSilverCoins(configured);
        String reason = job == null ? "Cette voie ne prévoit pas de premier équipement."
            : configured == null || !configured.enabled ? "L’équipement de cette voie n’est pas proposé actuellement."
            : weapon.method_7960() || class_1308.method_32326(weapon).method_5925() == class_1304.class_1305.field_6178
                ? "L’objet de ce métier n’a pas encore été défini."
                : price < 0 ? "Le prix de cette arme n’a pas encore été fixé." : "";
        return new WeaponOffer(job == null ? "" : job, price, weapon, reason);
    }

    /**
     * Mirrors setWeaponFromHand for firstSecondaryWeapon, including the same slot-type refusal and
     * the same reversal on a failed save.
     */
    public static UpdateResult setSecondaryWeaponFromHand(MinecraftServer server, String rawJob, class_1799 held) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        class_1799 template = templateStack(held);
        if (template.method_7960() || class_1308.method_32326(template).method_5925() == class_1304.class_1305.field_6178) {
            return UpdateResult.error("Tenez l’arme secondaire de ce métier dans votre main principale.");
        }
        LoadoutData data = load(server);
        JobLoadout configured = loadout(data, job);
        String previous = configured.firstSecondaryWeapon;
        String key = storeStack(configured, template);
        configured.firstSecondaryWeapon = key;
        boolean saved = false;
        try {
            saved = save(server, data);
            return saved
                ? UpdateResult.success("Arme secondaire de " + JobType.staffName(job)
                + " enregistrée : " + template.method_7964().getString() + ".")
                : UpdateResult.error("L’arme secondaire n’a pas pu être enregistrée. L’ancienne configuration est conservée.");
        } finally {
            if (!saved) {
                configured.firstSecondaryWeapon = previous;
            }
            // As in setWeaponFromHand, the stored stack that is no longer referenced, previous
            // after success or key after failure, is removed unless another field still points at
            // it.
            removeStoredStackIfUnused(configured, saved ? previous : key);
        }
    }

    /**
     * Mirrors removeWeapon for the secondary weapon; the old stored stack is cleaned only after a
     * successful save.
     */
    public static UpdateResult removeSecondaryWeapon(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        LoadoutData data = load(server);
        JobLoadout configured = loadout(data, job);
        String previous = configured.firstSecondaryWeapon;
        configured.firstSecondaryWeapon = null;
        boolean saved = false;
        try {
            saved = save(server, data);
            return saved
                ? UpdateResult.success("Arme secondaire retirée de la proposition de " + JobType.staffName(job) + ".")
                : UpdateResult.error("L’arme secondaire n’a pas pu être retirée.");
        } finally {
            if (!saved) {
                configured.firstSecondaryWeapon = previous;
            } else {
                removeStoredStackIfUnused(configured, previous);
            }
        }
    }

    /**
     * Same flow as setWeaponPrice for secondaryWeaponPriceSilverCoins, including removal of an
     * entry created by this call when saving fails.
     */
    public static UpdateResult setSecondaryWeaponPrice(MinecraftServer server, String rawJob, int coins) {
        String job = outfitJob(rawJob);
        if (server == null || job == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        if (!validOutfitPrice(coins)) {
            return invalidOutfitPrice();
        }
        LoadoutData data = load(server);
        boolean created = !data.jobs.containsKey(job);
        JobLoadout configured = loadout(data, job);
        boolean saved = false;
        try {
            UpdateResult result = updateSecondaryWeaponPrice(configured, job, coins, () -> save(server, data));
            saved = result.success();
            return result;
        } finally {
            if (!saved && created) {
                data.jobs.remove(job, configured);
            }
        }
    }

    /**
     * Mirrors updateWeaponPrice: validates, sets the field, persists, and restores the previous
     * value unless persist returned true.
     */
    static UpdateResult updateSecondaryWeaponPrice(JobLoadout configured, String rawJob, int coins, BooleanSupplier persist) {
        if (configured == null || outfitJob(rawJob) == null) {
            return UpdateResult.error("Métier de premier équipement invalide.");
        }
        if (!validOutfitPrice(coins)) {
            return invalidOutfitPrice();
        }
        Integer previous = configured.secondaryWeaponPriceSilverCoins;
        configured.secondaryWeaponPriceSilverCoins = coins;
        boolean saved = false;
        try {
            saved = persist.getAsBoolean();
            return saved
                ? UpdateResult.success("Prix de l’objet secondaire de " + JobType.staffName(rawJob) + " : " + coins + " pièce(s) d’argent.")
                : UpdateResult.error("Le prix n’a pas pu être enregistré. L’ancien tarif est conservé.");
        } finally {
            if (!saved) {
                configured.secondaryWeaponPriceSilverCoins = previous;
            }
        }
    }

    /**
     * Gives -1 for a null loadout, an unset price, or an out-of-range value.
     */
    static int secondaryWeaponPriceSilverCoins(JobLoadout configured) {
        return configured == null || configured.secondaryWeaponPriceSilverCoins == null
            || !validOutfitPrice(configured.secondaryWeaponPriceSilverCoins)
            ? -1 : configured.secondaryWeaponPriceSilverCoins;
    }

    public static WeaponOffer secondaryWeaponOffer(MinecraftServer server, String rawJob) {
        String job = outfitJob(rawJob);
        JobLoadout configured = server == null || job == null ? null : load(server).jobs.get(job);
        return secondaryWeaponOffer(rawJob, configured);
    }

    /**
     * Uses the same reason order as weaponOffer, applied to firstSecondaryWeapon and its own
     * price.
     */
    static WeaponOffer secondaryWeaponOffer(String rawJob, JobLoadout configured) {
        String job = outfitJob(rawJob);
        class_1799 weapon = configured == null ? class_1799.field_8037 : templateStack(configuredStack(configured, configured.firstSecondaryWeapon));
        int price = secondaryWeaponPriceSilverCoins(configured);
        String reason = job == null ? "Cette voie ne prévoit pas de premier équipement."
            : configured == null || !configured.enabled ? "L’équipement de cette voie n’est pas proposé actuellement."
            : weapon.method_7960() || class_1308.method_32326(weapon).method_5925() == class_1304.class_1305.field_6178
                ? "L’objet secondaire de ce métier n’a pas encore été défini."
                : price < 0 ? "Le prix de cette arme secondaire n’a pas encore été fixé." : "";
        return new WeaponOffer(job == null ? "" : job, price, weapon, reason);
    }

    /**
     * Uses validJob rather than outfitJob, so it resolves keys for any job. An unknown job,
     * missing entry or unresolvable key yields an empty stack, and the resolved stack is returned
     * through a further copy.
     */
    public static class_1799 configuredEntryStack(MinecraftServer server, String rawJob, String key) {
        String job = validJob(rawJob);
        return server == null || job == null ? class_1799.field_8037
            : configuredStack(load(server).jobs.get(job), key).method_7972();
    }

    /**
     * Returns the normalized job only when it is valid and also listed in FirstOutfitManager.JOBS;
     * every outfit and weapon method treats null as "no first outfit".
     */
    private static String outfitJob(String rawJob) {
        String job = validJob(rawJob);
        return job == null || !FirstOutfitManager.JOBS.contains(job) ? null : job;
    }

    /**
     * An inclusive range from 0 to MAX_OUTFIT_PRICE_SILVER_COINS, shared by outfit, weapon and
     * secondary weapon prices and by normalize.
     */
    private static boolean validOutfitPrice(int price) {
        return price >= 0 && price <= MAX_OUTFIT_PRICE_SILVER_COINS;
    }

    private static UpdateResult invalidOutfitPrice() {
        return UpdateResult.error("Prix invalide (0 à " + MAX_OUTFIT_PRICE_SILVER_COINS + " pièces d'argent).");
    }

    /**
     * The slot and item are resolved before any check, and errors are then reported in the order
     * job, slot, item. For example, "casque" with "casque_fer" becomes head with
     * minecraft:iron_helmet. The item must also belong to that equipment slot. Setting armor turns
     * the loadout on.
     */
    public static UpdateResult setArmor(MinecraftServer server, String rawJob, String rawSlot, String rawItem) {
        String job = validJob(rawJob);
        String slot = normalizeSlot(rawSlot);
        String itemId = resolveItemId(rawItem);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (slot == null) {
            return UpdateResult.error("Emplacement invalide. Utilisez piece1 à piece4, casque, plastron, jambières ou bottes.");
        }
        if (itemId == null) {
            return UpdateResult.error("Objet inconnu.");
        }
        class_1792 item = class_7923.field_41178.method_10223(new class_2960(itemId));
        class_1304 equipmentSlot = equipmentSlot(slot);
        if (item == class_1802.field_8162 || class_1308.method_32326(new class_1799(item)) != equipmentSlot) {
            return UpdateResult.error("Cet objet ne correspond pas à l'emplacement " + slotLabel(slot).toLowerCase(Locale.ROOT) + ".");
        }

        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        loadout.enabled = true;
        // put returns the value it replaced. If that value was a stored-stack key, the following
        // call removes the stack unless another field still uses it; plain ids are ignored there.
        String previous = loadout.armor.put(slot, itemId);
        removeStoredStackIfUnused(loadout, previous);
        save(server, data);
        return UpdateResult.success(slotLabel(slot) + " de " + JobType.staffName(job) + " : " + itemId + ".");
    }

    /**
     * Like setArmor, but stores the whole held stack with its NBT through storeStack instead of a
     * bare id. If the same stack is registered again, previous equals key, so it stays referenced
     * and is kept.
     */
    public static UpdateResult setArmorFromHand(MinecraftServer server, String rawJob, String rawSlot, class_1799 heldStack) {
        String job = validJob(rawJob);
        String slot = normalizeSlot(rawSlot);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (slot == null) {
            return UpdateResult.error("Emplacement d'armure invalide.");
        }
        class_1799 template = templateStack(heldStack);
        if (template.method_7960()) {
            return UpdateResult.error("Tenez la pièce d'armure à enregistrer dans votre main principale.");
        }
        class_1304 equipmentSlot = equipmentSlot(slot);
        if (class_1308.method_32326(template) != equipmentSlot) {
            return UpdateResult.error("L'objet tenu ne correspond pas à l'emplacement " + slotLabel(slot).toLowerCase(Locale.ROOT) + ".");
        }

        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        loadout.enabled = true;
        String key = storeStack(loadout, template);
        String previous = loadout.armor.put(slot, key);
        removeStoredStackIfUnused(loadout, previous);
        save(server, data);
        return UpdateResult.success(slotLabel(slot) + " de " + JobType.staffName(job)
            + " enregistré depuis la main : " + template.method_7964().getString() + ".");
    }

    /**
     * Reports an error when the slot is empty, and cleans up the stored stack of the removed piece
     * only after it has left the map.
     */
    public static UpdateResult removeArmor(MinecraftServer server, String rawJob, String rawSlot) {
        String job = validJob(rawJob);
        String slot = normalizeSlot(rawSlot);
        if (job == null || slot == null) {
            return UpdateResult.error(job == null ? "Métier invalide." : "Emplacement d'armure invalide.");
        }
        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        String removed = loadout.armor.remove(slot);
        if (removed == null) {
            return UpdateResult.error("Aucune pièce configurée à cet emplacement.");
        }
        removeStoredStackIfUnused(loadout, removed);
        save(server, data);
        return UpdateResult.success(slotLabel(slot) + " retiré de la dotation de " + JobType.staffName(job) + ".");
    }

    /**
     * Keys the entry by the resolved registry id, so setting an item that is already present
     * replaces its quantity instead of adding to it.
     */
    public static UpdateResult setItem(MinecraftServer server, String rawJob, String rawItem, int quantity) {
        String job = validJob(rawJob);
        String itemId = resolveItemId(rawItem);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (itemId == null) {
            return UpdateResult.error("Objet inconnu.");
        }
        if (quantity < 1 || quantity > MAX_ITEM_QUANTITY) {
            return UpdateResult.error("Quantité invalide (1 à " + MAX_ITEM_QUANTITY + ").");
        }

        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        loadout.enabled = true;
        loadout.items.put(itemId, quantity);
        save(server, data);
        return UpdateResult.success("Objet de " + JobType.staffName(job) + " : " + quantity + " × " + itemId + ".");
    }

    /**
     * The count of the held stack is ignored; templateStack reduces it to 1, and the quantity
     * argument sets how many apply hands out.
     */
    public static UpdateResult setItemFromHand(MinecraftServer server, String rawJob, class_1799 heldStack, int quantity) {
        String job = validJob(rawJob);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (quantity < 1 || quantity > MAX_ITEM_QUANTITY) {
            return UpdateResult.error("Quantité invalide (1 à " + MAX_ITEM_QUANTITY + ").");
        }
        class_1799 template = templateStack(heldStack);
        if (template.method_7960()) {
            return UpdateResult.error("Tenez l'objet à enregistrer dans votre main principale.");
        }

        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        loadout.enabled = true;
        String key = storeStack(loadout, template);
        loadout.items.put(key, quantity);
        save(server, data);
        return UpdateResult.success("Objet personnalisé de " + JobType.staffName(job) + " : "
            + quantity + " × " + template.method_7964().getString() + ".");
    }

    /**
     * A "stack:" key is used as given, and anything else goes through resolveItemId, so both
     * "pain" and "minecraft:bread" remove the same entry.
     */
    public static UpdateResult removeItem(MinecraftServer server, String rawJob, String rawItem) {
        String job = validJob(rawJob);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        String key;
        if (rawItem != null && rawItem.startsWith(STACK_KEY_PREFIX)) {
            key = rawItem;
        } else {
            key = resolveItemId(rawItem);
        }
        // If the key cannot be resolved or is not in items, an error is returned and nothing is
        // saved.
        if (key == null || loadout.items.remove(key) == null) {
            return UpdateResult.error("Cet objet n'est pas présent dans la dotation.");
        }
        removeStoredStackIfUnused(loadout, key);
        save(server, data);
        return UpdateResult.success("Objet retiré de la dotation de " + JobType.staffName(job) + ".");
    }

    /**
     * The held stack is serialized the same way storeStack does, and the matching stored key must
     * also be an item entry, so a stack used only as armor or a weapon is not matched. Any
     * difference in NBT prevents a match.
     */
    public static UpdateResult removeItemFromHand(MinecraftServer server, String rawJob, class_1799 heldStack) {
        String job = validJob(rawJob);
        class_1799 template = templateStack(heldStack);
        if (job == null) {
            return UpdateResult.error("Métier invalide.");
        }
        if (template.method_7960()) {
            return UpdateResult.error("Tenez l'objet personnalisé à retirer dans votre main principale.");
        }
        LoadoutData data = load(server);
        JobLoadout loadout = loadout(data, job);
        String snbt = serializeStack(template);
        String key = loadout.storedStacks.entrySet().stream()
            .filter(entry -> snbt.equals(entry.getValue().snbt) && loadout.items.containsKey(entry.getKey()))
            .map(Map.Entry::getKey).findFirst().orElse(null);
        if (key == null) {
            return UpdateResult.error("Cet objet exact n'est pas présent dans la dotation.");
        }
        loadout.items.remove(key);
        removeStoredStackIfUnused(loadout, key);
        save(server, data);
        return UpdateResult.success("Objet personnalisé retiré de la dotation de " + JobType.staffName(job) + ".");
    }

    /**
     * Returns "Aucun" for a blank key, the raw key when it no longer resolves or is a plain id,
     * and for stored stacks the display name followed by the registry id and a custom marker.
     */
    public static String displayConfiguredEntry(MinecraftServer server, String rawJob, String configuredKey) {
        String job = validJob(rawJob);
        if (job == null || configuredKey == null || configuredKey.isBlank()) {
            return "Aucun";
        }
        JobLoadout loadout = load(server).jobs.get(job);
        class_1799 stack = configuredStack(loadout, configuredKey);
        if (stack.method_7960()) {
            return configuredKey;
        }
        if (!configuredKey.startsWith(STACK_KEY_PREFIX)) {
            return configuredKey;
        }
        return stack.method_7964().getString() + " [" + class_7923.field_41178.method_10221(stack.method_7909()) + ", personnalisé]";
    }

    /**
     * Returns null for an invalid job and an all-empty, disabled view for a job without an entry.
     * Map.copyOf gives immutable snapshots, and their iteration order is not kept.
     */
    public static JobLoadoutView view(MinecraftServer server, String rawJob) {
        String job = validJob(rawJob);
        if (job == null) {
            return null;
        }
        JobLoadout loadout = load(server).jobs.get(job);
        if (loadout == null) {
            return new JobLoadoutView(job, false, Map.of(), Map.of(), 0);
        }
        return new JobLoadoutView(job, loadout.enabled, Map.copyOf(loadout.armor),
            Map.copyOf(loadout.items), loadout.startingPurseSilverCoins);
    }

    /**
     * Builds one view per id in JobType.IDS, reloading the file for each view.
     */
    public static List<JobLoadoutView> list(MinecraftServer server) {
        List<JobLoadoutView> views = new ArrayList<>();
        for (String job : JobType.IDS) {
            views.add(view(server, job));
        }
        return List.copyOf(views);
    }

    /**
     * Does nothing unless the job is valid, the player has a server, and the job's loadout exists
     * and is enabled. Stacks already granted for this job are taken back first, so granting the
     * same job again replaces the items instead of duplicating them. Every stack handed out here
     * carries the new issue id.
     */
    public static GrantResult apply(class_3222 player, String rawJob) {
        String job = validJob(rawJob);
        if (job == null || player == null || player.method_5682() == null) {
            return GrantResult.notApplied();
        }
        LoadoutData data = load(player.method_5682());
        JobLoadout configured = data.jobs.get(job);
        if (configured == null || !configured.enabled) {
            return GrantResult.notApplied();
        }

        ReclaimResult replaced = reclaimTagged(player, job);
        String issueId = UUID.randomUUID().toString();
        int equipped = 0;
        int inserted = 0;
        int dropped = 0;

        boolean managedArmor = FirstOutfitManager.managesArmor(RpDataManager.get(player), job);
        // When FirstOutfitManager manages this player's armor for the job, the loop runs over an
        // empty list and no armor is given.
        for (String slotKey : managedArmor ? List.<String>of() : ARMOR_SLOTS) {
            // configuredStack builds a new stack on each call, so changing its count and tags here
            // does not affect stored data.
            class_1799 stack = configuredStack(configured, configured.armor.get(slotKey));
            if (stack.method_7960()) {
                continue;
            }
            stack.method_7939(1);
            markReturnable(stack, job, issueId);
            class_1304 slot = equipmentSlot(slotKey);
            // An occupied equipment slot is never overwritten; the piece goes to the inventory, or
            // is dropped if the inventory has no room.
            if (player.method_6118(slot).method_7960()) {
                player.method_5673(slot, stack);
                equipped++;
            } else {
                Delivery delivery = deliver(player, stack);
                inserted += delivery.inserted;
                dropped += delivery.dropped;
            }
        }

        for (Map.Entry<String, Integer> entry : configured.items.entrySet()) {
            class_1799 template = configuredStack(configured, entry.getKey());
            if (template.method_7960()) {
                continue;
            }
            // Stored quantities are clamped to 0..MAX_ITEM_QUANTITY. Each pass hands out at most
            // one full stack; for example, 100 of an item that stacks to 64 is delivered as 64 and
            // then 36.
            int remaining = Math.max(0, Math.min(MAX_ITEM_QUANTITY, entry.getValue()));
            while (remaining > 0) {
                class_1799 stack = template.method_7972();
                stack.method_7939(Math.min(remaining, stack.method_7914()));
                markReturnable(stack, job, issueId);
                remaining -= stack.method_7947();
                Delivery delivery = deliver(player, stack);
                inserted += delivery.inserted;
                dropped += delivery.dropped;
            }
        }
        // The inventory is synced once after all insertions instead of once per stack.
        LimitedInventoryManager.sync(player);

        // The lifecycle entry records the job and issue id of this grant, and a history line
        // summarizes the counts before the save.
        PlayerLifecycle lifecycle = lifecycle(data, player);
        lifecycle.currentJob = job;
        lifecycle.activeIssueId = issueId;
        addHistory(lifecycle, "Dotation remise pour " + job
            + " (équipé=" + equipped + ", rangé=" + inserted
            + ", sol=" + dropped + ", remplacé=" + replaced.items() + ")");
        save(player.method_5682(), data);
        return new GrantResult(true, equipped, inserted, dropped, replaced.items(), issueId);
    }

    /**
     * Removes every stack tagged for this job, clears the current job only when it matches, and
     * still writes a history line and saves even when nothing was found.
     */
    public static ReclaimResult reclaim(class_3222 player, String rawJob) {
        String job = validJob(rawJob);
        if (job == null || player == null || player.method_5682() == null) {
            return ReclaimResult.notApplied();
        }
        ReclaimResult result = reclaimTagged(player, job);
        LoadoutData data = load(player.method_5682());
        PlayerLifecycle lifecycle = lifecycle(data, player);
        if (job.equals(lifecycle.currentJob)) {
            lifecycle.currentJob = "";
            lifecycle.activeIssueId = "";
        }
        addHistory(lifecycle, "Retour de la dotation " + job + " (piles=" + result.stacks()
            + ", objets=" + result.items() + ")");
        save(player.method_5682(), data);
        return result;
    }

    /**
     * Nothing happens without a player and a valid next job. The previous job is reclaimed only
     * when it is valid and different from the next one; when they are the same, apply still
     * reclaims that job's tagged stacks itself before granting again.
     */
    public static TransitionResult transition(class_3222 player, String previousJob, String nextJob) {
        String previous = validJob(previousJob);
        String next = validJob(nextJob);
        if (player == null || next == null) {
            return TransitionResult.notApplied();
        }
        ReclaimResult reclaimed = previous == null || previous.equals(next)
            ? ReclaimResult.notApplied() : reclaim(player, previous);
        GrantResult granted = apply(player, next);
        return new TransitionResult(true, reclaimed, granted);
    }

    /**
     * Returns an empty view for missing input or an unknown player; the history is copied so the
     * caller cannot change stored data.
     */
    public static PlayerLifecycleView lifecycleView(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) {
            return PlayerLifecycleView.empty();
        }
        PlayerLifecycle lifecycle = load(server).players.get(playerUuid.toString());
        if (lifecycle == null) {
            return PlayerLifecycleView.empty();
        }
        return new PlayerLifecycleView(lifecycle.currentJob, lifecycle.activeIssueId, List.copyOf(lifecycle.history));
    }

    public static List<String> armorSlotSuggestions() {
        return List.of("piece1", "piece2", "piece3", "piece4", "casque", "plastron", "jambieres", "bottes");
    }

    public static List<String> itemAliasSuggestions() {
        // The alias keys are sorted because the map built by Map.copyOf has no fixed iteration
        // order.
        return ITEM_ALIASES.keySet().stream().sorted().toList();
    }

    /**
     * Accepts any alias that normalizeSlot knows, for example "piece3" or "jambes" both give
     * "Jambières".
     */
    public static String slotLabel(String rawSlot) {
        String slot = normalizeSlot(rawSlot);
        if (slot == null) {
            return "Inconnu";
        }
        return switch (slot) {
            case "head" -> "Casque";
            case "chest" -> "Plastron";
            case "legs" -> "Jambières";
            case "feet" -> "Bottes";
            default -> "Inconnu";
        };
    }

    /**
     * Inserted is measured as the original count minus what is left over. Whatever does not fit is
     * passed to method_7328 for the player to drop; for example, 64 offered with room for 40 gives
     * inserted 40 and dropped 24.
     */
    private static Delivery deliver(class_3222 player, class_1799 stack) {
        int original = stack.method_7947();
        class_1799 remaining = LimitedInventoryManager.insertIntoAllowedSlots(player, stack);
        int inserted = original - remaining.method_7947();
        int dropped = remaining.method_7947();
        if (!remaining.method_7960()) {
            player.method_7328(remaining, false);
        }
        return new Delivery(inserted, dropped);
    }

    /**
     * Scans every index of the player's inventory and clears each stack tagged for this job. It
     * syncs only when something was removed and reports applied even when nothing matched.
     */
    private static ReclaimResult reclaimTagged(class_3222 player, String job) {
        int stacks = 0;
        int items = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isReturnableFor(stack, job)) {
                stacks++;
                items += stack.method_7947();
                player.method_31548().method_5447(slot, class_1799.field_8037);
            }
        }
        if (stacks > 0) {
            LimitedInventoryManager.sync(player);
        }
        return new ReclaimResult(true, stacks, items);
    }

    /**
     * Checks only the flag and the job, not the issue id, so stacks from earlier grants of the
     * same job are reclaimed as well.
     */
    private static boolean isReturnableFor(class_1799 stack, String job) {
        if (stack == null || stack.method_7960() || !stack.method_7985()) {
            return false;
        }
        class_2487 nbt = stack.method_7969();
        return nbt != null && nbt.method_10577(TAG_RETURNABLE) && job.equals(nbt.method_10558(TAG_JOB));
    }

    private static void markReturnable(class_1799 stack, String job, String issueId) {
        // The compound must be obtained in a way that also creates it, because templateStack can
        // leave a stack with none.
        class_2487 nbt = stack.method_7948();
        nbt.method_10556(TAG_RETURNABLE, true);
        nbt.method_10582(TAG_JOB, job);
        nbt.method_10582(TAG_ISSUE, issueId);
    }

    /**
     * Produces a count-1 copy with the grant tags removed. When removing them leaves the compound
     * empty, it is cleared entirely, so a stack that was tagged and then stripped serializes the
     * same as one that was never tagged; storeStack deduplication and removeItemFromHand matching
     * rely on this.
     */
    private static class_1799 templateStack(class_1799 source) {
        if (source == null || source.method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 copy = source.method_7972();
        copy.method_7939(1);
        class_2487 nbt = copy.method_7969();
        if (nbt != null) {
            nbt.method_10551(TAG_RETURNABLE);
            nbt.method_10551(TAG_JOB);
            nbt.method_10551(TAG_ISSUE);
            if (nbt.method_33133()) {
                copy.method_7980(null);
            }
        }
        return copy;
    }

    /**
     * Deduplicates by exact SNBT text and returns the first key already holding it. Otherwise it
     * builds a new key from "stack:" and the first 16 characters of a dash-free random UUID.
     */
    private static String storeStack(JobLoadout loadout, class_1799 stack) {
        String snbt = serializeStack(stack);
        for (Map.Entry<String, StoredStack> entry : loadout.storedStacks.entrySet()) {
            if (snbt.equals(entry.getValue().snbt)) {
                return entry.getKey();
            }
        }
        String key = STACK_KEY_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        loadout.storedStacks.put(key, new StoredStack(snbt));
        return key;
    }

    private static String serializeStack(class_1799 stack) {
        // Normalizes through templateStack first, so the count and grant tags never affect the
        // stored text.
        return templateStack(stack).method_7953(new class_2487()).method_10714();
    }

    // Keys starting with "stack:" point to stored SNBT stacks; any other key is a plain item id.
    private static class_1799 configuredStack(JobLoadout loadout, String configuredKey) {
        // A blank or missing key, or a missing loadout, resolves to an empty stack; every caller
        // treats empty as "not configured".
        if (loadout == null || configuredKey == null || configuredKey.isBlank()) {
            return class_1799.field_8037;
        }
        // A plain id resolves through item(), which returns null for unknown ids and for
        // field_8162; either way the result is a new stack.
        if (!configuredKey.startsWith(STACK_KEY_PREFIX)) {
            class_1792 configuredItem = item(configuredKey);
            return configuredItem == null ? class_1799.field_8037 : new class_1799(configuredItem);
        }
        // A stack key with no stored entry, or with blank SNBT, counts as unset.
        StoredStack stored = loadout.storedStacks.get(configuredKey);
        if (stored == null || stored.snbt == null || stored.snbt.isBlank()) {
            return class_1799.field_8037;
        }
        // Any parse failure also yields an empty stack, so corrupted SNBT reads as unset and
        // normalize prunes the entry and its references on the next load.
        try {
            return class_1799.method_7915(class_2522.method_10718(stored.snbt));
        } catch (Exception ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Plain ids have no stored data and are skipped. A stored stack is removed only when no armor
     * value, items key, primary weapon or secondary weapon still refers to it, so callers must
     * update the reference before calling this.
     */
    private static void removeStoredStackIfUnused(JobLoadout loadout, String key) {
        if (loadout == null || key == null || !key.startsWith(STACK_KEY_PREFIX)) {
            return;
        }
        if (!loadout.armor.containsValue(key) && !loadout.items.containsKey(key)
            && !Objects.equals(loadout.firstWeapon, key)
            && !Objects.equals(loadout.firstSecondaryWeapon, key)) {
            loadout.storedStacks.remove(key);
        }
    }

    private static class_1792 item(String itemId) {
        // An unparseable id or one missing from the registry gives null, as does the id that
        // resolves to field_8162.
        class_2960 id = class_2960.method_12829(itemId == null ? "" : itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        return item == class_1802.field_8162 ? null : item;
    }

    /**
     * Trims and lowercases the input, maps aliases, and adds the "minecraft:" namespace when none
     * is given. For example, " Pain " becomes "pain", then "minecraft:bread". It returns the
     * registry's canonical id text, or null for unknown items.
     */
    private static String resolveItemId(String rawItem) {
        String clean = rawItem == null ? "" : rawItem.trim().toLowerCase(Locale.ROOT);
        clean = ITEM_ALIASES.getOrDefault(clean, clean);
        if (!clean.contains(":")) {
            clean = "minecraft:" + clean;
        }
        class_2960 id = class_2960.method_12829(clean);
        if (id == null || !class_7923.field_41178.method_10250(id) || class_7923.field_41178.method_10223(id) == class_1802.field_8162) {
            return null;
        }
        return id.toString();
    }

    /**
     * Maps the numbered, French and English names of each piece to one of the four canonical keys;
     * anything else gives null.
     */
    private static String normalizeSlot(String rawSlot) {
        String clean = rawSlot == null ? "" : rawSlot.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "piece1", "casque", "head", "tete" -> "head";
            case "piece2", "plastron", "chest", "torse" -> "chest";
            case "piece3", "jambieres", "jambes", "legs" -> "legs";
            case "piece4", "bottes", "feet", "pieds" -> "feet";
            default -> null;
        };
    }

    /**
     * "feet" and any other input share the default branch, so callers must pass a key already
     * normalized by normalizeSlot.
     */
    private static class_1304 equipmentSlot(String slot) {
        return switch (slot) {
            case "head" -> class_1304.field_6169;
            case "chest" -> class_1304.field_6174;
            case "legs" -> class_1304.field_6172;
            default -> class_1304.field_6166;
        };
    }

    /**
     * Returns the JobType-normalized id only for valid input, so differently written forms of one
     * job map to the same key.
     */
    private static String validJob(String rawJob) {
        if (!JobType.isValid(rawJob)) {
            return null;
        }
        return JobType.normalize(rawJob);
    }

    /**
     * Inserts a new, disabled, empty loadout when the job has none; callers that then save will
     * persist it.
     */
    private static JobLoadout loadout(LoadoutData data, String job) {
        return data.jobs.computeIfAbsent(job, ignored -> new JobLoadout());
    }

    /**
     * Keyed by the player's method_5845 string; lifecycleView looks entries up by UUID text and
     * normalize drops keys that do not parse as a UUID.
     */
    private static PlayerLifecycle lifecycle(LoadoutData data, class_3222 player) {
        return data.players.computeIfAbsent(player.method_5845(), ignored -> new PlayerLifecycle());
    }

    private static void addHistory(PlayerLifecycle lifecycle, String entry) {
        // Each line is prefixed with the current instant, then the list is trimmed from the front;
        // for example, the 51st entry pushes out the oldest one.
        lifecycle.history.add(Instant.now() + " - " + entry);
        while (lifecycle.history.size() > MAX_PLAYER_HISTORY) {
            lifecycle.history.remove(0);
        }
    }

    private static LoadoutData load(MinecraftServer server) {
        // normalize is passed as the post-load hook, so every caller receives repaired maps and
        // valid references.
        return SafeJsonStorage.load(file(server), GSON, LoadoutData.class, LoadoutData::new,
            JobLoadoutManager::normalize, "job-loadouts.json");
    }

    /**
     * The boolean result is what the rollback paths in the weapon and price methods test.
     */
    private static boolean save(MinecraftServer server, LoadoutData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "job-loadouts.json");
    }

    /**
     * Runs on every load. It fills null maps, rebuilds the jobs map under normalized job keys
     * (when two stored keys normalize to the same job, the later entry wins), and clamps or unsets
     * out-of-range numbers.
     */
    private static void normalize(LoadoutData data) {
        if (data.jobs == null) {
            data.jobs = new LinkedHashMap<>();
        }
        if (data.players == null) {
            data.players = new LinkedHashMap<>();
        }
        Map<String, JobLoadout> cleanJobs = new LinkedHashMap<>();
        for (Map.Entry<String, JobLoadout> entry : data.jobs.entrySet()) {
            String job = validJob(entry.getKey());
            if (job == null || entry.getValue() == null) {
                continue;
            }
            JobLoadout loadout = entry.getValue();
            if (loadout.armor == null) {
                loadout.armor = new LinkedHashMap<>();
            }
            if (loadout.items == null) {
                loadout.items = new LinkedHashMap<>();
            }
            if (loadout.storedStacks == null) {
                loadout.storedStacks = new LinkedHashMap<>();
            }
            // The purse is clamped rather than dropped; for example, -5 becomes 0 and 5000 becomes
            // 2304.
            loadout.startingPurseSilverCoins = Math.max(0, Math.min(
                MAX_STARTING_PURSE_SILVER_COINS, loadout.startingPurseSilverCoins));
            if (loadout.outfitPriceSilverCoins != null && !validOutfitPrice(loadout.outfitPriceSilverCoins)) {
                loadout.outfitPriceSilverCoins = null;
            }
            if (loadout.weaponPriceSilverCoins != null && !validOutfitPrice(loadout.weaponPriceSilverCoins)) {
                loadout.weaponPriceSilverCoins = null;
            }
            // A weapon reference that no longer resolves is cleared, so weaponOffer then reports
            // it as undefined.
            if (configuredStack(loadout, loadout.firstWeapon).method_7960()) {
                loadout.firstWeapon = null;
            }
            if (loadout.secondaryWeaponPriceSilverCoins != null
                && !validOutfitPrice(loadout.secondaryWeaponPriceSilverCoins)) {
                loadout.secondaryWeaponPriceSilverCoins = null;
            }
            if (configuredStack(loadout, loadout.firstSecondaryWeapon).method_7960()) {
                loadout.firstSecondaryWeapon = null;
            }
            // Order matters here: stored stacks that fail to parse are removed first, so the armor
            // and item checks after this treat their keys as unresolved and drop those entries
            // too.
            loadout.storedStacks.entrySet().removeIf(value -> value.getKey() == null
                || !value.getKey().startsWith(STACK_KEY_PREFIX)
                || configuredStack(loadout, value.getKey()).method_7960());
            loadout.armor.entrySet().removeIf(value -> !ARMOR_SLOTS.contains(value.getKey())
                || configuredStack(loadout, value.getValue()).method_7960());
            // Items that do not resolve or have a null or non-positive quantity are removed, and
            // larger quantities are then capped; for example, 0 is removed and 5000 becomes 2304.
            loadout.items.entrySet().removeIf(value -> configuredStack(loadout, value.getKey()).method_7960()
                || value.getValue() == null
                || value.getValue() <= 0);
            loadout.items.replaceAll((id, quantity) -> Math.min(MAX_ITEM_QUANTITY, quantity));
            // A final sweep drops stored stacks that no remaining field references, once the
            // earlier steps may have removed their last users.
            loadout.storedStacks.keySet().removeIf(key -> !loadout.armor.containsValue(key)
                && !loadout.items.containsKey(key) && !Objects.equals(loadout.firstWeapon, key)
                && !Objects.equals(loadout.firstSecondaryWeapon, key));
            cleanJobs.put(job, loadout);
        }
        data.jobs = cleanJobs;

        // Player entries whose key is not a UUID, or whose value is null, are discarded.
        data.players.entrySet().removeIf(entry -> {
            try {
                UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ignored) {
                return true;
            }
            return entry.getValue() == null;
        });
        for (PlayerLifecycle lifecycle : data.players.values()) {
            // An unknown current job becomes "", and null ids and histories are replaced so later
            // code can use them without null checks.
            lifecycle.currentJob = validJob(lifecycle.currentJob) == null ? "" : validJob(lifecycle.currentJob);
            lifecycle.activeIssueId = lifecycle.activeIssueId == null ? "" : lifecycle.activeIssueId;
            lifecycle.history = lifecycle.history == null ? new ArrayList<>() : lifecycle.history;
            while (lifecycle.history.size() > MAX_PLAYER_HISTORY) {
                lifecycle.history.remove(0);
            }
        }
    }

    private static Path file(MinecraftServer server) {
        // The file sits in a renrenix-rp folder under the server path resolved for
        // class_5218.field_24188; load and save both use this location.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("job-loadouts.json");
    }

    /**
     * The final map is immutable; for example, "casque_fer" maps to minecraft:iron_helmet and
     * "bottes_or" to minecraft:golden_boots.
     */
    private static Map<String, String> createItemAliases() {
        Map<String, String> aliases = new LinkedHashMap<>();
        addArmorAliases(aliases, "cuir", "leather");
        addArmorAliases(aliases, "maille", "chainmail");
        addArmorAliases(aliases, "fer", "iron");
        addArmorAliases(aliases, "or", "golden");
        addArmorAliases(aliases, "diamant", "diamond");
        addArmorAliases(aliases, "netherite", "netherite");
        aliases.put("epee_bois", "minecraft:wooden_sword");
        aliases.put("epee_pierre", "minecraft:stone_sword");
        aliases.put("epee_fer", "minecraft:iron_sword");
        aliases.put("epee_or", "minecraft:golden_sword");
        aliases.put("epee_diamant", "minecraft:diamond_sword");
        aliases.put("epee_netherite", "minecraft:netherite_sword");
        aliases.put("pain", "minecraft:bread");
        aliases.put("pomme", "minecraft:apple");
        aliases.put("steak", "minecraft:cooked_beef");
        return Map.copyOf(aliases);
    }

    /**
     * Adds four aliases per material by joining the French piece prefix with the material name and
     * mapping to the matching registry item.
     */
    private static void addArmorAliases(Map<String, String> aliases, String frenchMaterial, String itemMaterial) {
        aliases.put("casque_" + frenchMaterial, "minecraft:" + itemMaterial + "_helmet");
        aliases.put("plastron_" + frenchMaterial, "minecraft:" + itemMaterial + "_chestplate");
        aliases.put("jambieres_" + frenchMaterial, "minecraft:" + itemMaterial + "_leggings");
        aliases.put("bottes_" + frenchMaterial, "minecraft:" + itemMaterial + "_boots");
    }

    /**
     * Root of the JSON file as Gson maps it. Both maps can be null straight after deserialization
     * until normalize fills them.
     */
    private static class LoadoutData {
        private Map<String, JobLoadout> jobs = new LinkedHashMap<>();
        private Map<String, PlayerLifecycle> players = new LinkedHashMap<>();
    }

    /**
     * A null price means unset. Armor values, item keys and both weapon fields hold either plain
     * ids or "stack:" keys, and storedStacks holds the SNBT for each stack key still in use.
     */
    static final class JobLoadout {
        private boolean enabled;
        private int startingPurseSilverCoins;
        private Integer outfitPriceSilverCoins;
        private Integer weaponPriceSilverCoins;
        private String firstWeapon;
        private Integer secondaryWeaponPriceSilverCoins;
        private String firstSecondaryWeapon;
        private Map<String, String> armor = new LinkedHashMap<>();
        private Map<String, Integer> items = new LinkedHashMap<>();
        private Map<String, StoredStack> storedStacks = new LinkedHashMap<>();
    }

    /**
     * Holds the SNBT text of one template stack; blank or unparseable text is treated as unset.
     */
    private static class StoredStack {
        private String snbt = "";

        private StoredStack(String snbt) {
            this.snbt = snbt;
        }
    }

    /**
     * Per-player state: the job last granted, the issue id of that grant, and a capped,
     * timestamped history.
     */
    private static class PlayerLifecycle {
        private String currentJob = "";
        private String activeIssueId = "";
        private List<String> history = new ArrayList<>();
    }

    /**
     * Counts from one deliver call: items placed in the inventory and items left over for
     * dropping.
     */
    private record Delivery(int inserted, int dropped) {
    }

    public record OutfitOffer(String job, int silverCoins, List<class_1799> pieces,
                              String unavailableReason) {
        /**
         * Normalizes every piece through templateStack and turns a null reason into "", so
         * available() can test for an empty reason.
         */
        public OutfitOffer {
            pieces = pieces == null ? List.of()
                : pieces.stream().map(JobLoadoutManager::templateStack).toList();
            unavailableReason = unavailableReason == null ? "" : unavailableReason;
        }

        /**
         * Returns new copies on each call, so callers cannot change the stacks held by the offer.
         */
        public List<class_1799> pieces() {
            return pieces.stream().map(class_1799::method_7972).toList();
        }

        /**
         * Requires no reason, a price in range, exactly one piece per armor slot, and no empty
         * piece.
         */
        public boolean available() {
            return unavailableReason.isEmpty() && validOutfitPrice(silverCoins)
                && pieces.size() == ARMOR_SLOTS.size()
                && pieces.stream().noneMatch(class_1799::method_7960);
        }
    }

    public record WeaponOffer(String job, int silverCoins, class_1799 weapon,
                              String unavailableReason) {
        /**
         * The weapon is reduced to a count-1 template without grant tags; an empty or null stack
         * becomes empty.
         */
        public WeaponOffer {
            weapon = templateStack(weapon);
        }

        /**
         * Returns a copy so the offer's stack stays unchanged.
         */
        public class_1799 weapon() {
            return weapon.method_7972();
        }

        /**
         * Requires an empty reason, a non-empty weapon and a price in range.
         */
        public boolean available() {
            return unavailableReason.isEmpty() && !weapon.method_7960()
                && validOutfitPrice(silverCoins);
        }
    }

    /**
     * The factories are private, so only this class builds results; callers read success and the
     * message to show.
     */
    public record UpdateResult(boolean success, String message) {
        private static UpdateResult success(String message) {
            return new UpdateResult(true, message);
        }

        private static UpdateResult error(String message) {
            return new UpdateResult(false, message);
        }
    }

    /**
     * Read-only snapshot of one job, with counts taken from the copied maps.
     */
    public record JobLoadoutView(String job, boolean enabled, Map<String, String> armor, Map<String, Integer> items,
                                 int startingPurseSilverCoins) {
        public int armorCount() {
            return armor.size();
        }

        public int itemTypeCount() {
            return items.size();
        }
    }

    /**
     * Replaced is the item count reclaimed from the earlier grant of the same job, and issueId is
     * the id written into every stack of this grant.
     */
    public record GrantResult(boolean applied, int equipped, int inserted, int dropped, int replaced,
                              String issueId) {
        private static GrantResult notApplied() {
            return new GrantResult(false, 0, 0, 0, 0, "");
        }
    }

    /**
     * Stacks counts inventory slots cleared, and items sums their counts.
     */
    public record ReclaimResult(boolean applied, int stacks, int items) {
        private static ReclaimResult notApplied() {
            return new ReclaimResult(false, 0, 0);
        }
    }

    /**
     * When a transition does not apply, both inner results are their own not-applied values rather
     * than null.
     */
    public record TransitionResult(boolean applied, ReclaimResult reclaimed, GrantResult granted) {
        private static TransitionResult notApplied() {
            return new TransitionResult(false, ReclaimResult.notApplied(), GrantResult.notApplied());
        }
    }

    /**
     * The empty view uses blank strings and an empty history for unknown players or missing input.
     */
    public record PlayerLifecycleView(String currentJob, String activeIssueId, List<String> history) {
        private static PlayerLifecycleView empty() {
            return new PlayerLifecycleView("", "", List.of());
        }
    }
}
