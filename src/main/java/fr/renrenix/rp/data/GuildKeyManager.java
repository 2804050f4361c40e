/*
 * Issues, delivers, verifies and revokes access keys for rooms, properties and guilds, backed by a
 * JSON registry of KeyRecord entries signed through GuildKeySignature with a per-world secret.
 * issueAndDeliver and regive find or create a record, and deliver turns it into an item stack that
 * carries a copy of the record under KEY_TAG. verify and verifyRenrenixMasterKey use the stack's
 * keyId to find the registry record, then check that record's fields, its owner where required,
 * the stack NBT and the signature. Every public operation reloads the registry through load and
 * writes changes back with save on the same instance. Only the secret is cached, in SECRETS, until
 * clearRuntime.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.RoomKeyItem;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Central signed-key authority.
 * Every physical key is associated with a server-side registry record and a signature.
 * The NBT claims are only lookup hints and never extend access by themselves.
 */
public final class GuildKeyManager {
	/**
	 * Name of the compound under the stack's root tag that holds the record copy; createStack
	 * writes it and keyTag reads it.
	 */
	public static final String KEY_TAG = "RenrenixKey";
	/**
	 * Reserved accessId for the master guild key. resolveAccessName compares it ignoring case,
	 * while the registry checks compare it exactly.
	 */
	public static final String RENRENIX_GUILD_ACCESS_ID = "renrenix";
	private static final String REGISTRY_LABEL = "registre des clés";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Decoded secrets keyed by the normalized absolute secret-file path, so each world directory
	 * keeps its own secret. secret fills it lazily and clearRuntime empties it.
	 */
	private static final Map<Path, byte[]> SECRETS = new HashMap<>();

	private GuildKeyManager() {
	}

	public enum AccessType {
		ROOM("Chambre"), PROPERTY("Propriété"), GUILD("Guilde");

		private final String displayName;

		AccessType(String displayName) {
			this.displayName = displayName;
		}

		public String displayName() {
			return displayName;
		}

		/**
		 * Trims and upper-cases with the root locale, so " room " gives ROOM. Null or unknown text
		 * yields null instead of an exception; itemFor then maps that null to CLE.
		 */
		public static AccessType parse(String raw) {
			if (raw == null) {
				return null;
			}
			try {
				return AccessType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}
	}

	/**
	 * PENDING means the stack did not fit in the inventory. INVALID_OWNER comes only from the
	 * guard clauses at the top of the public methods.
	 */
	public enum DeliveryResult {
		DELIVERED, ALREADY_PRESENT, PENDING, INVALID_OWNER
	}

	/**
	 * Matching on type, cleaned id, profile id and UUID means repeated calls for the same player
	 * reuse one keyId instead of minting new ones. A new record is saved before delivery, so it
	 * persists with pendingDelivery true even if the inventory is full.
	 */
	public static DeliveryResult issueAndDeliver(class_3222 player, AccessType type, String accessId, String accessName) {
		if (player == null || type == null || cleanId(accessId).isBlank()) {
			return DeliveryResult.INVALID_OWNER;
		}
		MinecraftServer server = player.method_5682();
		String ownerProfile = ownerProfileId(player);
		KeyRegistry registry = load(server);
		KeyRecord record = registry.findActive(type.name(), cleanId(accessId), ownerProfile, player.method_5845());
		if (record == null) {
			record = createRecord(server, player, type, accessId, accessName);
			registry.keys.add(record);
			save(server, registry);
		} else if (!cleanName(accessName).equals(record.accessName)) {
			record.accessName = cleanName(accessName);
			save(server, registry);
		}
		return deliver(player, record, registry);
	}

	/**
	 * Unlike issueAndDeliver, this forces pendingDelivery on an existing record before delivering.
	 * With no active record it falls back to issueAndDeliver, which rejects a blank accessId.
	 */
	public static DeliveryResult regive(class_3222 player, AccessType type, String accessId, String accessName) {
		if (player == null || type == null) {
			return DeliveryResult.INVALID_OWNER;
		}
		MinecraftServer server = player.method_5682();
		KeyRegistry registry = load(server);
		KeyRecord record = registry.findActive(type.name(), cleanId(accessId), ownerProfileId(player), player.method_5845());
		if (record == null) {
			return issueAndDeliver(player, type, accessId, accessName);
		}
		record.pendingDelivery = true;
		save(server, registry);
		return deliver(player, record, registry);
	}

