/*
 * Stores role-play properties in properties.json inside a renrenix-rp folder of the server's save
 * directory, and enforces access to them. A property is a box zone in one world with an owner
 * code, co-owner codes, an optional timed lease, registered doors and containers, a set of blocks
 * placed by residents and an optional management NPC. Each operation loads the whole data set,
 * changes it and saves it back; the only state kept between calls is three static cooldown maps
 * that last for the session. Block use, attack, place and break hooks find the property at a
 * position, then check player codes, membership in the linked faction (FactionManager) and held
 * keys (PropertyKeyItem), and answer with messages and by closing doors. The periodic tick expires
 * leases, gives keys and hints to residents standing inside their property, and pushes
 * unauthorized players back out of open property doors. Ownership changes are paired with key
 * revocation or delivery through GuildKeyManager and PropertyKeyItem.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.items.PropertyKeyItem;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import fr.renrenix.rp.utils.DoubleDoorAccessPolicy;
import fr.renrenix.rp.utils.LoadedChunkAccess;
import fr.renrenix.rp.utils.OpenableBlockSupport;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor blocks instances, and apart from the JSON file the
 * only state is the cooldown maps below.
 */
public final class PropertyManager {
    /**
     * Allowed property types in folded form; normalizeType maps anything else to "maison", and
     * displayType gives each type its label.
     */
    public static final List<String> TYPES = List.of("maison", "appartement", "boutique", "forge", "ferme", "terrain", "guilde", "auberge");
    /**
     * Pretty-printed Gson with the LongArraySet adapter registered, so Property.placedBlocks is
     * serialized through LongArraySet's own adapter.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LongArraySet.class, LongArraySet.typeAdapter())
            .setPrettyPrinting()
            .create();
    /**
     * Time of the last denial message in milliseconds, per player UUID; sendDenied and
     * sendBuildDenied share it, so a message of either kind holds back the other during its
     * window.
     */
    private static final Map<UUID, Long> MESSAGE_COOLDOWNS = new HashMap<>();
    /**
     * Time of the last entry hint, keyed by player identifier, a colon and the property id (for
     * example "<uuid>:12"), so each player has a separate 30 second window for each property.
     */
    private static final Map<String, Long> ENTRY_HINT_COOLDOWNS = new HashMap<>();
    /**
     * Time of the last accepted door toggle per player, used to drop repeated toggles that arrive
     * within 250 ms.
     */
    private static final Map<UUID, Long> LAST_DOOR_TOGGLE = new HashMap<>();
    /**
     * Cap checked against authorizedCount: the owner, each co-owner and an active tenant count one
     * each, so an owned property with an active tenant can take only one co-owner.
     */
    private static final int MAX_AUTHORIZED_CODES = 3;
    /**
     * Skin applied to the management NPC after placeOrMoveNpc has committed it.
     */
    private static final String DEFAULT_PROPERTY_NPC_SKIN = "https://fr.namemc.com/skin/3d8d01ae490eea89";

    private PropertyManager() {
    }

    /**
     * Drops one player's runtime cooldowns; entry-hint keys are matched by the UUID-plus-colon
     * prefix, so the entries for all of that player's properties go at once.
     */
    public static void forget(class_3222 player) {
        UUID uuid = player.method_5667();
        MESSAGE_COOLDOWNS.remove(uuid);
        LAST_DOOR_TOGGLE.remove(uuid);
        String prefix = uuid + ":";
        ENTRY_HINT_COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Clears volatile per-session interaction data. Persistent property data is untouched.
     */
    public static void clearRuntime() {
        MESSAGE_COOLDOWNS.clear();
        ENTRY_HINT_COOLDOWNS.clear();
        LAST_DOOR_TOGGLE.clear();
    }

    /**
     * Removes cooldown entries older than five minutes (300 000 ms). With now = 1 000 000 the
     * cutoff is 700 000, so an entry stamped 699 999 is dropped. Every window used in this class
     * is at most 30 s, so a pruned entry could no longer block anything.
     */
    public static void pruneRuntime(long now) {
        long cutoff = now - 300_000L;
        MESSAGE_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        ENTRY_HINT_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        LAST_DOOR_TOGGLE.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    /**
     * Builds a new property from two corner points, stores it under the next stable id and saves.
     * The owner code is clamped to 0..9999, where 0 leaves the property unowned. A blank name
     * becomes "Propriété" and a long one is cut to 64 characters.
     */
    public static Property create(class_3218 world, String type, String name, class_243 first, class_243 second, int ownerCode) {
        PropertyData data = load(world.method_8503());
        Property property = new Property();
        // nextId must run on the freshly loaded data, because the counter it advances is saved
        // together with the new property.
        property.id = data.nextId();
        property.type = normalizeType(type);
        property.name = clean(name, 64, "Propriété");
        property.ownerCode = cleanCode(ownerCode);
        property.world = world.method_27983().method_29177().toString();
        property.setZone(first, second);
        property.createdAt = Instant.now().toString();
        data.properties.add(property);
        save(world.method_8503(), data);
        // Key delivery runs on the in-memory property, whose owner code already grants access, so
        // an online player with that code receives a key right away.
        giveKeyToOnlineCode(world.method_8503(), property, property.ownerCode);
        return property;
    }

    /**
     * Builds the management number index over all persisted property ids.
     */
    public static ManagementNumbers.Index managementNumbers(MinecraftServer server) {
        // Each call reloads the property list and rebuilds the index, so the helpers below pay a
        // full load on every call.
        return ManagementNumbers.index(list(server).stream().map(property -> property.id).toList());
    }

    public static int managementNumber(MinecraftServer server, int stableId) {
        return managementNumbers(server).numberOf(stableId);
    }

    public static String managementLabel(MinecraftServer server, int stableId) {
        return managementNumbers(server).label(stableId);
    }

    public static int resolveManagementReference(MinecraftServer server, int reference) {
        // Non-negative references are taken as stable ids and returned unchanged; only negative
        // ones are resolved through the index.
        return reference >= 0 ? reference : managementNumbers(server).resolve(reference);
    }

    public static List<Property> list(MinecraftServer server) {
        // Sorted by id, so callers that take the first match (propertyForBlock, findByNpc,
        // housingText) get the lowest id.
        return load(server).properties.stream()
                .sorted(Comparator.comparingInt(property -> property.id))
                .toList();
    }

    public static Property get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * A guild-type property shows its linked faction's name when that name is non-blank; otherwise
     * the stripped property name, or the type label when the name is blank.
     */
    public static String publicName(MinecraftServer server, Property property) {
        if (property == null) {
            return "Propriété";
        }
        if (PropertyMenuPagePolicy.isGuildType(property.type)) {
            FactionManager.Faction faction = FactionManager.findByProperty(server, property.id);
            if (faction != null && faction.name != null && !faction.name.isBlank()) {
                return faction.name.strip();
            }
        }
        return property.name == null || property.name.isBlank() ? property.displayType() : property.name.strip();
    }

    /**
     * Returns null if any argument is null; when several zones in the same world contain the
     * position, the lowest id wins.
     */
    public static Property at(MinecraftServer server, class_3218 world, class_2338 position) {
        if (server == null || world == null || position == null) {
            return null;
        }
        String worldId = world.method_27983().method_29177().toString();
        return load(server).properties.stream()
                .filter(property -> worldId.equals(property.world) && property.contains(position))
                .min(Comparator.comparingInt(property -> property.id))
                .orElse(null);
    }

    /**
     * Revokes the keys of the owner, tenant and co-owners and deletes the linked NPC before the
     * data is saved; returns false only when the id is unknown.
     */
    public static boolean delete(MinecraftServer server, int id) {
        PropertyData data = load(server);
        Property removed = find(data, id);
        if (removed == null) {
            return false;
        }
        data.properties.remove(removed);
        removeKeys(server, removed);
        if (removed.npcId > 0) {
            NpcManager.delete(server, removed.npcId);
        }
        save(server, data);
        return true;
    }

    public static Property setZone(class_3218 world, int id, class_243 first, class_243 second) {
        PropertyData data = load(world.method_8503());
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        String previousWorld = property.world;
        property.world = world.method_27983().method_29177().toString();
        property.setZone(first, second);
        // A change of world drops every recorded placed block, because the set stores packed
        // coordinates without a world; within the same world only the positions left outside the
        // new box are dropped.
        if (!property.world.equals(previousWorld)) {
            property.placedBlocks.clear();
        } else {
            property.placedBlocks.removeIf(value -> !property.contains(class_2338.method_10092(value)));
        }
        save(world.method_8503(), data);
        return property;
    }

    /**
     * Sets the owner (0 clears it) and removes that code from the co-owners so it is not counted
     * twice by authorizedCount. The old owner's keys are revoked, and the new owner receives one
     * if online.
     */
    public static Property setOwner(MinecraftServer server, int id, int ownerCode) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int previousOwner = property.ownerCode;
        property.ownerCode = cleanCode(ownerCode);
        property.coOwnerCodes.remove(Integer.valueOf(property.ownerCode));
        save(server, data);
        removeKeyFromOnlineCode(server, property.id, previousOwner);
        giveKeyToOnlineCode(server, property, property.ownerCode);
        return property;
    }

    /**
     * Clamps the price to 0..999 999 units of the normalized coin type: -5 becomes 0 and 2 000 000
     * becomes 999 999. A price of 0 means not for sale, which completeSale and tryOpenSaleGui
     * refuse.
     */
    public static Property setSalePrice(MinecraftServer server, int id, String coinType, int price) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        property.salePrice = Math.max(0, Math.min(999_999, price));
        property.saleCoinType = MoneyManager.normalizeCoinType(coinType);
        save(server, data);
        return property;
    }

    /**
     * Finalizes a sale by a guild manager. Checks run in order (permission, buyer code, property,
     * price, not owned). The sale value is then taken from the seller's own money before anything
     * changes, so a failed payment leaves the property untouched.
     */
    public static Property completeSale(class_3222 seller, int id, int buyerCode) {
        if (!RenrenixPermissions.canManageGuild(seller)) {
            seller.method_7353(RpText.error("Seuls les hauts gradés de la Guilde peuvent vendre une propriété."), false);
            return null;
        }
        // The code is clamped before the check, so 0 and negative codes fail here while values
        // above 9999 become 9999.
        int cleanBuyerCode = cleanCode(buyerCode);
        if (cleanBuyerCode <= 0) {
            seller.method_7353(RpText.error("Code invalide."), false);
            return null;
        }
        PropertyData data = load(seller.method_5682());
        Property property = find(data, id);
        if (property == null) {
            seller.method_7353(RpText.error("Propriété introuvable."), false);
            return null;
        }
        if (property.salePrice <= 0) {
            seller.method_7353(RpText.error("Cette propriété n'a pas encore de prix de vente."), false);
            return null;
        }
        if (property.isOwned()) {
            seller.method_7353(RpText.error("Cette propriété est déjà détenue. Un admin doit d'abord la libérer."), false);
            return null;
        }
        // saleValue multiplies the price by MoneyManager's value for the coin type; the same total
        // is taken here and later deposited into the guild bank.
        int saleValue = property.saleValue();
        if (!MoneyManager.take(seller, saleValue)) {
            seller.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne pour finaliser cette vente."), false);
            return null;
        }
        int previousOwner = property.ownerCode;
        // Copied before the list is cleared, so the old co-owners' keys can still be revoked after
        // the save.
        List<Integer> previousCoOwners = new ArrayList<>(property.coOwnerCodes);
        property.ownerCode = cleanBuyerCode;
        property.coOwnerCodes.clear();
        save(seller.method_5682(), data);
        removeKeyFromOnlineCode(seller.method_5682(), property.id, previousOwner);
        for (Integer code : previousCoOwners) {
            removeKeyFromOnlineCode(seller.method_5682(), property.id, code);
        }
        // The key is issued into the seller's inventory, not the buyer's. The buyer's code is used
        // to revoke older access and key items for that code first, and the seller is then told to
        // hand the key over.
        giveKeyToPlayer(seller, property, cleanBuyerCode);
        EconomyManager.depositGuildBank(seller.method_5682(), saleValue, "Vente propriété #" + property.id);
        seller.method_7353(RpText.success("Vente finalisée : " + property.name + " pour le code "
                + String.format(Locale.ROOT, "%04d", cleanBuyerCode) + " contre " + property.salePriceText() + "."), false);
        seller.method_7353(RpText.info("La clé remise est liée au code du nouveau propriétaire. Donnez-la en main propre."), false);
        // An online buyer gets a message and the entry hint; sendEntryHint skips the hint when the
        // property already has an NPC.
        class_3222 buyer = onlineByCode(seller.method_5682(), cleanBuyerCode);
        if (buyer != null) {
            buyer.method_7353(RpText.success("Vous êtes désormais propriétaire : " + property.name + "."), false);
            sendEntryHint(buyer, property);
        }
        return property;
    }

