/*
 * Keeps a JSON list of inn rooms rented from NPC innkeepers and drives their doors, keys, payments
 * and expiry. Each public operation calls load, changes the matching Room objects and calls save.
 * rent and renew take payment, fill in the occupant and countdown, and deliver a key through
 * GuildKeyManager and RoomKeyItem. tick runs the countdown only while the occupant is online,
 * warns near the end, then opens the door for a 20 second release, reports players who stay inside
 * to staff and guild managers, and clears the room. handleDoorUse, handleDoorAttack and
 * enforceDoors keep door blocks shut and push back players who lack access. The static cooldown
 * maps and checkpoint time live in memory only; forget, clearRuntime and pruneRuntime trim them.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.items.RoomKeyItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.LoadedChunkAccess;
import fr.renrenix.rp.utils.OpenableBlockSupport;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class InnRoomManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Minimum gap between two room offers from the same NPC to the same player, checked in
     * shouldThrottleInteraction.
     */
    private static final long INTERACTION_COOLDOWN_MS = 4_000L;
    /**
     * A change to the countdown alone causes a save at most once per this interval; any other
     * change in tick saves on the same pass.
     */
    private static final long RENTAL_CHECKPOINT_MS = 10_000L;
    /**
     * Key is the player identifier text, a colon and the NPC id; value is the time of the last
     * offer that was not throttled.
     */
    private static final Map<String, Long> INTERACTION_COOLDOWNS = new HashMap<>();
    /**
     * Last accepted key toggle per player UUID, for the 250 ms debounce in shouldIgnoreDoorToggle.
     */
    private static final Map<UUID, Long> LAST_DOOR_TOGGLE = new HashMap<>();
    /**
     * Zero makes the first countdown change after start or clearRuntime save at once, since now
     * minus 0 exceeds 10,000.
     */
    private static long lastRentalCheckpointAt = 0L;

    private InnRoomManager() {
    }

    /**
     * A null player is ignored; otherwise delegates with the player's UUID.
     */
    public static void forget(net.minecraft.class_3222 player) {
        if (player != null) forget(player.method_5667());
    }

    public static void forget(UUID playerUuid) {
        if (playerUuid == null) return;
        LAST_DOOR_TOGGLE.remove(playerUuid);
        String prefix = playerUuid + ":";
        // Drops every cooldown entry whose key begins with the UUID text and a colon; cooldowns
        // for other players stay.
        INTERACTION_COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Touches only in-memory state; the room file and its occupants are left as they are.
     */
    public static void clearRuntime() {
        INTERACTION_COOLDOWNS.clear();
        LAST_DOOR_TOGGLE.clear();
        lastRentalCheckpointAt = 0L;
    }

    /**
     * Both maps hold times that matter for at most 4 seconds, so entries older than five minutes
     * can go without changing any throttle. Example: now = 1,000,000 gives cutoff 700,000, so an
     * entry stamped 650,000 is removed.
     */
    public static void pruneRuntime(long now) {
        long cutoff = now - 5 * 60_000L;
        INTERACTION_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        LAST_DOOR_TOGGLE.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    /**
     * Returns false when the player or its server is null; passing the online player lets the
     * reset also strip key items from its inventory.
     */
    public static boolean resetPlayer(net.minecraft.class_3222 player, int playerCode) {
        if (player == null || player.method_5682() == null) return false;
        return resetPlayer(player.method_5682(), player.method_5667(), playerCode, player);
    }

    /**
     * Offline variant: no player object, so room key items in an inventory are not removed.
     */
    public static boolean resetPlayer(MinecraftServer server, UUID playerUuid, int playerCode) {
        return resetPlayer(server, playerUuid, playerCode, null);
    }

    /**
     * Returns true when nothing matched as well as after a saved reset; false only for null
     * arguments or a failed save. A failed save leaves the rooms as they were before the call.
     */
    private static boolean resetPlayer(MinecraftServer server, UUID playerUuid, int playerCode, net.minecraft.class_3222 onlinePlayer) {
        if (server == null || playerUuid == null) return false;
        String uuid = playerUuid.toString();
        RoomData data = load(server);
        java.util.List<RoomResetSnapshot> snapshots = new java.util.ArrayList<>();
        for (Room room : data.rooms) {
            // A room matches on the occupant UUID, or on the player code when playerCode is
            // positive. Example: playerCode 0 matches only by UUID, so a room whose occupantCode
            // is also 0 is not cleared by the code.
            if (!uuid.equals(room.occupantUuid) && (playerCode <= 0 || room.occupantCode != playerCode)) continue;
            snapshots.add(RoomResetSnapshot.capture(room));
            room.clearOccupant();
            room.locked = true;
        }
        // Roll the in-memory rooms back if the reset could not be persisted.
        if (!snapshots.isEmpty() && !save(server, data)) {
            snapshots.forEach(RoomResetSnapshot::restore);
            // Together with the restore this puts the room objects and SafeJsonStorage's entry for
            // the file back in step with the last saved state.
            SafeJsonStorage.invalidate(getFile(server));
            return false;
        }
        // Keys and doors are touched only after the save succeeded, so a failed save never takes
        // keys away for a rental that is still stored.
        for (RoomResetSnapshot snapshot : snapshots) {
            if (onlinePlayer != null) RoomKeyItem.removeKeys(onlinePlayer, snapshot.room());
            closeDoor(server, snapshot.room());
        }
        // Runtime cooldowns are cleared only on success, after every matched room has been
        // handled.
        forget(playerUuid);
        return true;
    }

    /**
     * Holds the twelve fields that clearOccupant resets plus locked, which resetPlayer also sets;
     * openable and the door fields are not captured because resetPlayer leaves them unchanged.
     */
    private record RoomResetSnapshot(
            Room room, String occupantUuid, String occupantName, int occupantCode,
            long remainingRentalMillis, long rentedUntil, long runtimeRentalUpdatedAt,
            boolean warned10Seconds, boolean warned5Seconds, long expirationGraceUntil,
            boolean expirationWarningSent, boolean infractionReported,
            long nextInfractionReminderAt, boolean locked) {
        /**
         * Copies the current values; the Room reference itself is shared, so restore writes into
         * the same object that sits in the loaded list.
         */
        private static RoomResetSnapshot capture(Room room) {
            return new RoomResetSnapshot(room, room.occupantUuid, room.occupantName, room.occupantCode,
                    room.remainingRentalMillis, room.rentedUntil, room.runtimeRentalUpdatedAt,
                    room.warned10Seconds, room.warned5Seconds, room.expirationGraceUntil,
                    room.expirationWarningSent, room.infractionReported,
                    room.nextInfractionReminderAt, room.locked);
        }

        /**
         * Writes each captured value back, undoing clearOccupant and the forced lock.
         */
        private void restore() {
            room.occupantUuid = this.occupantUuid;
            room.occupantName = this.occupantName;
            room.occupantCode = this.occupantCode;
            room.remainingRentalMillis = this.remainingRentalMillis;
            room.rentedUntil = this.rentedUntil;
            room.runtimeRentalUpdatedAt = this.runtimeRentalUpdatedAt;
            room.warned10Seconds = this.warned10Seconds;
            room.warned5Seconds = this.warned5Seconds;
            room.expirationGraceUntil = this.expirationGraceUntil;
            room.expirationWarningSent = this.expirationWarningSent;
            room.infractionReported = this.infractionReported;
            room.nextInfractionReminderAt = this.nextInfractionReminderAt;
            room.locked = this.locked;
        }
    }

    /**
     * New ids come from nextId, so they are one above the highest id in the file. The room starts
     * locked, not openable and at 60 minutes; price and coin type come from the NPC when
     * NpcManager finds it, otherwise from the Room defaults. The boolean result of save is not
     * checked.
     */
    public static Room create(net.minecraft.class_3218 world, int npcId, String name, class_2338 doorPos) {
        RoomData data = load(world.method_8503());
        Room room = new Room();
        room.id = data.nextId();
        room.npcId = npcId;
        room.name = clean(name, 48, "Chambre");
        // Uses the nearest door-like block within the search box, so clicking next to a door still
        // binds the room to the door.
        class_2338 resolvedDoor = resolveDoorPosition(world, doorPos);
        room.world = world.method_27983().method_29177().toString();
        room.doorX = resolvedDoor.method_10263();
        room.doorY = resolvedDoor.method_10264();
        room.doorZ = resolvedDoor.method_10260();
        // With openable false the room is not open for everyone, so enforceDoors keeps its door
        // closed until staff change it.
        room.openable = false;
        room.locked = true;
        room.durationMinutes = 60;
        NpcManager.Npc npc = NpcManager.get(world.method_8503(), npcId);
        if (npc != null) {
            room.coinType = npc.innCoinType;
            room.price = npc.innPrice;
        }
        room.createdAt = Instant.now().toString();
        data.rooms.add(room);
        save(world.method_8503(), data);
        // Closing after save makes the world match the stored locked state straight away.
        closeDoor(world.method_8503(), room);
        return room;
    }

    public static java.util.List<Room> list(MinecraftServer server) {
        // Sorted by id, so firstAvailable offers the lowest free id first; toList gives a list
        // that cannot be changed, but the Room objects are the loaded ones.
        return load(server).rooms.stream().sorted(Comparator.comparingInt(room -> room.id)).toList();
    }

    public static Room get(MinecraftServer server, int id) {
        // Returns null when no room has that id.
        return find(load(server), id);
    }

    public static boolean hasRoomsForNpc(MinecraftServer server, int npcId) {
        return list(server).stream().anyMatch(room -> room.npcId == npcId);
    }

    /**
     * The name is cleaned to at most 48 characters with "Chambre" for blank input. An unchanged
     * name returns without saving, key updates or a message; otherwise the online occupant's guild
     * key is reissued under the new name and its key items are renamed.
     */
    public static Room setName(MinecraftServer server, int id, String name) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return null;
        String cleanName = clean(name, 48, "Chambre");
        if (cleanName.equals(room.name)) return room;
        room.name = cleanName;
        save(server, data);
        synchronizeOccupantKeyName(server, room);
        notifyOccupant(server, room, "Votre chambre porte désormais le nom « " + cleanName + " ».");
        return room;
    }

    /**
     * Turning openable off cancels any rental. The occupant is told and their key is removed
     * before clearOccupant, because both steps read occupantUuid and would do nothing once it is
     * blank.
     */
    public static Room setOpenable(MinecraftServer server, int id, boolean openable) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return null;
        room.openable = openable;
        if (!openable) {
            notifyOccupant(server, room, "Votre location de chambre a été annulée par l'auberge.");
            removeOccupantKey(server, room);
            room.locked = true;
            room.clearOccupant();
            closeDoor(server, room);
        }
        // Saved after the door work in both branches; turning openable on changes only the flag.
        save(server, data);
        return room;
    }

    /**
     * The old door is closed first, while the door fields still point at it; after the fields
     * change, closeDoor acts on the new position.
     */
    public static Room setDoor(net.minecraft.class_3218 world, int id, class_2338 doorPos) {
        RoomData data = load(world.method_8503());
        Room room = find(data, id);
        if (room == null) return null;
        closeDoor(world.method_8503(), room);
        room.world = world.method_27983().method_29177().toString();
        class_2338 resolvedDoor = resolveDoorPosition(world, doorPos);
        room.doorX = resolvedDoor.method_10263();
        room.doorY = resolvedDoor.method_10264();
        room.doorZ = resolvedDoor.method_10260();
        // The new door is closed for a room that is not openable or is rented; for a free openable
        // room it is left as found.
        if (!room.openable || room.isOccupied(System.currentTimeMillis())) {
            closeDoor(world.method_8503(), room);
        }
        save(world.method_8503(), data);
        return room;
    }

    /**
     * Stores a block-aligned box: the lower corner takes the smaller coordinate on each axis and
     * the upper corner the larger plus one. Example: corners (10,64,5) and (12,66,3) give x 10 to
     * 13, y 64 to 67, z 3 to 6, covering three whole blocks per axis. The zone world is the world
     * passed in, not the door world.
     */
    public static Room setZone(net.minecraft.class_3218 world, int id, class_243 first, class_243 second) {
        RoomData data = load(world.method_8503());
        Room room = find(data, id);
        if (room == null) return null;
        room.zoneDefined = true;
        room.zoneWorld = world.method_27983().method_29177().toString();
        room.zoneX1 = Math.min(first.field_1352, second.field_1352);
        room.zoneY1 = Math.min(first.field_1351, second.field_1351);
        room.zoneZ1 = Math.min(first.field_1350, second.field_1350);
        room.zoneX2 = Math.max(first.field_1352, second.field_1352) + 1.0;
        room.zoneY2 = Math.max(first.field_1351, second.field_1351) + 1.0;
        room.zoneZ2 = Math.max(first.field_1350, second.field_1350) + 1.0;
        save(world.method_8503(), data);
        return room;
    }

    /**
     * Price is clamped to 0..999,999 and the coin type normalized. A room that is not rented also
     * loses open access and is locked and closed; a running rental is untouched.
     */
    public static Room setPrice(MinecraftServer server, int id, String coinType, int price) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return null;
        room.coinType = MoneyManager.normalizeCoinType(coinType);
        room.price = Math.max(0, Math.min(999_999, price));
        if (!room.isOccupied(System.currentTimeMillis())) {
            room.openable = false;
            room.locked = true;
            closeDoor(server, room);
        }
        save(server, data);
        return room;
    }

    /**
     * Duration is clamped to 1..10,080 minutes and only applies to later rentals and renewals; the
     * remaining time of a current rental is not changed. A free room is made non-openable, locked
     * and closed, as in setPrice.
     */
    public static Room setDuration(MinecraftServer server, int id, int minutes) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return null;
        room.durationMinutes = Math.max(1, Math.min(10_080, minutes));
        if (!room.isOccupied(System.currentTimeMillis())) {
            room.openable = false;
            room.locked = true;
            closeDoor(server, room);
        }
        save(server, data);
        return room;
    }

    /**
     * Works on free rooms too: notifyOccupant and removeOccupantKey do nothing when occupantUuid
     * is blank. Both run before clearOccupant so they still see the occupant.
     */
    public static Room release(MinecraftServer server, int id) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return null;
        room.openable = false;
        notifyOccupant(server, room, "Votre chambre a été libérée par l'auberge.");
        removeOccupantKey(server, room);
        room.locked = true;
        room.clearOccupant();
        closeDoor(server, room);
        save(server, data);
        return room;
    }

    /**
     * The door is closed before the room leaves the list, since after removal no other code in
     * this class touches that door.
     */
    public static boolean delete(MinecraftServer server, int id) {
        RoomData data = load(server);
        Room room = find(data, id);
        if (room == null) return false;
        closeDoor(server, room);
        data.rooms.remove(room);
        save(server, data);
        return true;
    }

    /**
     * Returns true on every path. A throttled call shows nothing; otherwise the player sees either
     * a message that all rooms are taken or the lowest-id free room with its price, duration and
     * two clickable parts.
     */
    public static boolean offerRoom(net.minecraft.class_3222 player, NpcManager.Npc npc) {
        if (shouldThrottleInteraction(player, npc.id)) return true;
        Room room = firstAvailable(player.method_5682(), npc.id);
        if (room == null) {
            player.method_7353(RpText.error("Toutes les chambres de cette auberge sont occupées."), false);
            return true;
        }

        player.method_7353(RpText.header(npc.name), false);
        // The [Louer] part carries the command text "/auberge accepter <id>" and a hover text;
        // [Refuser] carries "/auberge refuser".
        class_5250 line = RpText.readable("* Chambre disponible : ", class_124.field_1065)
                .method_10852(RpText.readable(room.name, class_124.field_1068))
                .method_10852(RpText.readable(" - " + room.priceText() + " - " + InnDuration.minutes(room.durationMinutes) + ". ", class_124.field_1054))
                .method_10852(RpText.readable("[Louer]").method_27694(style -> style
                        .method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, "/auberge accepter " + room.id))
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, RpText.readable("Louer " + room.name)))))
                .method_10852(RpText.readable(" "))
                .method_10852(RpText.readable("[Refuser]").method_27694(style -> style
                        .method_10977(class_124.field_1061)
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, "/auberge refuser"))
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, RpText.readable("Refuser la chambre")))));
        player.method_7353(line, false);
        return true;
    }

    /**
     * Checks run in this order: room exists, player has no other active rental, room is neither
     * rented nor in release. Then payment is taken and the occupant and countdown are written.
     */
    public static boolean rent(net.minecraft.class_3222 player, int roomId) {
        RoomData data = load(player.method_5682());
        Room room = find(data, roomId);
        if (room == null) {
            player.method_7353(RpText.error("Chambre introuvable."), false);
            return false;
        }

        long now = System.currentTimeMillis();
        Room activeRoom = activeRoomFor(player, data, now);
        if (activeRoom != null) {
            player.method_7353(RpText.error("Vous louez déjà une chambre : " + activeRoom.name + "."), false);
            return false;
        }

        // isOccupied needs time left, so a room in release is caught by the second test.
        if (room.isOccupied(now) || room.isInExpirationRelease(now)) {
            player.method_7353(RpText.error("Cette chambre est déjà occupée."), false);
            return false;
        }

        // An occupant left with no time and no release phase is stale; clearing it here lets the
        // room be rented again.
        if (room.hasOccupant() && !room.isOccupied(now) && !room.isInExpirationRelease(now)) {
            room.clearOccupant();
        }

        if (room.price > 0 && !MoneyManager.takeCoinsOrValue(player, room.coinType, room.price)) {
            player.method_7353(RpText.error("Location impossible : il faut " + room.priceText() + ", ou l'équivalent en monnaie Astrakanienne."), false);
            // The save on the failure path keeps the stale-occupant clear from the step above even
            // though the rental fails.
            save(player.method_5682(), data);
            return false;
        }

        RpProfile profile = RpDataManager.get(player);
        room.openable = true;
        room.locked = false;
        room.occupantUuid = player.method_5845();
        // The display name from the profile is used only after first join is completed; otherwise
        // the plain player name.
        room.occupantName = profile.isFirstJoinCompleted() ? profile.getDisplayName(player.method_5477().getString()) : player.method_5477().getString();
        room.occupantCode = profile.getPlayerCode();
        // int minutes times the long 60_000L gives a long. Example: 60 minutes becomes 3,600,000
        // ms; the largest, 10,080 minutes, is 604,800,000 ms.
        room.remainingRentalMillis = room.durationMinutes * 60_000L;
        room.rentedUntil = now + room.remainingRentalMillis;
        // Starting the timestamp at now stops tickOnlineRental from treating this as a first-seen
        // rental and skipping the first decrement interval.
        room.runtimeRentalUpdatedAt = now;
        room.warned10Seconds = false;
        room.warned5Seconds = false;
        room.expirationGraceUntil = 0L;
        room.expirationWarningSent = false;
        room.infractionReported = false;
        // The rental is saved before the key is delivered.
        save(player.method_5682(), data);
        giveRoomKey(player, room);

        player.method_7353(RpText.success("Chambre louée : " + room.name + " pour " + InnDuration.minutes(room.durationMinutes) + "."), false);
        if (room.price > 0) player.method_7353(RpText.coin("Paiement : " + room.priceText() + "."), false);
        return true;
    }

    /**
     * Only the current occupant of a rented room can renew; a room in release has no time left, so
     * isOccupied fails and renewal is refused.
     */
    public static boolean renew(net.minecraft.class_3222 player, int roomId) {
        RoomData data = load(player.method_5682());
        Room room = find(data, roomId);
        if (room == null) {
            player.method_7353(RpText.error("Chambre introuvable."), false);
            return false;
        }

        long now = System.currentTimeMillis();
        if (!room.isOccupied(now) || !room.isOccupant(player)) {
            player.method_7353(RpText.error("Vous ne louez pas cette chambre."), false);
            return false;
        }

        int renewalPrice = room.renewalValue();
        // Payment is the value from renewalValue taken through MoneyManager.take, not a number of
        // coins of the room's own type.
        if (renewalPrice > 0 && !MoneyManager.take(player, renewalPrice)) {
            player.method_7353(RpText.error("Renouvellement impossible : il faut " + room.renewalPriceText() + ", ou l'équivalent en monnaie Astrakanienne."), false);
            return false;
        }

        // The full duration is added to what is left. Example: 5 minutes left plus a 60 minute
        // duration gives 65 minutes, 3,900,000 ms.
        room.remainingRentalMillis += room.durationMinutes * 60_000L;
        room.rentedUntil = now + room.remainingRentalMillis;
        room.runtimeRentalUpdatedAt = now;
        room.warned10Seconds = false;
        room.warned5Seconds = false;
        room.expirationGraceUntil = 0L;
        room.expirationWarningSent = false;
        room.infractionReported = false;
        save(player.method_5682(), data);
        // Reissues the key so the guild access record and key item are renewed for this player.
        updateRoomKey(player, room);

        player.method_7353(RpText.success("Location renouvelée : " + room.name + " prolongée de " + InnDuration.minutes(room.durationMinutes) + "."), false);
        if (renewalPrice > 0) player.method_7353(RpText.coin("Paiement : " + room.renewalPriceText() + "."), false);
        return true;
    }

    public static java.util.List<Room> roomsForNpc(MinecraftServer server, int npcId) {
        // Same as list filtered to one NPC; the order is by id.
        return list(server).stream().filter(room -> room.npcId == npcId).sorted(Comparator.comparingInt(room -> room.id)).toList();
    }

    /**
     * Returns true while less than 4 seconds have passed since the last unthrottled call for this
     * player and NPC. A throttled call does not update the stored time. Example: last 10,000, now
     * 12,500: 2,500 is under 4,000, so throttled; at 14,000 it passes and stores 14,000.
     */
    public static boolean shouldThrottleInteraction(net.minecraft.class_3222 player, int npcId) {
        String key = player.method_5845() + ":" + npcId;
        long now = System.currentTimeMillis();
        long last = INTERACTION_COOLDOWNS.getOrDefault(key, 0L);
        if (now - last < INTERACTION_COOLDOWN_MS) return true;
        INTERACTION_COOLDOWNS.put(key, now);
        return false;
    }

    /**
     * Loads the rooms and checks at the current time.
     */
    public static Room activeRoomFor(net.minecraft.class_3222 player) {
        return activeRoomFor(player, load(player.method_5682()), System.currentTimeMillis());
    }

    /**
     * Summary for display; "Aucun logement actif" when the player rents nothing.
     */
    public static String housingText(net.minecraft.class_3222 player) {
        Room room = activeRoomFor(player);
        if (room == null) return "Aucun logement actif";
        return "Auberge - #" + room.id + " " + room.name + " - Porte : " + room.doorCoordinatesText() + " - Temps restant : " + room.remainingText(System.currentTimeMillis());
    }

    /**
     * Returns the first rented room in file order whose occupant is this player; rent refuses a
     * second rental through this check.
     */
    private static Room activeRoomFor(net.minecraft.class_3222 player, RoomData data, long now) {
        for (Room room : data.rooms) {
            if (room.isOccupied(now) && room.isOccupant(player)) return room;
        }
        return null;
    }

    /**
     * One pass over every room: run the countdown, handle the release phase, start release when
     * time is up, send the 10 and 5 second warnings, and close free doors. Changes are saved once
     * at the end.
     */
    public static void tick(MinecraftServer server) {
        RoomData data = load(server);
        long now = System.currentTimeMillis();
        // With nobody online, door closing and enforceDoors are skipped; the countdown and release
        // logic still run.
        boolean hasPlayers = !server.method_3760().method_14571().isEmpty();
        boolean changed = false;
        boolean rentalCountdownChanged = false;

        for (Room room : data.rooms) {
            // The |= runs tickOnlineRental for every room even after one has already reported a
            // change.
            rentalCountdownChanged |= room.tickOnlineRental(server, now);
            // Release phase: the door is reopened and unlocked on every pass so the occupant can
            // leave.
            if (room.isInExpirationRelease(now)) {
                if (!room.expirationWarningSent) {
                    notifyOccupantWithDing(server, room, "Votre location est terminée. Veuillez sortir de la chambre sous 20 secondes.");
                    room.expirationWarningSent = true;
                    changed = true;
                }
                room.openable = true;
                room.locked = false;
                openDoor(server, room);
                // An offline occupant counts as outside, so the room is finished on this pass.
                if (!isOccupantInsideRoom(server, room)) {
                    // An earlier infraction report is followed by a cleared notice once the
                    // occupant is gone.
                    if (room.infractionReported) reportInnInfractionCleared(server, room);
                    finishExpiredRoom(server, room);
                    changed = true;
                } else if (room.expirationGraceUntil <= now && !room.infractionReported) {
                    reportInnInfraction(server, room);
                    room.infractionReported = true;
                    room.nextInfractionReminderAt = now + 60_000L;
                    changed = true;
                } else if (room.expirationGraceUntil <= now && now >= room.nextInfractionReminderAt) {
                    reportInnInfractionStillInside(server, room);
                    room.nextInfractionReminderAt = now + 60_000L;
                    changed = true;
                }
                continue;
            }
            // Time ran out but expirationGraceUntil is still 0, otherwise the release branch above
            // would have run. Setting it starts the release phase, which the next pass handles.
            if (room.hasOccupant() && room.remainingRentalMillis <= 0L) {
                room.expirationGraceUntil = now + 20_000L;
                room.expirationWarningSent = false;
                room.infractionReported = false;
                room.nextInfractionReminderAt = 0L;
                room.openable = true;
                room.locked = false;
                openDoor(server, room);
                changed = true;
                continue;
            }
            // Each warning is sent once per rental or renewal. If the remaining time is already
            // under 5 seconds both are sent on the same pass.
            if (room.isOccupied(now)) {
                long remaining = room.remainingRentalMillis;
                if (remaining <= 10_000L && !room.warned10Seconds) {
                    notifyOccupantWithDing(server, room, "Votre location de chambre se finit dans 10 secondes.");
                    room.warned10Seconds = true;
                    changed = true;
                }
                if (remaining <= 5_000L && !room.warned5Seconds) {
                    notifyOccupantWithDing(server, room, "Votre location de chambre se finit dans 5 secondes.");
                    room.warned5Seconds = true;
                    changed = true;
                }
            } else if (hasPlayers && !room.isOpenForEveryone() && !room.isOccupied(now) && !room.isInExpirationRelease(now)) {
                closeDoor(server, room);
            }
        }

        // The countdown itself is only persisted periodically.
        if (rentalCountdownChanged && now - lastRentalCheckpointAt >= RENTAL_CHECKPOINT_MS) {
            lastRentalCheckpointAt = now;
            changed = true;
        }
        if (changed) save(server, data);
        // Runs after the save and rereads the rooms through list.
        if (hasPlayers) enforceDoors(server);
    }

    /**
     * Returns field_5811 for a world that fails the server-world check, a block that is not
     * door-like or a door no room uses; field_5814 when the handler has acted or refused. Only the
     * first room whose door matches is handled.
     */
    public static class_1269 handleDoorUse(net.minecraft.class_3222 player, net.minecraft.class_1937 world, class_2338 pos) {
        if (!(world instanceof net.minecraft.class_3218 serverWorld)) {
            return class_1269.field_5811;
        }
        if (!isDoorLike(world.method_8320(pos))) return class_1269.field_5811;

        String worldId = serverWorld.method_27983().method_29177().toString();
        long now = System.currentTimeMillis();
        RoomData data = load(serverWorld.method_8503());
        for (Room room : data.rooms) {
            if (!room.matches(worldId, pos)) continue;
            // During release the door is forced open; the occupant and staff get field_5811,
            // others are refused with field_5814.
            if (room.isInExpirationRelease(now)) {
                openDoor(serverWorld.method_8503(), room);
                if (!room.isOccupant(player) && !RenrenixPermissions.isStaff(player)) {
                    player.method_7353(RpText.error("Cette chambre est en libération."), true);
                    return class_1269.field_5814;
                }
                player.method_7353(RpText.info("Votre location est terminée. Sortez de la chambre."), true);
                return class_1269.field_5811;
            }
            // On a rented room only the occupant with the matching key in hand toggles the door.
            // Staff are exempt only in the release branch above.
            if (room.isOccupied(now)) {
                boolean occupant = room.isOccupant(player);
                // Short-circuit: RoomKeyItem.matches runs only for the occupant.
                boolean holdingKey = occupant && RoomKeyItem.matches(player.method_6047(), room, player);
                if (holdingKey) {
                    toggleRoomDoor(serverWorld, data, room, player, pos);
                    return class_1269.field_5814;
                }
                // Key present but not in hand: the door is left as it is and the player is told to
                // hold the key.
                if (occupant && RoomKeyItem.hasKey(player, room)) {
                    player.method_7353(RpText.error("Tenez la clé de cette chambre en main pour ouvrir ou verrouiller la porte."), true);
                    return class_1269.field_5814;
                }
                closeDoor(serverWorld.method_8503(), room);
                player.method_7353(RpText.error("Cette chambre est fermée."), true);
                return class_1269.field_5814;
            }
            // A free room that is not open for everyone is closed and refused; an open free room
            // returns field_5811.
            if (!room.isOpenForEveryone()) {
                closeDoor(serverWorld.method_8503(), room);
                player.method_7353(RpText.error("Cette chambre est fermée."), true);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        }
        return class_1269.field_5811;
    }

    /**
     * Same gates as handleDoorUse, but this handler never toggles the door. The occupant holding
     * the key is told to right-click instead.
     */
    public static class_1269 handleDoorAttack(net.minecraft.class_3222 player, net.minecraft.class_1937 world, class_2338 pos) {
        if (!(world instanceof net.minecraft.class_3218 serverWorld)) {
            return class_1269.field_5811;
        }
        if (!isDoorLike(world.method_8320(pos))) return class_1269.field_5811;

        String worldId = serverWorld.method_27983().method_29177().toString();
        long now = System.currentTimeMillis();
        RoomData data = load(serverWorld.method_8503());
        for (Room room : data.rooms) {
            if (!room.matches(worldId, pos)) continue;
            boolean holdingKey = RoomKeyItem.matches(player.method_6047(), room, player);
            if (room.isInExpirationRelease(now)) {
                openDoor(serverWorld.method_8503(), room);
                if (!room.isOccupant(player) && !RenrenixPermissions.isStaff(player)) {
                    player.method_7353(RpText.error("Cette chambre est en libération."), true);
                    return class_1269.field_5814;
                }
                player.method_7353(RpText.info("Votre location est terminée. Sortez de la chambre."), true);
                return class_1269.field_5811;
            }
            if (room.isOccupied(now)) {
                if (room.isOccupant(player) && holdingKey) {
                    player.method_7353(RpText.info("Faites clic droit avec la clé en main pour ouvrir ou verrouiller la porte."), true);
                    return class_1269.field_5814;
                }
                if (room.isOccupant(player) && RoomKeyItem.hasKey(player, room)) {
                    player.method_7353(RpText.error("Tenez la clé de cette chambre en main pour ouvrir ou verrouiller la porte."), true);
                    return class_1269.field_5814;
                }
                closeDoor(serverWorld.method_8503(), room);
                player.method_7353(RpText.error("Cette chambre est fermée."), true);
                return class_1269.field_5814;
            }
            if (!room.isOpenForEveryone()) {
                closeDoor(serverWorld.method_8503(), room);
                player.method_7353(RpText.error("Cette chambre est fermée."), true);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        }
        return class_1269.field_5811;
    }

    /**
     * Calls within 250 ms of the player's last accepted toggle are ignored. The new state is saved
     * before the blocks change.
     */
    private static void toggleRoomDoor(net.minecraft.class_3218 world, RoomData data, Room room, net.minecraft.class_3222 player, class_2338 clickedPos) {
        if (shouldIgnoreDoorToggle(player)) return;

        // A locked room always opens; an unlocked room opens only when no block of the door is
        // open. Example: locked false with an open door gives shouldOpen false, so the room is
        // locked and the door closed.
        boolean shouldOpen = room.locked || !isDoorOpen(world, room, clickedPos);
        room.locked = !shouldOpen;
        save(world.method_8503(), data);
        if (shouldOpen) openDoor(world.method_8503(), room);
        else closeDoor(world.method_8503(), room);
        // The sound plays at the stored door position, not at the clicked block.
        playDoorToggleSounds(player, world, new class_2338(room.doorX, room.doorY, room.doorZ), shouldOpen);

        if (shouldOpen) {
            player.method_7353(RpText.success("Porte déverrouillée. Location restante : " + room.remainingText(System.currentTimeMillis()) + "."), true);
        } else {
            player.method_7353(RpText.error("Porte verrouillée. Location restante : " + room.remainingText(System.currentTimeMillis()) + "."), true);
        }
    }

    /**
     * A room with any occupant, including one in release, is skipped. openable is not checked
     * here.
     */
    private static Room firstAvailable(MinecraftServer server, int npcId) {
        long now = System.currentTimeMillis();
        for (Room room : list(server)) {
            if (room.npcId == npcId && !room.isOccupied(now) && !room.hasOccupant()) return room;
        }
        return null;
    }

    /**
     * Rooms whose world is not found or whose door chunk is not loaded are skipped, so no chunk is
     * loaded by this pass.
     */
    private static void enforceDoors(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (Room room : list(server)) {
            net.minecraft.class_3218 world = getWorld(server, room.world);
            if (world == null) continue;
            class_2338 doorPos = new class_2338(room.doorX, room.doorY, room.doorZ);
            if (!LoadedChunkAccess.isLoaded(world, doorPos)) continue;

            if (!room.isOpenForEveryone() && !room.isOccupied(now) && !room.isInExpirationRelease(now)) closeDoor(server, room);

            // Players standing in the doorway without access are pushed back to their previous position.
            net.minecraft.class_238 doorBox = new net.minecraft.class_238(room.doorX - 0.35, room.doorY - 0.2, room.doorZ - 0.35, room.doorX + 1.35, room.doorY + 2.4, room.doorZ + 1.35);
            // The filter keeps only players for whom canPassRoomDoor is false, so staff and
            // rightful occupants are never moved.
            for (net.minecraft.class_3222 player : world.method_8390(net.minecraft.class_3222.class, doorBox, candidate -> !canPassRoomDoor(candidate, room, now))) {
                closeDoor(server, room);
                class_243 correction = new class_243(player.field_6014, player.field_6036, player.field_5969);
                // The correction position is registered with RenrenixSecurity before the player is
                // moved to it.
                fr.renrenix.rp.api.security.RenrenixSecurity.grantPosition(player,
                        fr.renrenix.rp.api.security.SecurityCapability.POSITION_CORRECTION,
                        "renrenix_rp:inn_room_door", world, correction, 0.75, 750L);
                player.method_5859(correction.field_1352, correction.field_1351, correction.field_1350);
                player.method_7353(RpText.error("Cette chambre est fermée."), true);
            }
        }
    }

    /**
     * Staff always pass. During release only the occupant, without needing a key; while rented,
     * the occupant for whom RoomKeyItem.hasKey is true; a free room only when open for everyone.
     */
    private static boolean canPassRoomDoor(net.minecraft.class_3222 player, Room room, long now) {
        if (RenrenixPermissions.isStaff(player)) return true;
        if (room.isInExpirationRelease(now)) return room.isOccupant(player);
        if (room.isOccupied(now)) return room.isOccupant(player) && RoomKeyItem.hasKey(player, room);
        return room.isOpenForEveryone();
    }

    /**
     * Keys are removed before clearOccupant for the same reason as in release. Nothing is saved
     * here; tick saves through its changed flag.
     */
    private static void finishExpiredRoom(MinecraftServer server, Room room) {
        notifyOccupant(server, room, "Votre chambre a été libérée par l'auberge.");
        removeOccupantKey(server, room);
        room.openable = false;
        room.locked = true;
        room.clearOccupant();
        closeDoor(server, room);
    }

    /**
     * Uses the zone world when a zone is set, otherwise the door world. Returns false when the
     * occupant is offline, in another world or the stored UUID text does not parse.
     */
    private static boolean isOccupantInsideRoom(MinecraftServer server, Room room) {
        if (room.occupantUuid == null || room.occupantUuid.isBlank()) return false;
        net.minecraft.class_3218 world = getWorld(server, room.zoneDefined ? room.zoneWorld : room.world);
        if (world == null) return false;
        try {
            net.minecraft.class_3222 player = server.method_3760().method_14602(UUID.fromString(room.occupantUuid));
            return player != null && player.method_37908() == world && room.contains(player);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static void reportInnInfraction(MinecraftServer server, Room room) {
        // Codes are zero-padded to four digits with Locale.ROOT, e.g. 42 becomes "0042".
        String code = String.format(Locale.ROOT, "%04d", room.occupantCode);
        String coords = room.doorCoordinatesText();
        broadcastInnAlert(server, "Auberge >> Code " + code + " en infraction : location non renouvelée et chambre non libérée. Position de la porte : " + coords + ".");
    }

    private static void reportInnInfractionStillInside(MinecraftServer server, Room room) {
        String code = String.format(Locale.ROOT, "%04d", room.occupantCode);
        broadcastInnAlert(server, "Auberge >> Code " + code + " est toujours en infraction après 1 minute. Position de la porte : " + room.doorCoordinatesText() + ".");
    }

    private static void reportInnInfractionCleared(MinecraftServer server, Room room) {
        String code = String.format(Locale.ROOT, "%04d", room.occupantCode);
        broadcastInnAlert(server, "Auberge >> Code " + code + " n'est plus en infraction.");
    }

    /**
     * Sent on the RP chat channel to online staff and guild managers, each with a sound.
     */
    private static void broadcastInnAlert(MinecraftServer server, String text) {
        net.minecraft.class_2561 message = RpText.staff(text);
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
            if (!RenrenixPermissions.isStaff(player) && !isGuildManager(player)) continue;
            ChatChannelServerNetworking.send(player, ChatChannel.RP, message);
            player.method_17356(net.minecraft.class_3417.field_14793.comp_349(), net.minecraft.class_3419.field_15248, 0.8F, 0.8F);
        }
    }

    /**
     * Needs first join completed, a guild card and a job that JobType counts as guild manager.
     */
    private static boolean isGuildManager(net.minecraft.class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted() && profile.hasGuildCard() && JobType.isGuildManager(profile.getJob());
    }

    /**
     * Existing key items for this room id are removed first, so the player does not end up with
     * two keys.
     */
    private static void giveRoomKey(net.minecraft.class_3222 player, Room room) {
        RoomKeyItem.removeKeysForRoom(player, room.id);
        GuildKeyManager.issueAndDeliver(player, GuildKeyManager.AccessType.ROOM, Integer.toString(room.id), room.name);
    }

    /**
     * Revokes this player's old guild access for the room, then reissues it along with a fresh key
     * item.
     */
    private static void updateRoomKey(net.minecraft.class_3222 player, Room room) {
        GuildKeyManager.revokeAccessForUuid(player.method_5682(), GuildKeyManager.AccessType.ROOM, Integer.toString(room.id), player.method_5845());
        RoomKeyItem.removeKeysForRoom(player, room.id);
        giveRoomKey(player, room);
    }

    /**
     * Does nothing when the occupant is offline or the stored UUID text does not parse.
     */
    private static void notifyOccupant(MinecraftServer server, Room room, String message) {
        if (room.occupantUuid == null || room.occupantUuid.isBlank()) return;
        try {
            net.minecraft.class_3222 player = server.method_3760().method_14602(UUID.fromString(room.occupantUuid));
            if (player != null) player.method_7353(RpText.info(message), false);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Reissues the guild key under the new name and renames existing key items, only for an online
     * occupant.
     */
    private static void synchronizeOccupantKeyName(MinecraftServer server, Room room) {
        if (room.occupantUuid == null || room.occupantUuid.isBlank()) return;
        try {
            net.minecraft.class_3222 player = server.method_3760().method_14602(UUID.fromString(room.occupantUuid));
            if (player != null) {
                GuildKeyManager.issueAndDeliver(player, GuildKeyManager.AccessType.ROOM, Integer.toString(room.id), room.name);
                RoomKeyItem.updateRoomName(player, room);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Same as notifyOccupant, plus a sound at pitch 1.25.
     */
    private static void notifyOccupantWithDing(MinecraftServer server, Room room, String message) {
        if (room.occupantUuid == null || room.occupantUuid.isBlank()) return;
        try {
            net.minecraft.class_3222 player = server.method_3760().method_14602(UUID.fromString(room.occupantUuid));
            if (player != null) {
                player.method_7353(RpText.info(message), false);
                player.method_17356(net.minecraft.class_3417.field_14793.comp_349(), net.minecraft.class_3419.field_15248, 0.8F, 1.25F);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Revocation in GuildKeyManager works from the stored UUID, so it runs offline too; key items
     * leave the inventory only when the occupant is online.
     */
    private static void removeOccupantKey(MinecraftServer server, Room room) {
        if (room.occupantUuid == null || room.occupantUuid.isBlank()) return;
        GuildKeyManager.revokeAccessForUuid(server, GuildKeyManager.AccessType.ROOM, Integer.toString(room.id), room.occupantUuid);
        try {
            net.minecraft.class_3222 occupant = server.method_3760().method_14602(UUID.fromString(room.occupantUuid));
            if (occupant != null) RoomKeyItem.removeKeys(occupant, room);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The stored block and the blocks above and below are all set, so a two-block door is covered
     * whichever half was stored. Does nothing in an unloaded chunk.
     */
    private static void closeDoor(MinecraftServer server, Room room) {
        net.minecraft.class_3218 world = getWorld(server, room.world);
        if (world == null) return;
        class_2338 base = new class_2338(room.doorX, room.doorY, room.doorZ);
        if (!LoadedChunkAccess.isLoaded(world, base)) return;
        setDoorOpenAt(world, base, false);
        setDoorOpenAt(world, base.method_10084(), false);
        setDoorOpenAt(world, base.method_10074(), false);
    }

    /**
     * Mirror of closeDoor with the open flag true.
     */
    private static void openDoor(MinecraftServer server, Room room) {
        net.minecraft.class_3218 world = getWorld(server, room.world);
        if (world == null) return;
        class_2338 base = new class_2338(room.doorX, room.doorY, room.doorZ);
        if (!LoadedChunkAccess.isLoaded(world, base)) return;
        setDoorOpenAt(world, base, true);
        setDoorOpenAt(world, base.method_10084(), true);
        setDoorOpenAt(world, base.method_10074(), true);
    }

    /**
     * The player hears a sound at pitch 1.25 when opening and 0.8 when locking; the world sound at
     * the door differs between open and close.
     */
    private static void playDoorToggleSounds(net.minecraft.class_3222 player, net.minecraft.class_3218 world, class_2338 pos, boolean open) {
        player.method_17356(net.minecraft.class_3417.field_15015.comp_349(), net.minecraft.class_3419.field_15248, 0.7F, open ? 1.25F : 0.8F);
        world.method_8396(null, pos, open ? net.minecraft.class_3417.field_14664 : net.minecraft.class_3417.field_14541, net.minecraft.class_3419.field_15245, 1.0F, open ? 1.0F : 0.9F);
    }

    /**
     * The extra loaded check matters for the blocks above and below, which may sit in a chunk
     * other than the base.
     */
    private static void setDoorOpenAt(net.minecraft.class_3218 world, class_2338 pos, boolean open) {
        if (!LoadedChunkAccess.isLoaded(world, pos)) return;
        OpenableBlockSupport.setOpen(world, pos, open);
    }

    /**
     * Example: last toggle 1,000 and now 1,200 gives 200, under 250, so ignored and the stored
     * time stays 1,000.
     */
    private static boolean shouldIgnoreDoorToggle(net.minecraft.class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = LAST_DOOR_TOGGLE.get(player.method_5667());
        if (last != null && now - last < 250L) return true;
        LAST_DOOR_TOGGLE.put(player.method_5667(), now);
        return false;
    }

    /**
     * True if the clicked block or any block of the stored door column reports open.
     */
    private static boolean isDoorOpen(net.minecraft.class_3218 world, Room room, class_2338 clickedPos) {
        class_2338 base = new class_2338(room.doorX, room.doorY, room.doorZ);
        return isDoorOpenAt(world, clickedPos)
                || isDoorOpenAt(world, base)
                || isDoorOpenAt(world, base.method_10084())
                || isDoorOpenAt(world, base.method_10074());
    }

    /**
     * Unloaded chunks count as closed; the state must be door-like and have the property
     * field_12537 before it is read.
     */
    private static boolean isDoorOpenAt(net.minecraft.class_3218 world, class_2338 pos) {
        if (!LoadedChunkAccess.isLoaded(world, pos)) return false;
        class_2680 state = world.method_8320(pos);
        return isDoorLike(state)
                && state.method_28498(class_2741.field_12537)
                && state.method_11654(class_2741.field_12537);
    }

    private static boolean isDoorLike(class_2680 state) {
        return OpenableBlockSupport.isDoorLike(state);
    }

    // Snaps to the nearest door-like block around the requested position, if the position itself is not one.
    private static class_2338 resolveDoorPosition(net.minecraft.class_3218 world, class_2338 requested) {
        if (isDoorLike(world.method_8320(requested))) return requested;

        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    class_2338 candidate = requested.method_10069(dx, dy, dz);
                    if (!isDoorLike(world.method_8320(candidate))) continue;
                    double distance = candidate.method_10262(requested);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best == null ? requested : best;
    }

    /**
     * Returns null when the id text does not parse (method_12829 gives null) or the server has no
     * world under that key.
     */
    private static net.minecraft.class_3218 getWorld(MinecraftServer server, String worldId) {
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(worldId);
        if (id == null) return null;
        net.minecraft.class_5321<net.minecraft.class_1937> key = net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41223, id);
        return server.method_3847(key);
    }

    /**
     * Returns the first room with this id, or null.
     */
    private static Room find(RoomData data, int id) {
        for (Room room : data.rooms) {
            if (room.id == id) return room;
        }
        return null;
    }

    /**
     * A fresh RoomData is the fallback, and RoomData.normalize runs on what is loaded.
     */
    private static RoomData load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, RoomData.class, RoomData::new, RoomData::normalize, "inn-rooms.json");
    }

    /**
     * Returns false when the write fails; resetPlayer relies on this to roll back, other callers
     * ignore it.
     */
    private static boolean save(MinecraftServer server, RoomData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "inn-rooms.json");
    }

    /**
     * The file is renrenix-rp/inn-rooms.json under the server directory from method_27050.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("inn-rooms.json");
    }

    /**
     * null becomes empty, text is trimmed, blank falls back, then anything longer is cut. Example:
     * "   " gives "Chambre"; a 60 character name keeps its first 48.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Root object of the JSON file; Gson fills rooms from the stored array.
     */
    private static class RoomData {
        private List<Room> rooms = new java.util.ArrayList<>();

        /**
         * Example: ids 1, 2 and 5 give 6; an empty list gives 1. Deleting the highest id lets that
         * id be reused.
         */
        private int nextId() {
            return rooms.stream().mapToInt(room -> room.id).max().orElse(0) + 1;
        }

        private void normalize() {
            // A JSON file with a null or missing rooms value gets an empty list, so callers never
            // see null.
            if (rooms == null) rooms = new java.util.ArrayList<>();
            for (Room room : rooms) room.normalize();
        }
    }

    /**
     * Public fields are written to and read from JSON by Gson; the transient field is left out.
     */
    public static class Room {
        public int id;
        public int npcId;
        public String name = "Chambre";
        public boolean openable = false;
        public boolean locked = true;
        public String coinType = "argent";
        public int price = 2;
        public int durationMinutes = 60;
        public String occupantUuid = "";
        public String occupantName = "";
        public int occupantCode = 0;
        /**
         * -1 marks a value never stored, so normalize derives it from rentedUntil instead.
         */
        public long remainingRentalMillis = -1L;
        /**
         * Recomputed as now plus the remaining time on each countdown update;
         * remainingRentalMillis drives every decision.
         */
        public long rentedUntil = 0L;
        public boolean warned10Seconds = false;
        public boolean warned5Seconds = false;
        /**
         * Non-zero together with an occupant and no time left marks the release phase.
         */
        public long expirationGraceUntil = 0L;
        public boolean expirationWarningSent = false;
        public boolean infractionReported = false;
        public long nextInfractionReminderAt = 0L;
        public String world = "minecraft:overworld";
        public int doorX = 0;
        public int doorY = 64;
        public int doorZ = 0;
        public boolean zoneDefined = false;
        public String zoneWorld = "minecraft:overworld";
        public double zoneX1 = 0;
        public double zoneY1 = 64;
        public double zoneZ1 = 0;
        public double zoneX2 = 0;
        public double zoneY2 = 64;
        public double zoneZ2 = 0;
        public String createdAt = "";
        /**
         * Not saved; after a load normalize resets it to the load time.
         */
        private transient long runtimeRentalUpdatedAt = 0L;

        /**
         * Clamps values, fixes nulls and resets the countdown clock. For an occupant with
         * remainingRentalMillis -1 the time comes from rentedUntil. Example: rentedUntil 30,000 ms
         * after now gives 30,000 left. Any time the server was down is not charged because
         * rentedUntil is moved relative to now.
         */
        private void normalize() {
            npcId = Math.max(0, npcId);
            name = InnRoomManager.clean(name, 48, "Chambre");
            coinType = MoneyManager.normalizeCoinType(coinType);
            price = Math.max(0, Math.min(999_999, price));
            durationMinutes = Math.max(1, Math.min(10_080, durationMinutes));
            if (occupantUuid == null) occupantUuid = "";
            if (occupantName == null) occupantName = "";
            long now = System.currentTimeMillis();
            rentedUntil = Math.max(0L, rentedUntil);
            if (hasOccupant()) {
                if (remainingRentalMillis < 0L) {
                    remainingRentalMillis = Math.max(0L, rentedUntil - now);
                }
                remainingRentalMillis = Math.max(0L, remainingRentalMillis);
                rentedUntil = remainingRentalMillis > 0L ? now + remainingRentalMillis : now;
            } else {
                remainingRentalMillis = 0L;
                rentedUntil = 0L;
            }
            runtimeRentalUpdatedAt = now;
            // Every room without time left is stored as locked after a load.
            if (!isOccupied(now)) locked = true;
            // An invalid world id falls back to the overworld, and an invalid zone world to the
            // door world.
            if (world == null || net.minecraft.class_2960.method_12829(world) == null) world = "minecraft:overworld";
            if (zoneWorld == null || net.minecraft.class_2960.method_12829(zoneWorld) == null) zoneWorld = world;
            if (createdAt == null) createdAt = "";
        }

        /**
         * Matches the door block or the block below or above the given position, so a click on
         * either half of a two-block door finds the room.
         */
        public boolean matches(String worldId, class_2338 pos) {
            if (!world.equals(worldId)) return false;
            return matchesExact(pos) || matchesExact(pos.method_10084()) || matchesExact(pos.method_10074());
        }

        /**
         * Depends only on the occupant and the remaining time; now is not used.
         */
        public boolean isOccupied(long now) {
            return remainingRentalMillis > 0L && hasOccupant();
        }

        /**
         * Open access needs openable, no occupant and no time left.
         */
        public boolean isOpenForEveryone() {
            return openable && !hasOccupant() && remainingRentalMillis <= 0L;
        }

        /**
         * True only in the release phase while the 20 second grace has not yet run out.
         */
        public boolean isInExpirationGrace(long now) {
            return isInExpirationRelease(now) && expirationGraceUntil > now;
        }

        public boolean isInExpirationRelease(long now) {
            return hasOccupant() && remainingRentalMillis <= 0L && expirationGraceUntil > 0L;
        }

        public boolean hasOccupant() {
            return occupantUuid != null && !occupantUuid.isBlank();
        }

        // The rental time only runs down while the occupant is online.
        private boolean tickOnlineRental(MinecraftServer server, long now) {
            if (!hasOccupant() || remainingRentalMillis <= 0L) {
                runtimeRentalUpdatedAt = now;
                return false;
            }
            // A zero timestamp or a clock that went backwards resynchronizes without taking time
            // off.
            if (runtimeRentalUpdatedAt <= 0L || runtimeRentalUpdatedAt > now) {
                runtimeRentalUpdatedAt = now;
                rentedUntil = now + remainingRentalMillis;
                return false;
            }
            long elapsed = now - runtimeRentalUpdatedAt;
            runtimeRentalUpdatedAt = now;
            boolean online = false;
            try {
                online = server.method_3760().method_14602(UUID.fromString(occupantUuid)) != null;
            } catch (IllegalArgumentException ignored) {
            }
            // The timestamp moves forward even when the occupant is offline, so offline time is
            // never charged later.
            if (online && elapsed > 0L) remainingRentalMillis = Math.max(0L, remainingRentalMillis - elapsed);
            rentedUntil = now + remainingRentalMillis;
            return online && elapsed > 0L;
        }

        public boolean isOccupant(net.minecraft.class_3222 player) {
            return player.method_5845().equals(occupantUuid);
        }

        /**
         * openable, locked and the door and zone fields are left for the caller to set.
         */
        public void clearOccupant() {
            occupantUuid = "";
            occupantName = "";
            occupantCode = 0;
            remainingRentalMillis = 0L;
            rentedUntil = 0L;
            runtimeRentalUpdatedAt = 0L;
            warned10Seconds = false;
            warned5Seconds = false;
            expirationGraceUntil = 0L;
            expirationWarningSent = false;
            infractionReported = false;
            nextInfractionReminderAt = 0L;
        }

        private boolean matchesExact(class_2338 pos) {
            return pos.method_10263() == doorX && pos.method_10264() == doorY && pos.method_10260() == doorZ;
        }

        public String doorText() {
            return world + " " + doorX + " " + doorY + " " + doorZ;
        }

        public String doorCoordinatesText() {
            return doorX + " " + doorY + " " + doorZ;
        }

        /**
         * Numbers are rounded to whole values, e.g. 13.7 shows as "14".
         */
        public String zoneText() {
            if (!zoneDefined) return "Non définie";
            return zoneWorld + " "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneX1) + " "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneY1) + " "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneZ1) + " -> "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneX2) + " "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneY2) + " "
                    + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneZ2);
        }

        /**
         * The zone text when a zone is set, otherwise the world and door coordinates.
         */
        public String locationText() {
            return zoneDefined ? zoneText() : doorText();
        }

        /**
         * Like zoneText without the world, falling back to bare door coordinates.
         */
        public String coordinatesText() {
            if (zoneDefined) {
                return fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneX1) + " "
                        + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneY1) + " "
                        + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneZ1) + " -> "
                        + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneX2) + " "
                        + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneY2) + " "
                        + fr.renrenix.rp.data.InnRoomManager.formatZoneNumber(zoneZ2);
            }
            return doorX + " " + doorY + " " + doorZ;
        }

        /**
         * The zone test is inclusive at both corners and also needs the player's world to equal
         * zoneWorld.
         */
        public boolean contains(net.minecraft.class_3222 player) {
            if (zoneDefined) {
                String playerWorld = player.method_37908().method_27983().method_29177().toString();
                return zoneWorld.equals(playerWorld)
                        && player.method_23317() >= zoneX1
                        && player.method_23317() <= zoneX2
                        && player.method_23318() >= zoneY1
                        && player.method_23318() <= zoneY2
                        && player.method_23321() >= zoneZ1
                        && player.method_23321() <= zoneZ2;
            }

            // Without a zone, anything within 6 blocks of the door counts as inside.
            double dx = player.method_23317() - (doorX + 0.5);
            // The height difference is measured from the door base block, the horizontal ones from
            // the block centre.
            double dy = player.method_23318() - doorY;
            double dz = player.method_23321() - (doorZ + 0.5);
            // 36 is 6 squared. Example: a player 3 blocks off on x and 4 on z at door height gives
            // 9 + 16 = 25, which counts as inside.
            return dx * dx + dy * dy + dz * dz <= 36.0;
        }

        public String priceText() {
            return MoneyManager.describeCoins(price, coinType);
        }

        // Half the rental value, rounded up to a multiple of 5, at least 5.
        public int renewalValue() {
            // The rental value is price times MoneyManager.valueFor(coinType). Example: price 3
            // with a value of 10 gives 30, half 15, already a multiple of 5, so 15; price 1 with a
            // value of 7 gives 7, half 4, raised to 5.
            if (price <= 0) return 0;
            int baseValue = price * MoneyManager.valueFor(coinType);
            int halfValue = (int) Math.ceil(baseValue / 2.0);
            return Math.max(5, (int) Math.ceil(halfValue / 5.0) * 5);
        }

        /**
         * Describes the renewal value as coins through MoneyManager.
         */
        public String renewalPriceText() {
            return MoneyManager.describeValueAsCoins(renewalValue());
        }

        public String remainingText(long now) {
            // A free room or one in release shows "terminée".
            if (!isOccupied(now)) return "terminée";
            return fr.renrenix.rp.data.InnDuration.remainingMillis(remainingRentalMillis);
        }

        public String format() {
            return format(null);
        }

        /**
         * A null server or unknown NPC shows "Auberge"; a blank room name shows "Chambre". The
         * occupant part appears only while rented.
         */
        public String format(MinecraftServer server) {
            String occupant = isOccupied(System.currentTimeMillis())
                    ? "Occupée par " + occupantName + " (" + String.format("%04d", occupantCode) + ")"
                    : "Libre";
            NpcManager.Npc innkeeper = server == null ? null : NpcManager.get(server, npcId);
            String innName = innkeeper == null || innkeeper.name == null || innkeeper.name.isBlank()
                    ? "Auberge"
                    : innkeeper.name.trim();
            String cleanName = name == null || name.isBlank() ? "Chambre" : name.trim();
            return cleanName
                    + " | Auberge : " + innName
                    + " | Statut : " + occupant
                    + " | Prix : " + priceText()
                    + " | Durée : " + fr.renrenix.rp.data.InnDuration.minutes(durationMinutes)
                    + " | Porte : " + (locked ? "Verrouillée" : "Déverrouillée")
                    + " | Zone : " + zoneText()
                    + " | " + doorText()
                    + " | Référence technique : chambre #" + id + ", PNJ #" + npcId;
        }
    }

    /**
     * Locale.ROOT keeps the digits the same whatever the server locale; "%.0f" rounds half up, so
     * 2.5 becomes "3".
     */
    private static String formatZoneNumber(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