	/**
	 * Each matching record goes through deliver with the same registry instance, so changes
	 * accumulate in one object. deliver already saves on every state change, and the final save
	 * writes the combined state once more.
	 */
	public static void deliverPending(class_3222 player) {
		KeyRegistry registry = load(player.method_5682());
		boolean changed = false;
		for (KeyRecord record : registry.keys) {
			if (!record.revoked && record.pendingDelivery && belongsTo(record, player)) {
				DeliveryResult result = deliver(player, record, registry);
				// DELIVERED and ALREADY_PRESENT both change the pending flag. PENDING was already
				// persisted inside deliver.
				changed |= result != DeliveryResult.PENDING;
			}
		}
		if (changed) {
			save(player.method_5682(), registry);
		}
	}

	/**
	 * Grants keys for the active inn room, each property listed for the player's code and each
	 * faction membership. Every issueAndDeliver reloads the registry, so later steps see earlier
	 * saves. No record is revoked here for access the player no longer holds.
	 */
	public static void reconcileKnownAccess(class_3222 player) {
		InnRoomManager.Room room = InnRoomManager.activeRoomFor(player);
		if (room != null) {
			issueAndDeliver(player, AccessType.ROOM, Integer.toString(room.id), room.name);
			RoomKeyItem.updateRoomName(player, room);
		}

		for (PropertyManager.Property property : PropertyManager.listForCode(player.method_5682(), RpDataManager.get(player).getPlayerCode())) {
			issueAndDeliver(player, AccessType.PROPERTY, Integer.toString(property.id), property.name);
		}

		for (FactionManager.Faction faction : FactionManager.memberships(player.method_5682(), RpDataManager.get(player).getPlayerCode())) {
			issueAndDeliver(player, AccessType.GUILD, Integer.toString(faction.id), faction.name);
		}

		deliverPending(player);
	}