    /**
     * Frees a property for resale. Keys are revoked first, while the old codes are still on the
     * property; then the owner, co-owners and lease are cleared. The sale price and zone are kept.
     */
    public static Property releaseOwner(MinecraftServer server, int id) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        removeKeys(server, property);
        property.ownerCode = 0;
        property.coOwnerCodes.clear();
        property.clearLease();
        save(server, data);
        return property;
    }

    /**
     * Starts or replaces a lease. Days are clamped to 1..365 and converted to milliseconds, so 30
     * days ends 30 × 86 400 000 = 2 592 000 000 ms after the start time. The price is clamped the
     * same way as the sale price.
     */
    public static Property setLongLease(MinecraftServer server, int id, int tenantCode, int days, String coinType, int amount) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int cleanCode = cleanCode(tenantCode);
        int previousTenant = property.tenantCode;
        property.tenantCode = cleanCode;
        property.tenantStartedAt = System.currentTimeMillis();
        // The product is computed in long because the constant is a long, so 365 days cannot
        // overflow int.
        property.tenantUntil = property.tenantStartedAt + Math.max(1, Math.min(365, days)) * 86_400_000L;
        property.tenantCoinType = MoneyManager.normalizeCoinType(coinType);
        property.tenantPrice = Math.max(0, Math.min(999_999, amount));
        // Keys are changed only after a successful save; a failed save returns null with no key
        // changes.
        if (!save(server, data)) {
            return null;
        }
        // The old tenant keeps their keys when they are still a resident another way, for example
        // as owner or co-owner.
        if (previousTenant > 0 && previousTenant != cleanCode && !property.hasResidentCode(previousTenant)) {
            removeKeyFromOnlineCode(server, property.id, previousTenant);
        }
        giveKeyToOnlineCode(server, property, cleanCode);
        return property;
    }

    /**
     * Ends the lease at once, saves, and revokes keys for the former tenant's code.
     */
    public static Property clearLongLease(MinecraftServer server, int id) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int previousTenant = property.tenantCode;
        property.clearLease();
        save(server, data);
        removeKeyFromOnlineCode(server, property.id, previousTenant);
        return property;
    }

    /**
     * Adds a co-owner only if the code is positive, is not the owner's, is not already listed, and
     * the cap allows it. Otherwise nothing is added, but the data is still saved and a key is
     * offered; ensureKey delivers only when the code really has access. manageHabitant detects a
     * refusal by comparing authorizedCount.
     */
    public static Property addCoOwner(MinecraftServer server, int id, int code) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int cleanCode = cleanCode(code);
        if (cleanCode > 0 && cleanCode != property.ownerCode && !property.coOwnerCodes.contains(cleanCode)
                && property.authorizedCount() < MAX_AUTHORIZED_CODES) {
            property.coOwnerCodes.add(cleanCode);
        }
        save(server, data);
        giveKeyToOnlineCode(server, property, cleanCode);
        return property;
    }

    /**
     * Removes a co-owner. Keys are revoked only when a listed code was actually removed, so owner
     * and tenant codes keep theirs.
     */
    public static Property removeCoOwner(MinecraftServer server, int id, int code) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int cleanCode = cleanCode(code);
        boolean removed = property.coOwnerCodes.remove(Integer.valueOf(cleanCode));
        save(server, data);
        if (removed) {
            removeKeyFromOnlineCode(server, property.id, cleanCode);
        }
        return property;
    }

    /**
     * Registers a door position as a protected block of the property; addChest does the same with
     * the container kind.
     */
    public static Property addDoor(class_3218 world, int id, class_2338 pos) {
        return addProtectedBlock(world, id, pos, "porte");
    }

    public static Property addChest(class_3218 world, int id, class_2338 pos) {
        return addProtectedBlock(world, id, pos, "coffre");
    }

    /**
     * Adds or removes one code on the permission list of a registered door or container. Returns
     * null when the property or block is missing, and returns the property unchanged and unsaved
     * when the code clamps to 0. An empty list adds no restriction (see hasProtectedBlockAccess).
     */
    public static Property setBlockPermission(class_3218 world, int id, class_2338 pos, int code, boolean add) {
        PropertyData data = load(world.method_8503());
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        ProtectedBlock block = property.protectedBlock(world.method_27983().method_29177().toString(), pos);
        if (block == null) {
            return null;
        }
        int cleanCode = cleanCode(code);
        if (cleanCode <= 0) {
            return property;
        }
        if (add) {
            if (!block.allowedCodes.contains(cleanCode)) {
                block.allowedCodes.add(cleanCode);
            }
        } else {
            block.allowedCodes.remove(Integer.valueOf(cleanCode));
        }
        save(world.method_8503(), data);
        return property;
    }

    /**
     * Links an NPC id, with negative ids becoming 0 (no NPC). If the save fails, the in-memory
     * value is restored and null is returned.
     */
    public static Property setPropertyNpc(MinecraftServer server, int id, int npcId) {
        PropertyData data = load(server);
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        int previousNpcId = property.npcId;
        property.npcId = Math.max(0, npcId);
        if (!save(server, data)) {
            property.npcId = previousNpcId;
            return null;
        }
        return property;
    }

    /**
     * Linear search over the id-sorted list, so the lowest id wins if several properties point at
     * the same NPC id; an npcId of 0 matches the first property that has no NPC.
     */
    public static Property findByNpc(int npcId, MinecraftServer server) {
        for (Property property : list(server)) {
            if (property.npcId == npcId) {
                return property;
            }
        }
        return null;
    }

    /**
     * Places a management NPC at the player's position, or moves the existing one, in three
     * phases: stage an inactive NPC, save the property with the staged id, then commit the NPC. A
     * failure reverts the earlier phases. After that the NPC's skin, model, pose and dialogue are
     * set and it is activated.
     */
    public static Property placeOrMoveNpc(class_3222 player, int id) {
        PropertyData data = load(player.method_5682());
        Property property = find(data, id);
        if (property == null || !canUse(player, property)) {
            return null;
        }
        class_243 position = player.method_19538();
        // Type "guilde" selects the mini-guild manager role instead of the property manager role.
        boolean miniGuild = "guilde".equals(property.type);
        int previousNpcId = property.npcId;
        NpcManager.ManagedNpcMutation mutation = NpcManager.stageInactiveManagedNpc(
                (class_3218) player.method_37908(),
                position,
                previousNpcId,
                "propriete",
                miniGuild ? "gestionnaire_miniguilde" : "gestionnaire_propriete",
                "Gestion - " + property.name,
                "property:" + property.id);
        if (!mutation.success()) {
            return null;
        }
        property.npcId = mutation.npcId();
        // If the property cannot be saved, the old id is restored in memory and the staged NPC is
        // rolled back.
        if (!save(player.method_5682(), data)) {
            property.npcId = previousNpcId;
            NpcManager.rollbackManagedNpc(mutation);
            return null;
        }
        // If the commit fails, the old id is saved back first, and the staged NPC is rolled back
        // only once that save succeeds, so the saved file is not left pointing at a rolled-back
        // NPC.
        if (!NpcManager.commitManagedNpc(mutation)) {
            property.npcId = previousNpcId;
            if (save(player.method_5682(), data)) {
                NpcManager.rollbackManagedNpc(mutation);
            }
            return null;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), property.npcId);
        // Any null from the lookup or from one of the setters makes the method return null,
        // leaving the NPC configured as far as the steps that succeeded.
        if (npc == null
                || NpcManager.setSkin(player.method_5682(), npc.id, DEFAULT_PROPERTY_NPC_SKIN) == null
                || NpcManager.setModel(player.method_5682(), npc.id, "slim") == null
                || NpcManager.setPose(player.method_5682(), npc.id, "accueil") == null
                || NpcManager.setDialogue(player.method_5682(), npc.id, "Cristal de gestion de " + property.name + ".|Touchez le cristal pour gérer les habitants.|Utilisez /propriete chest " + property.id + " here devant un coffre pour le protéger.") == null
                || NpcManager.setActive(player.method_5682(), npc.id, true) == null) {
            return null;
        }
        return property;
    }

    /**
     * Entry point with page -1, which is passed through unchanged to the menu packet.
     */
    public static boolean handlePropertyNpc(class_3222 player, NpcManager.Npc npc) {
        return handlePropertyNpc(player, npc, -1);
    }

    /**
     * Returns true whenever the interaction was handled, including refusals and a missing
     * identity. It returns false only when no property is linked to this NPC, letting the caller
     * handle the NPC otherwise.
     */
    public static boolean handlePropertyNpc(class_3222 player, NpcManager.Npc npc, int requestedPage) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return true;
        }
        Property property = findByNpc(npc.id, player.method_5682());
        if (property == null) {
            return false;
        }
        // Staff and residents pass through canUse. Members of the linked faction, and guild
        // managers when a faction is linked, pass through canViewLinkedFactionBank.
        if (!canUse(player, property) && !canViewLinkedFactionBank(player, property)) {
            RankAccessDeniedNotifier.notify(player);
            return true;
        }
        RenrenixPackets.openPropertyMenu(player, property, requestedPage);
        return true;
    }

    /**
     * Opens the sale window when a guild manager clicks a door under further conditions on the
     * player's state. Any unmet precondition returns the same neutral result used for positions
     * without a property.
     */
    public static class_1269 tryOpenSaleGui(class_3222 player, class_1937 world, class_2338 pos) {
        if (!(world instanceof class_3218 serverWorld) || !RenrenixPermissions.canManageGuild(player)
                || !player.method_5715() || !player.method_6047().method_7960()) {
            return class_1269.field_5811;
        }
        class_2680 state = world.method_8320(pos);
        if (!isDoorLike(state)) {
            return class_1269.field_5811;
        }
        Property property = propertyForBlock(serverWorld.method_8503(), serverWorld, pos);
        if (property == null) {
            return class_1269.field_5811;
        }
        // From here on, once a property was found, the handled result is returned, with an
        // explanation when the sale cannot open.
        if (property.salePrice <= 0) {
            player.method_7353(RpText.error("Cette propriété n'a pas encore de prix. Utilisez /propriete prix " + property.id + " <or|argent> <montant>."), false);
            return class_1269.field_5814;
        }
        if (property.isOwned()) {
            player.method_7353(RpText.error("Cette propriété est déjà détenue. Utilisez /propriete libere " + property.id + " pour la remettre en vente."), false);
            return class_1269.field_5814;
        }
        RenrenixPackets.openPropertySale(player, property);
        return class_1269.field_5814;
    }

    /**
     * Describes the player's accessible property with the lowest id. Any role other than owner,
     * including tenant or faction member, is labelled co-owner.
     */
    public static String housingText(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted() || profile.getPlayerCode() <= 0) {
            return "Aucune propriété";
        }
        List<Property> owned = listForCode(player.method_5682(), profile.getPlayerCode());
        if (owned.isEmpty()) {
            return "Aucune propriété";
        }
        Property property = owned.get(0);
        String role = property.ownerCode == profile.getPlayerCode() ? "Propriétaire" : "Co-propriétaire";
        return property.displayName() + " - " + role + " - Référence #" + property.id;
    }

    /**
     * Returns every property where the code is owner, co-owner, active tenant or member of the
     * linked faction; a code that clamps to 0 gives an empty list.
     */
    public static List<Property> listForCode(MinecraftServer server, int code) {
        int cleanCode = cleanCode(code);
        if (cleanCode <= 0) {
            return List.of();
        }
        return list(server).stream().filter(property -> hasAccessCode(server, property, cleanCode)).toList();
    }

    /**
     * Periodic work, in this order: expire leases, give keys and entry hints to residents standing
     * inside their properties, then close open protected doors against unauthorized players.
     */
    public static void tick(MinecraftServer server) {
        expireLeases(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = RpDataManager.get(player);
            if (!profile.isFirstJoinCompleted() || profile.getPlayerCode() <= 0) {
                continue;
            }
            for (Property property : listForCode(server, profile.getPlayerCode())) {
                // isInside compares the player's exact coordinates and world, while contains takes
                // a block position and checks no world.
                if (!property.isInside(player)) {
                    continue;
                }
                ensureKey(player, property);
                sendEntryHint(player, property);
            }
        }
        enforceDoors(server);
    }

    /**
     * The use and attack hooks share handleProtectedBlock; the flag only changes the staff bypass,
     * the exception for placed blocks and the messages.
     */
    public static class_1269 handleBlockUse(class_3222 player, class_1937 world, class_2338 pos) {
        return handleProtectedBlock(player, world, pos, false);
    }

    public static class_1269 handleBlockAttack(class_3222 player, class_1937 world, class_2338 pos) {
        return handleProtectedBlock(player, world, pos, true);
    }

    /**
     * Allows placing only inside an owned property where the player has property access; when
     * zones overlap, propertyForConstruction prefers one the player can access. Unowned zones and
     * places outside every zone are refused, with a rate-limited message when notify is set.
     */
    public static boolean canPlaceBlock(class_3222 player, class_3218 world, class_2338 pos, boolean notify) {
        Property property = propertyForConstruction(load(world.method_8503()), player, world, pos);
        if (property != null && property.isOwned() && hasPropertyAccess(player, property)) {
            return true;
        }
        if (notify) {
            sendBuildDenied(player, property == null
                    ? "Vous ne pouvez construire que dans une propriété qui vous est attribuée."
                    : "Vous n'êtes pas autorisé à construire dans cette propriété.");
        }
        return false;
    }

    /**
     * Breaking is allowed only for blocks recorded as placed inside the property by someone with
     * access, so the structure that was there before stays intact. Outside every property it
     * returns false without a message.
     */
    public static boolean canBreakPlacedBlock(class_3222 player, class_3218 world, class_2338 pos, boolean notify) {
        Property property = propertyForConstruction(load(world.method_8503()), player, world, pos);
        if (property != null && property.isOwned() && hasPropertyAccess(player, property) && property.matchesPlacedBlock(pos)) {
            return true;
        }
        if (notify && property != null) {
            sendBuildDenied(player, !hasPropertyAccess(player, property)
                    ? "Vous n'êtes pas autorisé à modifier cette propriété."
                    : "Ce bloc appartient à la construction d'origine et ne peut pas être détruit.");
        }
        return false;
    }

    /**
     * Records the placed position and, for two-block structures, its partner when the partner
     * holds the same block. Only positions inside the zone that pass the state check are kept, and
     * the data is saved only if something new was added.
     */
    public static void recordPlacedBlock(class_3222 player, class_3218 world, class_2338 pos) {
        PropertyData data = load(world.method_8503());
        Property property = propertyForConstruction(data, player, world, pos);
        if (property == null || !property.isOwned() || !hasPropertyAccess(player, property)) {
            return;
        }
        boolean changed = false;
        for (class_2338 placedPos : placedStructurePositions(world, pos)) {
            if (property.contains(placedPos) && !world.method_8320(placedPos).method_26215()) {
                changed |= property.addPlacedBlock(placedPos);
            }
        }
        if (changed) {
            save(world.method_8503(), data);
        }
    }

    /**
     * Removes the broken position and its structure partner from the placed set, using the state
     * from before the break to find the partner. No access check is made here.
     */
    public static void recordBrokenBlock(class_3222 player, class_3218 world, class_2338 pos, class_2680 oldState) {
        PropertyData data = load(world.method_8503());
        Property property = propertyForConstruction(data, player, world, pos);
        if (property == null) {
            return;
        }
        boolean changed = property.removePlacedBlock(pos);
        class_2338 linkedPos = linkedStructurePos(pos, oldState);
        if (linkedPos != null) {
            changed |= property.removePlacedBlock(linkedPos);
        }
        if (changed) {
            save(world.method_8503(), data);
        }
    }

    /**
     * Checks the folded form, so " Guildé" passes as "guilde".
     */
    public static boolean isValidType(String type) {
        return TYPES.contains(foldedType(type));
    }

    /**
     * Unknown or null types become "maison". For example "château" folds to "château", because â
     * is not replaced, so it falls back too.
     */
    public static String normalizeType(String type) {
        String value = foldedType(type);
        return TYPES.contains(value) ? value : "maison";
    }

    /**
     * Lowercases with the root locale before replacing, so uppercase É is caught as well. Only é,
     * è, ê and à are folded, and null becomes the empty string, which matches no type.
     */
    private static String foldedType(String type) {
        return type == null ? "" : type.trim().toLowerCase(Locale.ROOT)
                .replace("é", "e").replace("è", "e").replace("ê", "e").replace("à", "a");
    }

    /**
     * Shared by addDoor and addChest; it saves even when the position was already registered, in
     * which case the old entry is replaced.
     */
    private static Property addProtectedBlock(class_3218 world, int id, class_2338 pos, String kind) {
        PropertyData data = load(world.method_8503());
        Property property = find(data, id);
        if (property == null) {
            return null;
        }
        property.addProtectedBlock(world.method_27983().method_29177().toString(), pos, kind);
        save(world.method_8503(), data);
        return property;
    }

    /**
     * Blocks outside the naturally protected set are guarded only when registered exactly.
     * Naturally protected blocks are guarded by any property whose zone contains them or that
     * registered them.
     */
    private static class_1269 handleProtectedBlock(class_3222 player, class_1937 world, class_2338 pos, boolean breaking) {
        if (!(world instanceof class_3218 serverWorld)) {
            return class_1269.field_5811;
        }
        class_2680 state = world.method_8320(pos);
        if (!isNaturallyProtected(state)) {
            Property property = propertyForExactBlock(serverWorld.method_8503(), serverWorld, pos);
            if (property == null) {
                return class_1269.field_5811;
            }
            return authorize(player, property, pos, state, breaking);
        }
        Property property = propertyForBlock(serverWorld.method_8503(), serverWorld, pos);
        if (property == null) {
            return class_1269.field_5811;
        }
        return authorize(player, property, pos, state, breaking);
    }

    /**
     * The checks run in a fixed order: staff bypass, the placed-block exception for breaking,
     * property-level access, the per-block list, then the key check for doors. Non-doors pass once
     * the earlier checks succeed. A door that reaches the end cannot be broken, and it toggles
     * only when the matching key is held.
     */
    private static class_1269 authorize(class_3222 player, Property property, class_2338 pos, class_2680 state, boolean breaking) {
        // Staff bypass protection when breaking or using non-door blocks; using a door stays access controlled.
        if (RenrenixPermissions.isStaff(player) && (breaking || !isDoorLike(state))) {
            return class_1269.field_5811;
        }
        boolean door = isDoorLike(state);
        boolean propertyAccess = hasPropertyAccess(player, property);
        // Residents may break blocks they placed themselves, whatever the block is.
        if (breaking && propertyAccess && property.matchesPlacedBlock(pos)) {
            return class_1269.field_5811;
        }
        // Doors require property access; other blocks go through canAccessPhysicalChests.
        if ((door && !propertyAccess) || (!door && !canAccessPhysicalChests(player, property))) {
            if (isDoorLike(state)) {
                closeDoor((class_3218) player.method_37908(), pos);
            }
            sendDenied(player, property, breaking);
            return class_1269.field_5814;
        }
        // The per-block list can narrow access for residents, while the owner stays allowed.
        if (!hasProtectedBlockAccess(player, property, pos)) {
            if (door) {
                closeDoor((class_3218) player.method_37908(), pos);
            }
            player.method_7353(RpText.error(door
                    ? "Accès refusé : cette porte possède une permission spéciale."
                    : "Accès refusé : ce coffre possède une permission spéciale."), true);
            return class_1269.field_5814;
        }
        if (!door) {
            return class_1269.field_5811;
        }
        if (breaking) {
            player.method_7353(RpText.error("Cette propriété est privée. Utilisez la clé pour ouvrir la porte."), true);
            return class_1269.field_5814;
        }
        // ensureKey first gives a missing key to anyone with access, so a resident who has no key
        // gets one before being told to hold it.
        ensureKey(player, property);
        if (!PropertyKeyItem.matches(player.method_6047(), property, player)) {
            player.method_7353(RpText.error("Tenez la clé de cette propriété en main pour ouvrir ou verrouiller la porte."), true);
            closeDoor((class_3218) player.method_37908(), pos);
            return class_1269.field_5814;
        }
        // toggleDoor ignores repeated clicks inside its debounce window; the handled result is
        // returned in both cases.
        toggleDoor(player, (class_3218) player.method_37908(), pos, property);
        return class_1269.field_5814;
    }

    /**
     * Management permission: staff, or a resident code (owner, co-owner or active tenant). Unlike
     * hasPropertyAccess, faction membership does not count here.
     */
    public static boolean canUse(class_3222 player, Property property) {
        if (RenrenixPermissions.isStaff(player)) {
            return true;
        }
        return hasResidentAccess(player, property);
    }

    /**
     * Profiles that have not finished first join never count as residents.
     */
    private static boolean hasResidentAccess(class_3222 player, Property property) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) {
            return false;
        }
        int code = profile.getPlayerCode();
        return property.hasResidentCode(code);
    }

    /**
     * Resident codes or membership in the linked faction, for profiles that finished first join.
     */
    private static boolean hasPropertyAccess(class_3222 player, Property property) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) {
            return false;
        }
        return hasAccessCode(player.method_5682(), property, profile.getPlayerCode());
    }

    /**
     * Staff pass, and an unregistered block or an empty list adds no restriction. Otherwise the
     * code must be listed or be the owner's, so the owner cannot be locked out. Example: with list
     * [12] and owner 40, codes 12 and 40 pass and co-owner 15 is refused.
     */
    private static boolean hasProtectedBlockAccess(class_3222 player, Property property, class_2338 pos) {
        if (RenrenixPermissions.isStaff(player)) {
            return true;
        }
        ProtectedBlock block = property.protectedBlock(player.method_37908().method_27983().method_29177().toString(), pos);
        if (block == null || block.allowedCodes.isEmpty()) {
            return true;
        }
        int code = RpDataManager.get(player).getPlayerCode();
        return block.allowedCodes.contains(code) || property.ownerCode == code;
    }

    /**
     * Whether the player may open the property's containers: staff, or anyone with property access.
     */
    public static boolean canAccessPhysicalChests(class_3222 player, Property property) {
        // A null player or null property gives false.
        return player != null && property != null
                && (RenrenixPermissions.isStaff(player) || hasPropertyAccess(player, property));
    }

    /** Same check, also applying the permission list of the container at the given position. */
    public static boolean canAccessPhysicalChestAt(class_3222 player, Property property, class_2338 pos) {
        return canAccessPhysicalChests(player, property) && hasProtectedBlockAccess(player, property, pos);
    }

    /**
     * A match on an exact registration wins over a zone match, so a registered container outside
     * every zone still maps to its property.
     */
    public static Property propertyProtectingContainer(class_3218 world, class_2338 pos) {
        Property exact = propertyForExactBlock(world.method_8503(), world, pos);
        return exact != null ? exact : propertyForBlock(world.method_8503(), world, pos);
    }

    /**
     * Returns true when two doors belong to the same property with the same permission list.
     * Returns false if either chunk is not loaded.
     */
    public static boolean sameDoorAccess(class_3218 world, class_2338 first, class_2338 second) {
        if (!LoadedChunkAccess.isLoaded(world, first) || !LoadedChunkAccess.isLoaded(world, second)) {
            return false;
        }
        // A door with no property on one side is passed with a null id and a null list;
        // DoubleDoorAccessPolicy decides how nulls compare.
        Property firstProperty = propertyForBlock(world.method_8503(), world, first);
        Property secondProperty = propertyForBlock(world.method_8503(), world, second);
        String dimension = world.method_27983().method_29177().toString();
        ProtectedBlock firstBlock = firstProperty == null ? null : firstProperty.protectedBlock(dimension, first);
        ProtectedBlock secondBlock = secondProperty == null ? null : secondProperty.protectedBlock(dimension, second);
        return DoubleDoorAccessPolicy.sameAccess(
                firstProperty == null ? null : firstProperty.id,
                firstBlock == null ? null : firstBlock.allowedCodes,
                secondProperty == null ? null : secondProperty.id,
                secondBlock == null ? null : secondBlock.allowedCodes);
    }

    /**
     * Clamps the code, accepts residents first, then falls back to membership in the faction
     * linked to this property. A null property, or a code that clamps to 0, is refused.
     */
    public static boolean hasAccessCode(MinecraftServer server, Property property, int code) {
        int cleanCode = cleanCode(code);
        if (property == null || cleanCode <= 0) {
            return false;
        }
        if (property.hasResidentCode(cleanCode)) {
            return true;
        }
        FactionManager.Faction faction = FactionManager.findByProperty(server, property.id);
        return faction != null && faction.hasMember(cleanCode);
    }

    /**
     * Resident menu entry point with page 0.
     */
    public static boolean manageHabitant(class_3222 player, int id, int code, boolean add) {
        return manageHabitant(player, id, code, add, 0);
    }

    /**
     * Adds or removes a resident from the menu. addCoOwner and removeCoOwner report no refusal, so
     * success is detected by authorizedCount changing. Example: owner plus two co-owners count 3,
     * so adding a fourth leaves the count at 3 and the limit message is shown.
     */
    public static boolean manageHabitant(class_3222 player, int id, int code, boolean add, int requestedPage) {
        Property property = get(player.method_5682(), id);
        if (property == null) {
            player.method_7353(RpText.error("Propriété introuvable."), false);
            return false;
        }
        if (!canUse(player, property)) {
            player.method_7353(RpText.error("Accès refusé : vous ne pouvez pas gérer cette propriété."), false);
            return false;
        }
        int cleanCode = cleanCode(code);
        // The owner cannot be removed here; the menu is reopened so the player sees the unchanged
        // state.
        if (!add && property.ownerCode == cleanCode) {
            player.method_7353(RpText.error("Le propriétaire ne peut pas se retirer depuis ce menu."), false);
            RenrenixPackets.openPropertyMenu(player, property, requestedPage);
            return false;
        }
        int countBefore = property.authorizedCount();
        // These calls load the data again, so countBefore comes from an earlier load of the same
        // file.
        Property updated = add
                ? addCoOwner(player.method_5682(), id, code)
                : removeCoOwner(player.method_5682(), id, code);
        if (updated == null) {
            player.method_7353(RpText.error("Propriété introuvable."), false);
            return false;
        }
        if (add && updated.authorizedCount() == countBefore) {
            player.method_7353(RpText.error("Habitant non ajouté : limite atteinte ou code déjà présent."), false);
            return false;
        }
        if (!add && updated.authorizedCount() == countBefore) {
            player.method_7353(RpText.error("Habitant non retiré : ce code n'est pas habitant de cette propriété."), false);
            return false;
        }
        notifyResidentChange(player.method_5682(), updated, cleanCode, add);
        player.method_7353(RpText.success((add ? "Habitant ajouté" : "Habitant retiré")
                + " : " + String.format(Locale.ROOT, "%04d", cleanCode) + "."), false);
        RenrenixPackets.openPropertyMenu(player, updated, requestedPage);
        return true;
    }

    /**
     * Faction member entry point with page 2.
     */
    public static boolean manageLinkedFactionMember(class_3222 player, int id, int code, boolean add) {
        return manageLinkedFactionMember(player, id, code, add, 2);
    }

    /**
     * Adds or removes members of the faction linked to a guild-type property. The leader cannot be
     * removed, and duplicates or non-members are refused before FactionManager is called. After a
     * change the code's keys are refreshed, because membership alone grants property access.
     */
    public static boolean manageLinkedFactionMember(class_3222 player, int id, int code, boolean add, int requestedPage) {
        Property property = get(player.method_5682(), id);
        if (property == null) {
            player.method_7353(RpText.error("Propriété introuvable."), false);
            return false;
        }
        if (!PropertyMenuPagePolicy.isGuildType(property.type)) {
            player.method_7353(RpText.error("Ce lieu n’est pas désigné comme une guilde."), false);
            return false;
        }
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        if (faction == null) {
            player.method_7353(RpText.error("Aucune Guilde n'est liée à cette propriété."), false);
            RenrenixPackets.openPropertyMenu(player, property, requestedPage);
            return false;
        }
        if (!canManageLinkedFaction(player, faction)) {
            player.method_7353(RpText.error("Accès refusé : seuls Chef, Sous-Chef et Officier peuvent gérer les membres."), false);
            return false;
        }
        int cleanCode = cleanCode(code);
        if (cleanCode <= 0) {
            player.method_7353(RpText.error("Code invalide."), false);
            return false;
        }
        if (!add && cleanCode == faction.leaderCode) {
            player.method_7353(RpText.error("Le Chef de Guilde ne peut pas être retiré depuis ce menu."), false);
            RenrenixPackets.openPropertyMenu(player, property, requestedPage);
            return false;
        }
        if (add && faction.hasMember(cleanCode)) {
            player.method_7353(RpText.error("Ce code appartient déjà à cette Guilde."), false);
            return false;
        }
        if (!add && !faction.hasMember(cleanCode)) {
            player.method_7353(RpText.error("Ce code n'appartient pas à cette Guilde."), false);
            return false;
        }
        // New members get the rank "Membre" and the display name found for their code, or a
        // placeholder.
        FactionManager.Faction updated = add
                ? FactionManager.addMember(player.method_5682(), faction.id, cleanCode, "Membre", displayNameForCode(player.method_5682(), cleanCode))
                : FactionManager.removeMember(player.method_5682(), faction.id, cleanCode);
        if (updated == null) {
            player.method_7353(RpText.error("Guilde introuvable."), false);
            return false;
        }
        refreshAccessForCode(player.method_5682(), property.id, cleanCode);
        notifyFactionMemberChange(player.method_5682(), updated, cleanCode, add);
        player.method_7353(RpText.success((add ? "Membre ajouté à la Guilde " : "Membre retiré de la Guilde ")
                + updated.name + " : " + String.format(Locale.ROOT, "%04d", cleanCode) + "."), false);
        RenrenixPackets.openPropertyMenu(player, property, requestedPage);
        return true;
    }

    /**
     * Diplomacy entry point with page 3.
     */
    public static boolean manageLinkedFactionDiplomacy(class_3222 player, int id, String targetFactionName, String action) {
        return manageLinkedFactionDiplomacy(player, id, targetFactionName, action, 3);
    }

    /**
     * Runs one of four diplomacy actions between the linked faction and a target found by name or
     * id; unknown actions give an error result. On success the online members of both factions are
     * told, the actor receives a treaty document, and the menu reopens with freshly loaded data.
     */
    public static boolean manageLinkedFactionDiplomacy(class_3222 player, int id, String targetFactionName, String action, int requestedPage) {
        Property property = get(player.method_5682(), id);
        if (property == null) {
            player.method_7353(RpText.error("Propriété introuvable."), false);
            return false;
        }
        if (!PropertyMenuPagePolicy.isGuildType(property.type)) {
            player.method_7353(RpText.error("Ce lieu n’est pas désigné comme une guilde."), false);
            return false;
        }
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        if (faction == null) {
            player.method_7353(RpText.error("Aucune Guilde n'est liée à cette propriété."), false);
            RenrenixPackets.openPropertyMenu(player, property, requestedPage);
            return false;
        }
        if (!canManageLinkedFaction(player, faction)) {
            player.method_7353(RpText.error("Accès refusé : seuls Chef, Sous-Chef et Officier peuvent gérer la diplomatie."), false);
            return false;
        }
        FactionManager.Faction target = FactionManager.findByNameOrId(player.method_5682(), targetFactionName);
        if (target == null) {
            player.method_7353(RpText.error("Guilde cible introuvable ou nom ambigu."), false);
            return false;
        }
        // A faction cannot target itself.
        if (target.id == faction.id) {
            player.method_7353(RpText.error("Guilde cible invalide."), false);
            return false;
        }
        FactionManager.DiplomacyResult result = switch (action) {
            case "diplomacy_request" -> FactionManager.requestAlliance(player.method_5682(), faction.id, target.id);
            case "diplomacy_accept" -> FactionManager.acceptAlliance(player.method_5682(), faction.id, target.id);
            case "diplomacy_rival" -> FactionManager.declareRivalry(player.method_5682(), faction.id, target.id);
            case "diplomacy_neutral" -> FactionManager.setNeutral(player.method_5682(), faction.id, target.id);
            default -> FactionManager.DiplomacyResult.error("Action diplomatique inconnue.");
        };
        if (!result.success) {
            player.method_7353(RpText.error(result.message), false);
            return false;
        }
        notifyFactionDiplomacy(player.method_5682(), result.source, result.target, result.message);
        giveDiplomacyTreatyDocument(player, result, action);
        player.method_7353(RpText.success(result.message), false);
        RenrenixPackets.openPropertyMenu(player, get(player.method_5682(), id), requestedPage);
        return true;
    }

    /**
     * Bank entry point with page 1.
     */
    public static boolean managePropertyBank(class_3222 player, int id, String action, int amount) {
        return managePropertyBank(player, id, action, amount, 1);
    }

    /**
     * Bank actions for the faction linked to a property of any type. Amounts are floored at 0, and
     * a zero amount returns false without a message. An action other than deposit or withdraw
     * changes nothing, yet still reopens the menu and returns true.
     */
    public static boolean managePropertyBank(class_3222 player, int id, String action, int amount, int requestedPage) {
        Property property = get(player.method_5682(), id);
        if (property == null) {
            player.method_7353(RpText.error("Propriété introuvable."), false);
            return false;
        }
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        if (faction == null) {
            player.method_7353(RpText.error("Aucune miniguilde n'est liée à cette propriété."), false);
            RenrenixPackets.openPropertyMenu(player, property, requestedPage);
            return false;
        }
        if (!canManageLinkedFaction(player, faction)) {
            player.method_7353(RpText.error("Accès refusé : seuls les cadres de cette miniguilde peuvent gérer la banque."), false);
            return false;
        }
        int cleanAmount = Math.max(0, amount);
        if (cleanAmount <= 0) {
            return false;
        }
        // A deposit takes the money first and credits the bank only if that succeeded.
        if ("deposit".equals(action)) {
            if (!MoneyManager.take(player, cleanAmount)) {
                player.method_7353(RpText.error("Monnaie insuffisante."), false);
                return false;
            }
            FactionManager.addBankBalance(player.method_5682(), faction.id, cleanAmount);
            player.method_7353(RpText.success("Dépôt de miniguilde : " + MoneyManager.describeValueAsCoins(cleanAmount) + "."), false);
        } else if ("withdraw".equals(action)) {
            // A withdrawal caps the request at the balance, reduces it to what coins can pay, and
            // debits only what fit in the inventory. Example: request 100 with balance 40 gives
            // withdrawable 40; if payableValue returns p and the inventory accepts i ≤ p, the
            // balance becomes 40 − i.
            int withdrawable = (int) Math.min(cleanAmount, faction.bankBalance);
            if (withdrawable <= 0) {
                player.method_7353(RpText.error("La banque de miniguilde n'a pas assez de monnaie."), false);
                return false;
            }
            int payable = MoneyManager.payableValue(withdrawable);
            if (payable <= 0) {
                player.method_7353(RpText.error("Montant minimum retirable : 5 valeurs astrakaniennes."), false);
                return false;
            }
            int inserted = MoneyManager.giveToInventory(player, payable);
            if (inserted <= 0) {
                player.method_7353(RpText.error("Inventaire plein : aucun retrait effectué."), false);
                return false;
            }
            FactionManager.setBankBalance(player.method_5682(), faction.id, faction.bankBalance - inserted);
            // The suffix tells the player whether a lack of inventory space or the coin sizes left
            // part of the request in the bank.
            String suffix = inserted < payable
                    ? " seulement, faute de place."
                    : (payable < withdrawable ? ". Le reste ne correspond à aucune pièce et reste en banque." : ".");
            player.method_7353(RpText.success("Retrait de miniguilde : " + MoneyManager.describeValueAsCoins(inserted) + suffix), false);
        }
        RenrenixPackets.openPropertyMenu(player, get(player.method_5682(), id), requestedPage);
        return true;
    }

    /**
     * Viewing needs a linked faction, then either guild management rights or membership with the
     * code read from the player's profile.
     */
    public static boolean canViewLinkedFactionBank(class_3222 player, Property property) {
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        if (faction == null) {
            return false;
        }
        if (RenrenixPermissions.canManageGuild(player)) {
            return true;
        }
        return faction.hasMember(RpDataManager.get(player).getPlayerCode());
    }

    /**
     * Same rule as member and diplomacy management: guild managers, or faction members ranked
     * Chef, Sous-Chef or Officier; no linked faction gives false.
     */
    public static boolean canManageLinkedFactionBank(class_3222 player, Property property) {
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        return canManageLinkedFaction(player, faction);
    }

    /**
     * Gives the linked property's key to every online faction member; ensureKey checks access
     * again for each one.
     */
    public static void syncFactionKeys(MinecraftServer server, FactionManager.Faction faction) {
        if (faction == null || faction.propertyId <= 0) {
            return;
        }
        Property property = get(server, faction.propertyId);
        if (property == null) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            int code = RpDataManager.get(player).getPlayerCode();
            if (faction.hasMember(code)) {
                ensureKey(player, property);
            }
        }
    }

    /**
     * Brings one code's keys in line with its current access: a key is ensured if access remains,
     * otherwise every key item for this property is removed from that player. Nothing happens if
     * the code is offline.
     */
    public static void refreshAccessForCode(MinecraftServer server, int propertyId, int code) {
        Property property = get(server, propertyId);
        class_3222 player = onlineByCode(server, code);
        if (property == null || player == null) {
            return;
        }
        if (hasAccessCode(server, property, code)) {
            ensureKey(player, property);
        } else {
            PropertyKeyItem.removeKeysForProperty(player, property.id);
        }
    }

    /**
     * Reissues the key of the faction's linked property to an online member with the given code.
     */
    public static boolean giveLinkedFactionKey(class_3222 actor, int factionId, int code) {
        FactionManager.Faction faction = FactionManager.get(actor.method_5682(), factionId);
        if (faction == null) {
            actor.method_7353(RpText.error("Guilde introuvable."), false);
            return false;
        }
        if (!canManageLinkedFaction(actor, faction)) {
            actor.method_7353(RpText.error("Accès refusé : seuls les cadres de cette Guilde peuvent refaire une clé."), false);
            return false;
        }
        if (faction.propertyId <= 0) {
            actor.method_7353(RpText.error("Cette Guilde n'a aucune propriété liée."), false);
            return false;
        }
        Property property = get(actor.method_5682(), faction.propertyId);
        if (property == null) {
            actor.method_7353(RpText.error("La propriété liée à cette Guilde est introuvable."), false);
            return false;
        }
        int cleanCode = cleanCode(code);
        if (!faction.hasMember(cleanCode)) {
            actor.method_7353(RpText.error("Ce code n'appartient pas à cette Guilde."), false);
            return false;
        }
        class_3222 target = onlineByCode(actor.method_5682(), cleanCode);
        if (target == null) {
            actor.method_7353(RpText.error("Le joueur avec ce code doit être connecté pour recevoir une clé."), false);
            return false;
        }
        // giveKeyToPlayer revokes that code's access and removes its key items for this property
        // before issuing the new key.
        giveKeyToPlayer(target, property, cleanCode);
        actor.method_7353(RpText.success("Clé recréée pour la Guilde " + faction.name + " : "
                + String.format(Locale.ROOT, "%04d", cleanCode) + "."), false);
        target.method_7353(RpText.success("Vous recevez une clé de propriété : " + property.name + " - Guilde " + faction.name + "."), false);
        return true;
    }
    /**
     * Guild managers pass for any faction; otherwise the player's member entry must carry one of
     * three ranks, compared exactly, case included.
     */
    private static boolean canManageLinkedFaction(class_3222 player, FactionManager.Faction faction) {
        if (faction == null) {
            return false;
        }
        if (RenrenixPermissions.canManageGuild(player)) {
            return true;
        }
        FactionManager.Member member = faction.member(RpDataManager.get(player).getPlayerCode());
        return member != null && ("Chef".equals(member.rank) || "Sous-Chef".equals(member.rank) || "Officier".equals(member.rank));
    }

    /**
     * Notifies the affected code only if it is online; nothing is kept for later.
     */
    private static void notifyResidentChange(MinecraftServer server, Property property, int code, boolean add) {
        class_3222 target = onlineByCode(server, code);
        if (target == null) {
            return;
        }
        target.method_7353(add
                ? RpText.success("Vous êtes désormais un habitant de " + property.name + ".")
                : RpText.info("Vous n'êtes plus habitant de " + property.name + "."), false);
    }

    private static void notifyFactionMemberChange(MinecraftServer server, FactionManager.Faction faction, int code, boolean add) {
        class_3222 target = onlineByCode(server, code);
        if (target == null) {
            return;
        }
        target.method_7353(add
                ? RpText.success("Vous avez été ajouté à la Guilde de " + faction.name + ".")
                : RpText.info("Vous avez été retiré de la Guilde de " + faction.name + "."), false);
    }

    /**
     * Sends the message to the online members of both factions on the role-play channel; the
     * second loop is skipped when both are the same faction, so nobody gets it twice.
     */
    private static void notifyFactionDiplomacy(MinecraftServer server, FactionManager.Faction source, FactionManager.Faction target, String message) {
        if (source != null) {
            for (class_3222 member : FactionManager.onlineMembers(server, source)) {
                ChatChannelServerNetworking.send(member, ChatChannel.RP, RpText.info("Diplomatie : " + message));
            }
        }
        if (target != null && (source == null || target.id != source.id)) {
            for (class_3222 member : FactionManager.onlineMembers(server, target)) {
                ChatChannelServerNetworking.send(member, ChatChannel.RP, RpText.info("Diplomatie : " + message));
            }
        }
    }

    /**
     * Builds a sealed, signed contract document for the actor when documents are enabled in the
     * config, with fields joined by "|". If the inventory refuses the stack, it goes through the
     * player's fallback call instead.
     */
    private static void giveDiplomacyTreatyDocument(class_3222 actor, FactionManager.DiplomacyResult result, String action) {
        if (actor == null || result == null || result.source == null || result.target == null) {
            return;
        }
        if (!RenrenixConfig.get(actor.method_5682()).documentsEnabled) {
            return;
        }
        String actionLabel = switch (action) {
            case "diplomacy_request" -> "Demande d'Alliance";
            case "diplomacy_accept" -> "Traité d'Alliance";
            case "diplomacy_rival" -> "Déclaration de Rivalité";
            case "diplomacy_neutral" -> "Traité de Neutralité";
            default -> "Traité Diplomatique";
        };
        RpProfile profile = RpDataManager.get(actor);
        String author = profile.getDisplayName(actor.method_5477().getString());
        String content = actionLabel
                + "|Guilde source : " + result.source.name
                + "|Guilde cible : " + result.target.name
                + "|Décision : " + result.message
                + "|Émetteur : " + author
                + "|Statut : document à signer et conserver par les représentants concernés.";
        // Sealing and signing act on the draft, and finalizedCopy replaces the stack, so the
        // finalized copy is what gets delivered.
        class_1799 stack = RpDocumentItem.create("contrat", actionLabel + " - " + result.source.name, content, author);
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, author);
        stack = RpDocumentItem.finalizedCopy(stack);
        if (!actor.method_31548().method_7394(stack)) {
            actor.method_7328(stack, false);
        }
        actor.method_7353(RpText.success("Traité diplomatique reçu dans votre sac."), false);
    }

    /**
     * Returns a placeholder name when no profile has the code.
     */
    private static String displayNameForCode(MinecraftServer server, int code) {
        return RpDataManager.findProfileByCode(server, code)
                .map(profile -> profile.getDisplayName("Nom RP inconnu"))
                .orElse("Nom RP inconnu");
    }

    /**
     * At most one denial message per 2.5 s per player: messages at 0 and 2000 ms show only the
     * first, and one at 2600 ms shows.
     */
    private static void sendDenied(class_3222 player, Property property, boolean breaking) {
        long now = System.currentTimeMillis();
        long last = MESSAGE_COOLDOWNS.getOrDefault(player.method_5667(), 0L);
        if (now - last < 2500L) {
            return;
        }
        MESSAGE_COOLDOWNS.put(player.method_5667(), now);
        player.method_7353(RpText.error(breaking
                ? "Cette propriété est protégée : " + publicName(player.method_5682(), property) + "."
                : "Accès refusé : " + publicName(player.method_5682(), property) + " est une propriété privée."), true);
    }

    /**
     * Shorter 1.5 s window on the same map: after a build message at 0, another at 1600 ms shows,
     * but a sendDenied call at 2000 ms is suppressed.
     */
    private static void sendBuildDenied(class_3222 player, String message) {
        long now = System.currentTimeMillis();
        long last = MESSAGE_COOLDOWNS.getOrDefault(player.method_5667(), 0L);
        if (now - last < 1500L) {
            return;
        }
        MESSAGE_COOLDOWNS.put(player.method_5667(), now);
        player.method_7353(RpText.error(message), true);
    }

    /**
     * Scans in unsorted data order. It returns the first zone the player can access, otherwise the
     * first zone containing the position, or null. With overlapping zones, a player can build
     * wherever any one of them grants access.
     */
    private static Property propertyForConstruction(PropertyData data, class_3222 player, class_3218 world, class_2338 pos) {
        String worldId = world.method_27983().method_29177().toString();
        Property fallback = null;
        for (Property property : data.properties) {
            if (!property.world.equals(worldId) || !property.contains(pos)) {
                continue;
            }
            if (fallback == null) {
                fallback = property;
            }
            if (hasPropertyAccess(player, property)) {
                return property;
            }
        }
        return fallback;
    }

    /**
     * Starts with the position itself; the partner is added only when it holds the same block as
     * the position.
     */
    private static List<class_2338> placedStructurePositions(class_3218 world, class_2338 pos) {
        List<class_2338> positions = new ArrayList<>();
        positions.add(pos.method_10062());
        class_2338 linkedPos = linkedStructurePos(pos, world.method_8320(pos));
        if (linkedPos != null && world.method_8320(linkedPos).method_26204() == world.method_8320(pos).method_26204()) {
            positions.add(linkedPos.method_10062());
        }
        return positions;
    }

    /**
     * For the two block kinds with a half property, returns the block above when the half equals
     * one constant and the block below otherwise. For the block kind with part and facing
     * properties, steps one block along the facing for one part and against it for the other. Any
     * other state has no partner and gives null.
     */
    private static class_2338 linkedStructurePos(class_2338 pos, class_2680 state) {
        if ((state.method_26204() instanceof class_2323 || state.method_26204() instanceof class_2320)
                && state.method_28498(class_2741.field_12533)) {
            return state.method_11654(class_2741.field_12533) == class_2756.field_12607
                    ? pos.method_10084()
                    : pos.method_10074();
        }
        if (state.method_26204() instanceof class_2244 && state.method_28498(class_2244.field_9967)
                && state.method_28498(class_2741.field_12481)) {
            class_2350 facing = state.method_11654(class_2741.field_12481);
            return state.method_11654(class_2244.field_9967) == class_2742.field_12557
                    ? pos.method_10093(facing)
                    : pos.method_10093(facing.method_10153());
        }
        return null;
    }

    /**
     * Within the property's world, a registered block or a zone match accepts the position.
     * Properties are checked in id order, so the lowest matching id wins.
     */
    private static Property propertyForBlock(MinecraftServer server, class_3218 world, class_2338 pos) {
        String worldId = world.method_27983().method_29177().toString();
        for (Property property : list(server)) {
            if (!property.world.equals(worldId)) continue;
            if (property.matchesProtectedBlock(worldId, pos) || property.contains(pos)) return property;
        }
        return null;
    }

    /**
     * Lookup by registration only, across all worlds; ProtectedBlock.matches compares the block's
     * own world id.
     */
    private static Property propertyForExactBlock(MinecraftServer server, class_3218 world, class_2338 pos) {
        String worldId = world.method_27983().method_29177().toString();
        for (Property property : list(server)) {
            if (property.matchesProtectedBlock(worldId, pos)) return property;
        }
        return null;
    }

    /**
     * Issues a key only to players with property access. Existing key items for this property are
     * first normalized to the player's code, then GuildKeyManager issues and delivers.
     */
    private static void ensureKey(class_3222 player, Property property) {
        int code = RpDataManager.get(player).getPlayerCode();
        if (!hasPropertyAccess(player, property)) {
            return;
        }
        PropertyKeyItem.normalizeKeysForPropertyAndCode(player, property.id, code);
        GuildKeyManager.issueAndDeliver(player, GuildKeyManager.AccessType.PROPERTY, Integer.toString(property.id), property.name);
    }

    /**
     * Offline codes get nothing here; their key comes later, for example from tick when they stand
     * inside the property.
     */
    private static void giveKeyToOnlineCode(MinecraftServer server, Property property, int code) {
        class_3222 player = onlineByCode(server, code);
        if (player != null) {
            ensureKey(player, property);
        }
    }

    /**
     * Unlike ensureKey, this makes no access check: it revokes the code's previous access, removes
     * matching items from this player and issues a key into this player's inventory. A code of 0
     * or less does nothing.
     */
    private static void giveKeyToPlayer(class_3222 player, Property property, int code) {
        if (code <= 0) {
            return;
        }
        GuildKeyManager.revokeAccessForCode(player.method_5682(), GuildKeyManager.AccessType.PROPERTY, Integer.toString(property.id), code);
        PropertyKeyItem.removeKeysForPropertyAndCode(player, property.id, code);
        GuildKeyManager.issueAndDeliver(player, GuildKeyManager.AccessType.PROPERTY, Integer.toString(property.id), property.name);
    }

    /**
     * GuildKeyManager revocation happens for the code whether it is online or not; key items are
     * removed only from an online holder of that code.
     */
    private static void removeKeyFromOnlineCode(MinecraftServer server, int propertyId, int code) {
        GuildKeyManager.revokeAccessForCode(server, GuildKeyManager.AccessType.PROPERTY, Integer.toString(propertyId), code);
        class_3222 player = onlineByCode(server, code);
        if (player != null) {
            PropertyKeyItem.removeKeysForProperty(player, propertyId);
        }
    }

    /**
     * Covers the owner, the tenant and every co-owner, iterating over a copy of the co-owner list.
     */
    private static void removeKeys(MinecraftServer server, Property property) {
        removeKeyFromOnlineCode(server, property.id, property.ownerCode);
        removeKeyFromOnlineCode(server, property.id, property.tenantCode);
        for (Integer code : new ArrayList<>(property.coOwnerCodes)) {
            removeKeyFromOnlineCode(server, property.id, code);
        }
    }

    /**
     * Returns the first online player whose profile code equals the given code, or null.
     */
    private static class_3222 onlineByCode(MinecraftServer server, int code) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (RpDataManager.get(player).getPlayerCode() == code) {
                return player;
            }
        }
        return null;
    }

    /**
     * Skipped once the property has an NPC, because the hint asks the player to place one;
     * otherwise shown at most once per 30 s for each player and property.
     */
    private static void sendEntryHint(class_3222 player, Property property) {
        if (property.npcId > 0) {
            return;
        }
        String key = player.method_5845() + ":" + property.id;
        long now = System.currentTimeMillis();
        long last = ENTRY_HINT_COOLDOWNS.getOrDefault(key, 0L);
        if (now - last < 30_000L) {
            return;
        }
        ENTRY_HINT_COOLDOWNS.put(key, now);
        player.method_7353(RpText.info("Propriété : " + publicName(player.method_5682(), property)
                + ". Utilisez /propriete cristal " + property.id + " pour placer le cristal de gestion."), false);
    }

    /**
     * The new state comes from the clicked block and is applied to that block and to the blocks
     * above and below, so clicking either half of a two-block door moves both; setDoorOpenAt skips
     * unloaded chunks.
     */
    private static void toggleDoor(class_3222 player, class_3218 world, class_2338 pos, Property property) {
        if (shouldIgnoreDoorToggle(player)) {
            return;
        }
        boolean shouldOpen = !isDoorOpenAt(world, pos);
        setDoorOpenAt(world, pos, shouldOpen);
        setDoorOpenAt(world, pos.method_10084(), shouldOpen);
        setDoorOpenAt(world, pos.method_10074(), shouldOpen);
        playDoorToggleSounds(player, world, pos, shouldOpen);
        if (shouldOpen) {
            player.method_7353(RpText.success("Porte déverrouillée. Propriété : "
                    + publicName(player.method_5682(), property) + "."), true);
        } else {
            player.method_7353(RpText.error("Porte verrouillée. Propriété : "
                    + publicName(player.method_5682(), property) + "."), true);
        }
    }

    /**
     * Closes the same three positions that toggleDoor changes.
     */
    private static void closeDoor(class_3218 world, class_2338 pos) {
        setDoorOpenAt(world, pos, false);
        setDoorOpenAt(world, pos.method_10084(), false);
        setDoorOpenAt(world, pos.method_10074(), false);
    }

    private static void setDoorOpenAt(class_3218 world, class_2338 pos, boolean open) {
        if (!LoadedChunkAccess.isLoaded(world, pos)) {
            return;
        }
        OpenableBlockSupport.setOpen(world, pos, open);
    }

    /**
     * A position in an unloaded chunk counts as closed. Otherwise the state must be door-like and
     * carry the open property set to true.
     */
    private static boolean isDoorOpenAt(class_3218 world, class_2338 pos) {
        if (!LoadedChunkAccess.isLoaded(world, pos)) {
            return false;
        }
        class_2680 state = world.method_8320(pos);
        return isDoorLike(state) && state.method_28498(class_2741.field_12537) && state.method_11654(class_2741.field_12537);
    }

    /**
     * Only accepted toggles refresh the timestamp: clicks at 0 and 100 ms give one toggle, and
     * another click at 260 ms is accepted.
     */
    private static boolean shouldIgnoreDoorToggle(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = LAST_DOOR_TOGGLE.get(player.method_5667());
        if (last != null && now - last < 250L) {
            return true;
        }
        LAST_DOOR_TOGGLE.put(player.method_5667(), now);
        return false;
    }

    /**
     * Plays one sound to the player and one in the world at the door, with the pitch chosen by
     * whether the door opens or closes.
     */
    private static void playDoorToggleSounds(class_3222 player, class_3218 world, class_2338 pos, boolean open) {
        player.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15248, 0.7F, open ? 1.25F : 0.8F);
        world.method_8396(null, pos, open ? class_3417.field_14664 : class_3417.field_14541,
                class_3419.field_15245, 1.0F, open ? 1.0F : 0.9F);
    }

    /**
     * For each open protected door in a loaded chunk, looks for players in a box extending 0.35
     * beyond the block on each side, 0.2 below it and 2.4 above its base. Each player there who
     * cannot pass closes the door and is moved to a correction position built from the player's
     * stored coordinates, after a position grant for that target is registered with
     * RenrenixSecurity.
     */
    private static void enforceDoors(MinecraftServer server) {
        for (Property property : list(server)) {
            class_3218 world = getWorld(server, property.world);
            if (world == null) {
                continue;
            }
            for (ProtectedBlock block : property.protectedBlocks) {
                class_2338 pos = new class_2338(block.x, block.y, block.z);
                if (!LoadedChunkAccess.isLoaded(world, pos) || !isDoorOpenAt(world, pos)) {
                    continue;
                }
                class_238 doorBox = new class_238(pos.method_10263() - 0.35D, pos.method_10264() - 0.2D, pos.method_10260() - 0.35D,
                        pos.method_10263() + 1.35D, pos.method_10264() + 2.4D, pos.method_10260() + 1.35D);
                // The filter keeps only players who fail canPassPropertyDoor, so residents
                // carrying the key are not moved.
                for (class_3222 player : world.method_8390(class_3222.class, doorBox, candidate -> !canPassPropertyDoor(candidate, property))) {
                    closeDoor(world, pos);
                    class_243 correction = new class_243(player.field_6014, player.field_6036, player.field_5969);
                    RenrenixSecurity.grantPosition(
                            player,
                            SecurityCapability.POSITION_CORRECTION,
                            "renrenix_rp:property_door",
                            world,
                            correction,
                            0.75D,
                            750L);
                    player.method_5859(correction.field_1352, correction.field_1351, correction.field_1350);
                    player.method_7353(RpText.error("Cette propriété est fermée."), true);
                }
            }
        }
    }

    /**
     * Clears each lease whose end time has passed, revokes the tenant's keys, tells the tenant if
     * online, and saves once at the end if anything changed.
     */
    private static void expireLeases(MinecraftServer server) {
        PropertyData data = load(server);
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Property property : data.properties) {
            if (!property.hasExpiredLease(now)) {
                continue;
            }
            int previousTenant = property.tenantCode;
            property.clearLease();
            removeKeyFromOnlineCode(server, property.id, previousTenant);
            class_3222 tenant = onlineByCode(server, previousTenant);
            if (tenant != null) {
                tenant.method_7353(RpText.info("Votre bail longue durée est terminé : " + property.name + "."), false);
            }
            changed = true;
        }
        if (changed) {
            save(server, data);
        }
    }

    /**
     * Passing an open door needs property access and a key according to PropertyKeyItem.hasKey;
     * holding the key in hand is needed only to toggle the door.
     */
    private static boolean canPassPropertyDoor(class_3222 player, Property property) {
        return hasPropertyAccess(player, property) && PropertyKeyItem.hasKey(player, property);
    }

    /**
     * A null or unparsable id falls back to the identifier of a fixed world key. The result is
     * null when the server has no such world, and enforceDoors then skips the property.
     */
    private static class_3218 getWorld(MinecraftServer server, String worldId) {
        class_2960 identifier = class_2960.method_12829(worldId == null ? "" : worldId);
        if (identifier == null) {
            identifier = class_1937.field_25179.method_29177();
        }
        return server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
    }

    /**
     * Door-like blocks, one block class and three specific blocks are protected by zone; every
     * other block is protected only when registered.
     */
    private static boolean isNaturallyProtected(class_2680 state) {
        return isDoorLike(state)
                || state.method_26204() instanceof class_2480
                || state.method_27852(class_2246.field_10034)
                || state.method_27852(class_2246.field_10380)
                || state.method_27852(class_2246.field_16328);
    }

    private static boolean isDoorLike(class_2680 state) {
        return OpenableBlockSupport.isDoorLike(state);
    }

    /**
     * Linear id lookup in data that is already loaded, so changes to the returned object are saved
     * along with that data.
     */
    private static Property find(PropertyData data, int id) {
        for (Property property : data.properties) {
            if (property.id == id) {
                return property;
            }
        }
        return null;
    }

    /**
     * Removes every property reference to the player code (owner, tenant, residents, block
     * permissions). The previous state is restored if saving fails.
     */
    public static boolean resetPlayerReferences(class_3222 player, int playerCode) {
        return player != null && player.method_5682() != null
                && resetPlayerReferences(player.method_5682(), playerCode, player);
    }

    /**
     * Variant without a player, so no key items are removed.
     */
    public static boolean resetPlayerReferences(MinecraftServer server, int playerCode) {
        return resetPlayerReferences(server, playerCode, null);
    }

    /**
     * Before changing each property that references the code, takes a snapshot of it, then saves
     * once. If the save fails, every snapshot is restored and false is returned. A code that
     * clamps to 0 counts as success with no change.
     */
    private static boolean resetPlayerReferences(MinecraftServer server, int playerCode, class_3222 onlinePlayer) {
        if (server == null) {
            return false;
        }
        int code = cleanCode(playerCode);
        if (code <= 0) {
            return true;
        }
        PropertyData data = load(server);
        List<PropertyResetSnapshot> snapshots = new ArrayList<>();
        for (Property property : data.properties) {
            if (!PropertyResetSnapshot.references(property, code)) {
                continue;
            }
            snapshots.add(PropertyResetSnapshot.capture(property));
            if (property.ownerCode == code) {
                property.ownerCode = 0;
            }
            if (property.tenantCode == code) {
                property.clearLease();
            }
            // The null check runs before unboxing, so null entries are skipped instead of
            // compared.
            property.coOwnerCodes.removeIf(value -> value != null && value == code);
            for (ProtectedBlock block : property.protectedBlocks) {
                block.allowedCodes.removeIf(value -> value != null && value == code);
            }
        }
        if (!snapshots.isEmpty() && !save(server, data)) {
            snapshots.forEach(PropertyResetSnapshot::restore);
            return false;
        }
        // Key items for this code are removed from the given player for every property, not only
        // the changed ones.
        if (onlinePlayer != null) {
            for (Property property : data.properties) {
                PropertyKeyItem.removeKeysForPropertyAndCode(onlinePlayer, property.id, code);
            }
        }
        return true;
    }

    /**
     * Holds the block and a copy of its codes, so restore refills the same list object in place.
     */
    private record ProtectedBlockResetSnapshot(ProtectedBlock block, List<Integer> allowedCodes) {
        private static ProtectedBlockResetSnapshot capture(ProtectedBlock block) {
            return new ProtectedBlockResetSnapshot(block, new ArrayList<>(block.allowedCodes));
        }

        private void restore() {
            block.allowedCodes.clear();
            block.allowedCodes.addAll(allowedCodes);
        }
    }

    /**
     * Copies exactly the fields the reset touches. The lists are copied, while the property is
     * kept by reference so restore writes into the live object.
     */
    private record PropertyResetSnapshot(
            Property property,
            int ownerCode,
            int tenantCode,
            long tenantStartedAt,
            long tenantUntil,
            int tenantPrice,
            String tenantCoinType,
            List<Integer> coOwnerCodes,
            List<ProtectedBlockResetSnapshot> protectedBlocks) {

        /**
         * True if the code is the owner, the tenant (even after the lease has expired), a
         * co-owner, or on any block's permission list.
         */
        private static boolean references(Property property, int code) {
            return property.ownerCode == code
                    || property.tenantCode == code
                    || property.coOwnerCodes.contains(code)
                    || property.protectedBlocks.stream().anyMatch(block -> block.allowedCodes.contains(code));
        }

        private static PropertyResetSnapshot capture(Property property) {
            return new PropertyResetSnapshot(property, property.ownerCode, property.tenantCode,
                    property.tenantStartedAt, property.tenantUntil, property.tenantPrice, property.tenantCoinType,
                    new ArrayList<>(property.coOwnerCodes),
                    property.protectedBlocks.stream().map(ProtectedBlockResetSnapshot::capture).toList());
        }

        private void restore() {
            property.ownerCode = ownerCode;
            property.tenantCode = tenantCode;
            property.tenantStartedAt = tenantStartedAt;
            property.tenantUntil = tenantUntil;
            property.tenantPrice = tenantPrice;
            property.tenantCoinType = tenantCoinType;
            property.coOwnerCodes.clear();
            property.coOwnerCodes.addAll(coOwnerCodes);
            protectedBlocks.forEach(ProtectedBlockResetSnapshot::restore);
        }
    }

    /**
     * Reads properties.json through SafeJsonStorage, with PropertyData::new as the supplier and
     * PropertyData::normalize as the post-load step.
     */
    private static PropertyData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, PropertyData.class, PropertyData::new, PropertyData::normalize, "properties.json");
    }

    /**
     * Returns whether the write succeeded. On failure the storage is asked to invalidate this file
     * before false is returned, and the in-memory changes stay with the caller.
     */
    private static boolean save(MinecraftServer server, PropertyData data) {
        Path file = getFile(server);
        boolean saved = SafeJsonStorage.save(file, GSON, data, "properties.json");
        if (!saved) {
            SafeJsonStorage.invalidate(file);
        }
        return saved;
    }

    /**
     * The path is renrenix-rp/properties.json under a server save directory.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("properties.json");
    }

    /**
     * Clamps to 0..9999, so 12345 becomes 9999 and −7 becomes 0; callers treat 0 as no code.
     */
    private static int cleanCode(int code) {
        return Math.max(0, Math.min(9999, code));
    }

    /**
     * Trims, uses the fallback for blank or null input, and cuts to maxLength; a 70-character name
     * keeps its first 64 characters.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Rounds each coordinate to a whole number with the root locale, so 10.6 prints as "11".
     */
    private static String pos(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.0f %.0f %.0f", x, y, z);
    }

    /**
     * Serialized root: the property list plus the counter used for stable ids.
     */
    private static class PropertyData {
        private List<Property> properties = new ArrayList<>();
        private long nextPropertyId = 1L;

        /**
         * Asks ManagementNumbers for the next id from the stored counter and the highest existing
         * id, validates it as a stable id, and moves the counter one past it.
         */
        private int nextId() {
            nextPropertyId = ManagementNumbers.nextStableId(
                    nextPropertyId,
                    properties.stream().mapToInt(property -> property.id).max().orElse(0));
            int id = ManagementNumbers.checkedStableId(nextPropertyId);
            nextPropertyId++;
            return id;
        }

        /**
         * Post-load repair: replaces a missing list, normalizes each property, and reconciles the
         * counter with the highest existing id.
         */
        private void normalize() {
            if (properties == null) {
                properties = new ArrayList<>();
            }
            for (Property property : properties) {
                property.normalize();
            }
            nextPropertyId = ManagementNumbers.nextStableId(
                    nextPropertyId,
                    properties.stream().mapToInt(property -> property.id).max().orElse(0));
        }
    }

    /**
     * One property as stored in JSON. Fields are public for Gson and for callers, and the zone
     * bounds are doubles whose maxima lie one past the largest corner.
     */
    public static class Property {
        public int id;
        public String type = "maison";
        public String name = "Propriété";
        public int ownerCode = 0;
        public List<Integer> coOwnerCodes = new ArrayList<>();
        public int npcId = 0;
        public int salePrice = 0;
        public String saleCoinType = "argent";
        public int tenantCode = 0;
        public long tenantStartedAt = 0L;
        public long tenantUntil = 0L;
        public int tenantPrice = 0;
        public String tenantCoinType = "argent";
        public String world = "minecraft:overworld";
        public boolean zoneDefined = false;
        public double x1 = 0;
        public double y1 = 64;
        public double z1 = 0;
        public double x2 = 0;
        public double y2 = 64;
        public double z2 = 0;
        public List<ProtectedBlock> protectedBlocks = new ArrayList<>();
        public LongArraySet placedBlocks = new LongArraySet();
        public String createdAt = "";

        /**
         * Repairs loaded values. It clamps codes and prices, drops invalid co-owners or ones equal
         * to the owner, trims co-owners until the cap holds, clears finished or invalid leases,
         * defaults the world and drops placed blocks outside the zone.
         */
        private void normalize() {
            type = PropertyManager.normalizeType(type);
            name = PropertyManager.clean(name, 64, "Propriété");
            ownerCode = PropertyManager.cleanCode(ownerCode);
            if (coOwnerCodes == null) {
                coOwnerCodes = new ArrayList<>();
            }
            coOwnerCodes.removeIf(code -> code == null || PropertyManager.cleanCode(code) <= 0 || PropertyManager.cleanCode(code) == ownerCode);
            // Trims from the end of the list: an owner, an active tenant and three co-owners count
            // 5, so the last two co-owners are removed.
            while (authorizedCount() > MAX_AUTHORIZED_CODES && !coOwnerCodes.isEmpty()) {
                coOwnerCodes.remove(coOwnerCodes.size() - 1);
            }
            npcId = Math.max(0, npcId);
            salePrice = Math.max(0, Math.min(999_999, salePrice));
            saleCoinType = MoneyManager.normalizeCoinType(saleCoinType);
            tenantCode = PropertyManager.cleanCode(tenantCode);
            tenantStartedAt = Math.max(0L, tenantStartedAt);
            tenantUntil = Math.max(0L, tenantUntil);
            tenantPrice = Math.max(0, Math.min(999_999, tenantPrice));
            tenantCoinType = MoneyManager.normalizeCoinType(tenantCoinType);
            // A lease with no tenant, or with an end time that has already passed, is cleared
            // here.
            if (tenantCode <= 0 || tenantUntil <= System.currentTimeMillis()) {
                clearLease();
            }
            if (world == null || class_2960.method_12829(world) == null) {
                world = "minecraft:overworld";
            }
            if (protectedBlocks == null) {
                protectedBlocks = new ArrayList<>();
            }
            for (ProtectedBlock block : protectedBlocks) {
                block.normalize(world);
            }
            if (placedBlocks == null) {
                placedBlocks = new LongArraySet();
            }
            placedBlocks.normalize(value -> contains(class_2338.method_10092(value)));
            if (createdAt == null) {
                createdAt = "";
            }
        }

        /**
         * Stores the box from two corners given in any order; the maxima get +1 so the far block
         * is covered. Example: corners (10, 64, 5) and (3, 70, 8) give x 3..11, y 64..71 and z
         * 5..9.
         */
        private void setZone(class_243 first, class_243 second) {
            zoneDefined = true;
            x1 = Math.min(first.field_1352, second.field_1352);
            y1 = Math.min(first.field_1351, second.field_1351);
            z1 = Math.min(first.field_1350, second.field_1350);
            x2 = Math.max(first.field_1352, second.field_1352) + 1;
            y2 = Math.max(first.field_1351, second.field_1351) + 1;
            z2 = Math.max(first.field_1350, second.field_1350) + 1;
        }

        /**
         * Replaces any registration at the same position, which also resets that entry's
         * permission list, and cuts the kind to 24 characters.
         */
        private void addProtectedBlock(String worldId, class_2338 pos, String kind) {
            ProtectedBlock block = new ProtectedBlock();
            block.world = worldId;
            block.x = pos.method_10263();
            block.y = pos.method_10264();
            block.z = pos.method_10260();
            block.kind = PropertyManager.clean(kind, 24, "bloc");
            protectedBlocks.removeIf(existing -> existing.matches(worldId, pos));
            protectedBlocks.add(block);
        }

        /**
         * Both bounds are inclusive for integer block coordinates, so in the example above blocks
         * with x from 3 to 11 count. Returns false until a zone has been defined.
         */
        private boolean contains(class_2338 pos) {
            return zoneDefined
                    && pos.method_10263() >= x1 && pos.method_10263() <= x2
                    && pos.method_10264() >= y1 && pos.method_10264() <= y2
                    && pos.method_10260() >= z1 && pos.method_10260() <= z2;
        }

        /**
         * Null-safe public variant of the zone containment test.
         */
        public boolean containsPosition(class_2338 pos) {
            return pos != null && contains(pos);
        }

        /**
         * Same box test on the player's exact coordinates, with a world check that contains does
         * not make.
         */
        private boolean isInside(class_3222 player) {
            return zoneDefined
                    && world.equals(player.method_37908().method_27983().method_29177().toString())
                    && player.method_23317() >= x1 && player.method_23317() <= x2
                    && player.method_23318() >= y1 && player.method_23318() <= y2
                    && player.method_23321() >= z1 && player.method_23321() <= z2;
        }

        public int authorizedCount() {
            return (ownerCode > 0 ? 1 : 0) + coOwnerCodes.size() + (hasActiveLease() ? 1 : 0);
        }

        /**
         * Owned means any resident: an owner, a co-owner or an active tenant, so a leased property
         * cannot be sold.
         */
        public boolean isOwned() {
            return ownerCode > 0 || !coOwnerCodes.isEmpty() || hasActiveLease();
        }

        /**
         * Clamps first; a tenant counts only while the lease is active.
         */
        public boolean hasResidentCode(int code) {
            int cleanCode = PropertyManager.cleanCode(code);
            return cleanCode > 0 && (ownerCode == cleanCode || coOwnerCodes.contains(cleanCode) || hasTenantCode(cleanCode));
        }

        public boolean hasActiveLease() {
            return tenantCode > 0 && tenantUntil > System.currentTimeMillis();
        }

        /**
         * Not simply the negation of hasActiveLease: a set end time is required, so a lease with
         * tenantUntil 0 is never reported as expired here.
         */
        public boolean hasExpiredLease(long now) {
            return tenantCode > 0 && tenantUntil > 0L && tenantUntil <= now;
        }

        public boolean hasTenantCode(int code) {
            return hasActiveLease() && tenantCode == PropertyManager.cleanCode(code);
        }

        public void clearLease() {
            tenantCode = 0;
            tenantStartedAt = 0L;
            tenantUntil = 0L;
            tenantPrice = 0;
            tenantCoinType = "argent";
        }

        /**
         * Example: salePrice 3 with a coin value v from MoneyManager gives 3 × v.
         */
        public int saleValue() {
            return salePrice * MoneyManager.valueFor(saleCoinType);
        }

        public String salePriceText() {
            return salePrice <= 0 ? "Non défini" : MoneyManager.describeCoins(salePrice, saleCoinType);
        }

        /**
         * Remaining days are rounded up, with a minimum of 1: 90 000 000 ms left is about 1.04
         * days and shows 2.
         */
        public String leaseText() {
            if (!hasActiveLease()) {
                return "Aucun bail actif";
            }
            long remaining = Math.max(0L, tenantUntil - System.currentTimeMillis());
            long days = Math.max(1L, (long) Math.ceil(remaining / 86_400_000.0D));
            return "Locataire " + String.format(Locale.ROOT, "%04d", tenantCode)
                    + " - reste " + days + " jour(s) - "
                    + MoneyManager.describeCoins(tenantPrice, tenantCoinType);
        }

        private boolean matchesProtectedBlock(String worldId, class_2338 pos) {
            for (ProtectedBlock block : protectedBlocks) {
                if (block.matches(worldId, pos)) {
                    return true;
                }
            }
            return false;
        }

        /** Returns whether the position was recorded as a block placed inside this property. */
        private boolean matchesPlacedBlock(class_2338 pos) {
            return placedBlocks.contains(pos.method_10063());
        }

        /**
         * Positions are stored packed into longs, one per block; add and remove report whether the
         * set changed, which drives the conditional saves.
         */
        private boolean addPlacedBlock(class_2338 pos) {
            return placedBlocks.add(pos.method_10063());
        }

        private boolean removePlacedBlock(class_2338 pos) {
            return placedBlocks.remove(pos.method_10063());
        }

        private ProtectedBlock protectedBlock(String worldId, class_2338 pos) {
            for (ProtectedBlock block : protectedBlocks) {
                if (block.matches(worldId, pos)) {
                    return block;
                }
            }
            return null;
        }

        public String displayType() {
            return switch (type) {
                case "appartement" -> "Appartement";
                case "boutique" -> "Boutique";
                case "forge" -> "Forge";
                case "ferme" -> "Ferme";
                case "terrain" -> "Terrain";
                case "guilde" -> "Guilde";
                case "auberge" -> "Auberge";
                default -> "Maison";
            };
        }

        /**
         * Example: type "forge" with name " Atelier " gives "Forge « Atelier »".
         */
        public String displayName() {
            String cleanName = name == null || name.isBlank() ? displayType() : name.trim();
            return displayType() + " « " + cleanName + " »";
        }

        /**
         * An active lease takes priority over ownership in the status.
         */
        public String statusText() {
            if (hasActiveLease()) {
                return "Louée - " + leaseText();
            }
            return isOwned() ? "Occupée" : "Disponible";
        }

        public String zoneText() {
            if (!zoneDefined) {
                return "Zone non définie";
            }
            return world + " " + PropertyManager.pos(x1, y1, z1) + " -> " + PropertyManager.pos(x2, y2, z2);
        }

        /**
         * Codes are zero-padded to four digits (7 becomes "0007"); co-owners are joined by commas,
         * and the tenant is appended only while the lease is active.
         */
        public String occupantsText() {
            String owner = ownerCode <= 0 ? "Aucun propriétaire" : String.format(Locale.ROOT, "%04d", ownerCode);
            if (coOwnerCodes.isEmpty()) {
                return "Propriétaire : " + owner + (hasActiveLease() ? " - Bail : " + String.format(Locale.ROOT, "%04d", tenantCode) : "");
            }
            String coOwners = coOwnerCodes.stream()
                    .map(code -> String.format(Locale.ROOT, "%04d", code))
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            return "Propriétaire : " + owner + " - Co-propriétaires : " + coOwners
                    + (hasActiveLease() ? " - Bail : " + String.format(Locale.ROOT, "%04d", tenantCode) : "");
        }

        /**
         * Prefixes the management label from a freshly built index, which loads the property list
         * again.
         */
        public String format(MinecraftServer server) {
            return managementLabel(server, id) + " — " + format();
        }

        /**
         * One-line summary of every status text; the residents field shows authorizedCount against
         * the cap, for example "2/3".
         */
        public String format() {
            return displayName()
                    + " | Statut : " + statusText()
                    + " | " + occupantsText()
                    + " | Prix : " + salePriceText()
                    + " | Bail : " + leaseText()
                    + " | Habitants : " + authorizedCount() + "/" + MAX_AUTHORIZED_CODES
                    + " | Protections : " + protectedBlocks.size()
                    + " | Zone : " + zoneText()
                    + " | Référence technique : #" + id;
        }
    }

    /**
     * A registered door or container at exact coordinates, with its own world id and an optional
     * permission list.
     */
    public static class ProtectedBlock {
        public String world = "minecraft:overworld";
        public int x = 0;
        public int y = 64;
        public int z = 0;
        public String kind = "bloc";
        public List<Integer> allowedCodes = new ArrayList<>();

        /**
         * Repairs loaded values: the world falls back to the property's world, then to
         * "minecraft:overworld"; codes are clamped, and non-positive ones and duplicates are
         * dropped. Example: [12, null, 12, 0, 20000] becomes [12, 9999].
         */
        private void normalize(String fallbackWorld) {
            if (world == null || class_2960.method_12829(world) == null) {
                world = fallbackWorld != null && class_2960.method_12829(fallbackWorld) != null ? fallbackWorld : "minecraft:overworld";
            }
            kind = PropertyManager.clean(kind, 24, "bloc");
            if (allowedCodes == null) {
                allowedCodes = new ArrayList<>();
            }
            List<Integer> clean = new ArrayList<>();
            for (Integer code : allowedCodes) {
                int normalizedCode = code == null ? 0 : PropertyManager.cleanCode(code);
                if (normalizedCode > 0 && !clean.contains(normalizedCode)) {
                    clean.add(normalizedCode);
                }
            }
            allowedCodes = clean;
        }

        /**
         * Matches only when the world id and all three coordinates are equal.
         */
        private boolean matches(String worldId, class_2338 pos) {
            return world.equals(worldId)
                    && x == pos.method_10263()
                    && y == pos.method_10264()
                    && z == pos.method_10260();
        }
    }
}