	/**
	 * Scans only the method_31548 inventory, whereas hasPhysicalKey also searches method_7274.
	 */
	public static boolean hasValidKey(class_3222 player, AccessType type, String accessId) {
		for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
			if (verify(player.method_31548().method_5438(slot), player, type, accessId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The stack only supplies the keyId. The registry record must then be unrevoked, owned by this
	 * player, and of the requested type and cleaned id. Every signed field and the signature on
	 * the stack must equal the record, and the signature must verify against the current secret.
	 * The stack's own revoked flag is never read.
	 */
	public static boolean verify(class_1799 stack, class_3222 player, AccessType type, String accessId) {
		// The item must be itemFor(type), so guild access needs a CLE stack; a CLE_GUILDE stack
		// fails here.
		if (stack == null || player == null || type == null || !stack.method_31574(itemFor(type))) {
			return false;
		}
		class_2487 key = keyTag(stack);
		if (key == null) {
			return false;
		}
		KeyRecord record = load(player.method_5682()).findById(key.method_10558("keyId"));
		if (record == null || record.revoked || !belongsTo(record, player)) {
			return false;
		}
		if (!type.name().equals(record.accessType) || !cleanId(accessId).equals(record.accessId)) {
			return false;
		}
		if (!record.matchesNbt(key)) {
			return false;
		}
		return GuildKeySignature.verify(secret(player.method_5682()), record.canonical(), record.signature);
	}

	/**
	 * Ownership is not checked here, so any holder of a valid, unrevoked Renrenix guild record
	 * passes. Both CLE and CLE_GUILDE stacks are accepted, but createStack only produces CLE for
	 * GUILD records.
	 */
	public static boolean verifyRenrenixMasterKey(class_1799 stack, MinecraftServer server) {
		if (stack == null || server == null || !(stack.method_31574(ModItems.CLE) || stack.method_31574(ModItems.CLE_GUILDE))) {
			return false;
		}
		class_2487 key = keyTag(stack);
		if (key == null) {
			return false;
		}
		KeyRecord record = load(server).findById(key.method_10558("keyId"));
		if (record == null || record.revoked || !AccessType.GUILD.name().equals(record.accessType)
			|| !RENRENIX_GUILD_ACCESS_ID.equals(record.accessId) || !record.matchesNbt(key)) {
			return false;
		}
		return GuildKeySignature.verify(secret(server), record.canonical(), record.signature);
	}

	/**
	 * Both inventories are searched before anything is created. When the stack does not fit,
	 * PENDING is returned without setting pendingDelivery or saving, so deliverPending does not
	 * pick it up.
	 */
	public static DeliveryResult regiveRenrenixMasterKey(class_3222 player) {
		if (player == null) {
			return DeliveryResult.INVALID_OWNER;
		}
		MinecraftServer server = player.method_5682();
		for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
			if (verifyRenrenixMasterKey(player.method_31548().method_5438(slot), server)) {
				return DeliveryResult.ALREADY_PRESENT;
			}
		}
		for (int slot = 0; slot < player.method_7274().method_5439(); slot++) {
			if (verifyRenrenixMasterKey(player.method_7274().method_5438(slot), server)) {
				return DeliveryResult.ALREADY_PRESENT;
			}
		}

		KeyRegistry registry = load(server);
		// Reuses the first unrevoked, correctly signed Renrenix guild record, whatever its owner
		// fields hold.
		KeyRecord record = registry.findOfficialRenrenixKey(server);
		if (record == null) {
			// The owner fields hold fixed strings rather than a player's UUID and profile, so
			// belongsTo never matches this record. Only verifyRenrenixMasterKey accepts it.
			record = new KeyRecord();
			record.keyId = UUID.randomUUID().toString();
			record.accessType = AccessType.GUILD.name();
			record.accessId = RENRENIX_GUILD_ACCESS_ID;
			record.accessName = "Guilde d’Renrenix";
			record.ownerProfileId = "officielle";
			record.ownerUuid = "serveur";
			record.issuedAt = System.currentTimeMillis();
			record.signature = sign(server, record);
			registry.keys.add(record);
			save(server, registry);
		}

		class_1799 stack = createStack(record);
		if (!player.method_31548().method_7394(stack)) {
			return DeliveryResult.PENDING;
		}
		player.method_31548().method_5431();
		player.field_7498.method_7623();
		player.field_7512.method_7623();
		return DeliveryResult.DELIVERED;
	}

	/**
	 * An unknown keyId yields the stack's own claims with revoked true and authentic false. A
	 * known one reports registry values, and authentic checks only the registry signature, not
	 * whether the stack's NBT matches.
	 */
	public static KeyInfo inspect(MinecraftServer server, class_1799 stack) {
		class_2487 key = keyTag(stack);
		if (key == null) {
			return null;
		}
		KeyRecord record = load(server).findById(key.method_10558("keyId"));
		if (record == null) {
			return new KeyInfo(key.method_10558("keyId"), key.method_10558("accessType"), key.method_10558("accessId"), key.method_10558("accessName"), key.method_10558("ownerProfileId"), true, false);
		}
		return new KeyInfo(record.keyId, record.accessType, record.accessId, record.accessName, record.ownerProfileId, record.revoked,
			GuildKeySignature.verify(secret(server), record.canonical(), record.signature));
	}

	/**
	 * The id is cleaned before lookup. An already revoked record returns false, so repeated calls
	 * change nothing. The registry is saved before stacks are marked.
	 */
	public static boolean revoke(MinecraftServer server, String keyId) {
		KeyRegistry registry = load(server);
		KeyRecord record = registry.findById(cleanId(keyId));
		if (record == null || record.revoked) {
			return false;
		}
		record.revoked = true;
		record.pendingDelivery = false;
		save(server, registry);
		// Only online players' inventories are marked. Offline copies keep their old NBT flag but
		// still fail verify through the registry flag.
		markPhysicalKeys(server, record);
		return true;
	}

	/**
	 * A null or blank ownerProfileId revokes the matching access for every owner. type must be
	 * non-null because type.name() is read for each record.
	 */
	public static int revokeAccess(MinecraftServer server, AccessType type, String accessId, String ownerProfileId) {
		KeyRegistry registry = load(server);
		int revoked = 0;
		for (KeyRecord record : registry.keys) {
			if (!record.revoked && type.name().equals(record.accessType) && cleanId(accessId).equals(record.accessId)
				&& (ownerProfileId == null || ownerProfileId.isBlank() || ownerProfileId.equals(record.ownerProfileId))) {
				record.revoked = true;
				record.pendingDelivery = false;
				markPhysicalKeys(server, record);
				revoked++;
			}
		}
		if (revoked > 0) {
			save(server, registry);
		}
		return revoked;
	}

	/**
	 * Pads to four digits and clamps: 7 gives "0007", 12345 gives "9999", and 0 or less gives "".
	 */
	public static String profileIdForCode(int code) {
		return code > 0 ? String.format(Locale.ROOT, "%04d", Math.min(9999, code)) : "";
	}

	/**
	 * A code of 0 or less maps to "", which revokeAccess treats as every owner.
	 */
	public static int revokeAccessForCode(MinecraftServer server, AccessType type, String accessId, int code) {
		return revokeAccess(server, type, accessId, profileIdForCode(code));
	}

	/**
	 * A blank UUID revokes nothing, unlike a blank profile id in revokeAccess.
	 */
	public static int revokeAccessForUuid(MinecraftServer server, AccessType type, String accessId, String ownerUuid) {
		if (ownerUuid == null || ownerUuid.isBlank()) {
			return 0;
		}
		KeyRegistry registry = load(server);
		int revoked = 0;
		for (KeyRecord record : registry.keys) {
			if (!record.revoked && type.name().equals(record.accessType)
				&& cleanId(accessId).equals(record.accessId) && ownerUuid.equals(record.ownerUuid)) {
				record.revoked = true;
				record.pendingDelivery = false;
				markPhysicalKeys(server, record);
				revoked++;
			}
		}
		if (revoked > 0) {
			save(server, registry);
		}
		return revoked;
	}

	/**
	 * The master guild id is handled first. A null or non-numeric id is returned unchanged, and a
	 * numeric id whose room, property or faction is not found gives a label such as "Chambre #12".
	 */
	public static String resolveAccessName(MinecraftServer server, AccessType type, String accessId) {
		if (type == AccessType.GUILD && RENRENIX_GUILD_ACCESS_ID.equalsIgnoreCase(cleanId(accessId))) {
			return "Guilde d'Renrenix";
		}

		int id;
		try {
			id = Integer.parseInt(accessId);
		} catch (NumberFormatException ignored) {
			return accessId;
		}

		return switch (type) {
			case ROOM -> {
				InnRoomManager.Room room = InnRoomManager.get(server, id);
				yield room == null ? "Chambre #" + id : room.name;
			}
			case PROPERTY -> {
				PropertyManager.Property property = PropertyManager.get(server, id);
				yield property == null ? "Propriété #" + id : property.name;
			}
			case GUILD -> {
				FactionManager.Faction faction = FactionManager.get(server, id);
				yield faction == null ? "Guilde #" + id : faction.name;
			}
		};
	}

	/**
	 * The next call to secret rereads or recreates the file.
	 */
	public static void clearRuntime() {
		SECRETS.clear();
	}

	/**
	 * The signature is computed last because sign reads canonical(), which needs every owner and
	 * id field already set. pendingDelivery starts true until deliver clears it.
	 */
	private static KeyRecord createRecord(MinecraftServer server, class_3222 player, AccessType type, String accessId, String accessName) {
		KeyRecord record = new KeyRecord();
		record.keyId = UUID.randomUUID().toString();
		record.accessType = type.name();
		record.accessId = cleanId(accessId);
		record.accessName = cleanName(accessName);
		record.ownerProfileId = ownerProfileId(player);
		record.ownerUuid = player.method_5845();
		record.issuedAt = System.currentTimeMillis();
		record.pendingDelivery = true;
		record.signature = sign(server, record);
		return record;
	}

	/**
	 * If a copy with this keyId and the right item is found in either inventory, only the pending
	 * flag is cleared. Otherwise mismatched copies are removed and a fresh stack is offered. Every
	 * branch that changes the record saves it.
	 */
	private static DeliveryResult deliver(class_3222 player, KeyRecord record, KeyRegistry registry) {
		if (hasPhysicalKey(player, record)) {
			if (record.pendingDelivery) {
				record.pendingDelivery = false;
				save(player.method_5682(), registry);
			}
			return DeliveryResult.ALREADY_PRESENT;
		}
		// A stack of another key item carrying this keyId can never pass verify's item check.
		// Removing it leaves a single usable copy.
		removeMismatchedPhysicalKeys(player, record);
		class_1799 stack = createStack(record);
		// On failure the record stays pending and the player is told to free a slot and reconnect,
		// which is when deliverPending retries.
		if (!player.method_31548().method_7394(stack)) {
			record.pendingDelivery = true;
			save(player.method_5682(), registry);
			player.method_7353(RpText.info("Votre " + keyName(record) + " est conservée en sécurité. Libérez une place puis reconnectez-vous."), false);
			return DeliveryResult.PENDING;
		}
		record.pendingDelivery = false;
		save(player.method_5682(), registry);
		player.method_31548().method_5431();
		player.field_7498.method_7623();
		player.field_7512.method_7623();
		player.method_7353(RpText.success("Clé remise : " + record.accessName + "."), false);
		return DeliveryResult.DELIVERED;
	}

	/**
	 * Copies every signed field plus signature and revoked into the tag, so matchesNbt can compare
	 * field by field. Room keys are named through RoomKeyItem; others get a custom name from
	 * keyName.
	 */
	private static class_1799 createStack(KeyRecord record) {
		AccessType type = AccessType.parse(record.accessType);
		class_1799 stack = new class_1799(itemFor(type));
		class_2487 key = new class_2487();
		key.method_10582("keyId", record.keyId);
		key.method_10582("accessType", record.accessType);
		key.method_10582("accessId", record.accessId);
		key.method_10582("accessName", record.accessName);
		key.method_10582("ownerProfileId", record.ownerProfileId);
		key.method_10582("ownerUuid", record.ownerUuid);
		key.method_10544("issuedAt", record.issuedAt);
		key.method_10556("revoked", record.revoked);
		key.method_10582("signature", record.signature);
		stack.method_7948().method_10566(KEY_TAG, key);
		if (type == AccessType.ROOM) {
			RoomKeyItem.applyRoomName(stack, record.accessName);
		} else {
			stack.method_7977(class_2561.method_43470(keyName(record)).method_27692(class_124.field_1065));
		}
		return stack;
	}

	/**
	 * Returns null for anything other than the four key items, or when the root tag or the KEY_TAG
	 * compound is absent.
	 */
	private static class_2487 keyTag(class_1799 stack) {
		if (stack == null || !(stack.method_31574(ModItems.CLE_CHAMBRE) || stack.method_31574(ModItems.CLE_PROPRIETE) || stack.method_31574(ModItems.CLE_GUILDE) || stack.method_31574(ModItems.CLE))) {
			return null;
		}
		class_2487 root = stack.method_7969();
		return root != null && root.method_10545(KEY_TAG) ? root.method_10562(KEY_TAG) : null;
	}

	/**
	 * GUILD and a null type both map to CLE.
	 */
	private static class_1792 itemFor(AccessType type) {
		if (type == AccessType.ROOM) {
			return ModItems.CLE_CHAMBRE;
		}
		if (type == AccessType.PROPERTY) {
			return ModItems.CLE_PROPRIETE;
		}
		return ModItems.CLE;
	}

	private static String keyName(AccessType type) {
		if (type == AccessType.ROOM) {
			return "Clé de Chambre";
		}
		if (type == AccessType.PROPERTY) {
			return "Clé de Propriété";
		}
		return "Clé de Guilde d’Renrenix";
	}

	/**
	 * Rooms, properties and the master guild use fixed labels. Any other guild shows its name, so
	 * accessId "12" named "Forge" becomes "Clé de Guilde (Forge)".
	 */
	private static String keyName(KeyRecord record) {
		AccessType type = AccessType.parse(record.accessType);
		if (type != AccessType.ROOM && type != AccessType.PROPERTY && !RENRENIX_GUILD_ACCESS_ID.equals(record.accessId)) {
			return "Clé de Guilde (" + record.accessName + ")";
		}
		return keyName(type);
	}

	/**
	 * Searches both inventories and requires the item that itemFor gives for the record's type.
	 */
	private static boolean hasPhysicalKey(class_3222 player, KeyRecord record) {
		AccessType type = AccessType.parse(record.accessType);
		return containsKey(player.method_31548(), record.keyId, itemFor(type))
			|| containsKey(player.method_7274(), record.keyId, itemFor(type));
	}

	private static boolean containsKey(class_1263 inventory, String keyId, class_1792 expectedItem) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			class_2487 key = keyTag(stack);
			if (stack.method_31574(expectedItem) && key != null && keyId.equals(key.method_10558("keyId"))) {
				return true;
			}
		}
		return false;
	}

	private static void removeMismatchedPhysicalKeys(class_3222 player, KeyRecord record) {
		class_1792 expectedItem = itemFor(AccessType.parse(record.accessType));
		removeMismatchedPhysicalKeys(player.method_31548(), record.keyId, expectedItem);
		removeMismatchedPhysicalKeys(player.method_7274(), record.keyId, expectedItem);
	}

	/**
	 * Clears only stacks that share the keyId but have another item. The inventory is flagged as
	 * changed even when nothing was removed.
	 */
	private static void removeMismatchedPhysicalKeys(class_1263 inventory, String keyId, class_1792 expectedItem) {
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			class_2487 key = keyTag(stack);
			if (!stack.method_31574(expectedItem) && key != null && keyId.equals(key.method_10558("keyId"))) {
				inventory.method_5447(slot, class_1799.field_8037);
			}
		}
		inventory.method_5431();
	}

	/**
	 * Sets the revoked flag in the stack tags of online players, in place. The flag is
	 * informational, since verify reads the registry.
	 */
	private static void markPhysicalKeys(MinecraftServer server, KeyRecord record) {
		for (class_3222 player : server.method_3760().method_14571()) {
			boolean changed = markInventory(player.method_31548(), record.keyId);
			changed |= markInventory(player.method_7274(), record.keyId);
			if (changed) {
				player.method_31548().method_5431();
				player.field_7498.method_7623();
				player.field_7512.method_7623();
			}
		}
	}

	private static boolean markInventory(class_1263 inventory, String keyId) {
		boolean changed = false;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_2487 key = keyTag(inventory.method_5438(slot));
			if (key != null && keyId.equals(key.method_10558("keyId"))) {
				key.method_10556("revoked", true);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Requires both UUID and profile id to match. A player whose code changes, for example from 0
	 * (profile equals UUID) to 42 ("0042"), no longer owns records issued earlier.
	 */
	private static boolean belongsTo(KeyRecord record, class_3222 player) {
		return player.method_5845().equals(record.ownerUuid) && ownerProfileId(player).equals(record.ownerProfileId);
	}

	private static String ownerProfileId(class_3222 player) {
		int code = RpDataManager.get(player).getPlayerCode();
		return code > 0 ? profileIdForCode(code) : player.method_5845();
	}

	private static String sign(MinecraftServer server, KeyRecord record) {
		return GuildKeySignature.sign(secret(server), record.canonical());
	}

	/**
	 * The first run writes 32 random bytes as Base64 with CREATE_NEW, so an existing file is never
	 * overwritten. Later runs decode the trimmed contents. Any I/O or decoding failure becomes an
	 * IllegalStateException, and computeIfAbsent stores no entry, so the next call tries again.
	 * Replacing the file invalidates every existing signature.
	 */
	private static byte[] secret(MinecraftServer server) {
		Path file = secretFile(server).toAbsolutePath().normalize();
		return SECRETS.computeIfAbsent(file, path -> {
			try {
				Files.createDirectories(path.getParent());
				if (Files.exists(path)) {
					return Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
				}
				byte[] generated = new byte[32];
				RANDOM.nextBytes(generated);
				Files.writeString(path, Base64.getEncoder().encodeToString(generated), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				return generated;
			} catch (IOException | IllegalArgumentException exception) {
				throw new IllegalStateException("Impossible de charger le secret des clés Renrenix", exception);
			}
		});
	}

	/**
	 * Each call returns a new, normalized registry read from disk. Changes must therefore be saved
	 * on the same instance they were made on, or they are lost.
	 */
	private static KeyRegistry load(MinecraftServer server) {
		return SafeJsonStorage.load(registryFile(server), GSON, KeyRegistry.class, KeyRegistry::new,
			KeyRegistry::normalize, "keys.json");
	}

	private static void save(MinecraftServer server, KeyRegistry registry) {
		SafeJsonStorage.save(registryFile(server), GSON, registry, "registre des clés");
	}

	private static Path registryFile(MinecraftServer server) {
		return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("keys.json");
	}

	private static Path secretFile(MinecraftServer server) {
		return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("key-secret.dat");
	}

	/**
	 * Null becomes "", and the trimmed value is cut at 96 characters.
	 */
	private static String cleanId(String value) {
		String clean = value == null ? "" : value.trim();
		return clean.length() <= 96 ? clean : clean.substring(0, 96);
	}

	/**
	 * Null or blank names fall back to the default label. Longer names are cut at 96 characters.
	 */
	private static String cleanName(String value) {
		String clean = value == null ? "Accès Renrenix" : value.trim();
		if (clean.isBlank()) {
			clean = "Accès Renrenix";
		}
		return clean.length() <= 96 ? clean : clean.substring(0, 96);
	}

	/**
	 * authentic reports whether the registry signature verified, and is false for unknown keyIds.
	 */
	public record KeyInfo(String keyId, String accessType, String accessId, String accessName, String ownerProfileId, boolean revoked, boolean authentic) {
	}

	/**
	 * Serialized by Gson as an object with a single keys list. normalize drops null entries and
	 * those without a keyId, then normalizes each record.
	 */
	private static final class KeyRegistry {
		private List<KeyRecord> keys = new ArrayList<>();

		private void normalize() {
			if (keys == null) {
				keys = new ArrayList<>();
			}
			keys.removeIf(key -> key == null || key.keyId == null || key.keyId.isBlank());
			for (KeyRecord key : keys) {
				key.normalize();
			}
		}

		/**
		 * Returns the first record with this keyId. A null argument finds nothing because
		 * normalize guarantees non-null ids.
		 */
		private KeyRecord findById(String keyId) {
			for (KeyRecord key : keys) {
				if (key.keyId.equals(keyId)) {
					return key;
				}
			}
			return null;
		}

		/**
		 * Returns the first unrevoked record matching all four values. Callers pass already
		 * cleaned ids.
		 */
		private KeyRecord findActive(String type, String accessId, String profileId, String ownerUuid) {
			for (KeyRecord key : keys) {
				if (!key.revoked && type.equals(key.accessType) && accessId.equals(key.accessId)
					&& profileId.equals(key.ownerProfileId) && ownerUuid.equals(key.ownerUuid)) {
					return key;
				}
			}
			return null;
		}

		private KeyRecord findOfficialRenrenixKey(MinecraftServer server) {
			for (KeyRecord key : keys) {
				if (!key.revoked && AccessType.GUILD.name().equals(key.accessType)
					&& RENRENIX_GUILD_ACCESS_ID.equals(key.accessId)
					&& GuildKeySignature.verify(secret(server), key.canonical(), key.signature)) {
					return key;
				}
			}
			return null;
		}
	}

	/**
	 * canonical() leaves out accessName, revoked, pendingDelivery and signature, so those can
	 * change without re-signing.
	 */
	private static final class KeyRecord {
		private String keyId = "";
		private String accessType = "";
		private String accessId = "";
		private String accessName = "Accès Renrenix";
		private String ownerProfileId = "";
		private String ownerUuid = "";
		private long issuedAt;
		private boolean revoked;
		private boolean pendingDelivery;
		private String signature = "";

		/**
		 * accessType is upper-cased so "room" on disk matches ROOM. A negative issuedAt is raised
		 * to 0, and a null signature becomes "".
		 */
		private void normalize() {
			keyId = cleanId(keyId);
			accessType = cleanId(accessType).toUpperCase(Locale.ROOT);
			accessId = cleanId(accessId);
			accessName = cleanName(accessName);
			ownerProfileId = cleanId(ownerProfileId);
			ownerUuid = cleanId(ownerUuid);
			issuedAt = Math.max(0L, issuedAt);
			signature = signature == null ? "" : signature;
		}

		/**
		 * keyId "a", GUILD, "3", "0042", UUID "u" and issuedAt 100 give "a|GUILD|3|0042|u|100".
		 */
		private String canonical() {
			return keyId + '|' + accessType + '|' + accessId + '|' + ownerProfileId + '|' + ownerUuid + '|' + issuedAt;
		}

		/**
		 * Compares every canonical field plus the signature string. accessName and the stack's
		 * revoked flag are not compared.
		 */
		private boolean matchesNbt(class_2487 key) {
			return keyId.equals(key.method_10558("keyId"))
				&& accessType.equals(key.method_10558("accessType"))
				&& accessId.equals(key.method_10558("accessId"))
				&& ownerProfileId.equals(key.method_10558("ownerProfileId"))
				&& ownerUuid.equals(key.method_10558("ownerUuid"))
				&& issuedAt == key.method_10537("issuedAt")
				&& signature.equals(key.method_10558("signature"));
		}
	}
}
