/*
 * Keeps a saved list of links between pairs of attachment blocks, lets players create and remove
 * them by clicking with one item, and sends the list to clients on the BUNTING_SYNC channel. Every
 * change goes through load, edit, save. A failed save rolls the in-memory data back and the
 * players get a fresh snapshot. Link creation takes two clicks, and the first click is held per
 * player in SELECTIONS until the second click, a cancel or a timeout. Cleanup passes sort each
 * link as READY, DEFERRED or INVALID and drop only the INVALID ones. They also detach mobs whose
 * leash no longer passes LeashRules and remove leash knots that no loaded mob uses.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.LoadedChunkAccess;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class BuntingManager {
    /**
     * Pretty printing keeps buntings.json readable by hand; the same instance both reads and
     * writes the file through SafeJsonStorage.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * First click of each player who is part way through making a link. Nothing saves it, and
     * clearRuntime, reloadDetailed and cleanupAll empty it.
     */
    private static final Map<UUID, PendingSelection> SELECTIONS = new HashMap<>();
    /**
     * 2 × 60 000 ms = 120 000 ms, so a first click older than two minutes is dropped on the next
     * click.
     */
    private static final long SELECTION_TIMEOUT_MILLIS = 2 * 60_000L;

    /**
     * Counts from the latest cleanup or tick, read through the getters below. tick only overwrites
     * the ghost-leash and knot counts when they are non-zero.
     */
    private static int lastGhostLeashesCleared;
    private static int lastUnusedDecorativeKnotsCleared;
    private static int lastInvalidLinksRemoved;
    /**
     * Starts true, so before any cleanup runs the getter reports success.
     */
    private static boolean lastCleanupPersisted = true;

    private BuntingManager() {
    }

    /**
     * Every early exit returns field_5811 and changes nothing. Any handled click returns
     * field_5812. With method_5715 set, the click removes links at the block; otherwise it steps
     * the two-click selection. Each reply is a chat message, and some also play a sound.
     */
    public static class_1269 handleFenceUse(class_3222 player, class_1937 world, class_1268 hand, class_2338 pos) {
        if (!(world instanceof class_3218 serverWorld)) return class_1269.field_5811;
        if (player.method_5998(hand).method_7909() != class_1802.field_8719) return class_1269.field_5811;
        if (!isAttachmentPoint(world, pos)) return class_1269.field_5811;
        MinecraftServer server = player.method_5682();
        if (server == null) return class_1269.field_5811;
        // Removing also drops any half-finished selection, so the next normal click starts over as
        // a first point.
        if (player.method_5715()) {
            if (removeAt(server, serverWorld, pos)) {
                world.method_8396(null, pos, class_3417.field_15184, class_3419.field_15245, 0.75f, 0.95f);
                player.method_7353(RpText.success("Laisse retirée."), false);
                broadcast(server);
            } else {
                player.method_7353(RpText.error("Aucune laisse Renrenix n'est attachée à ce support."), false);
            }
            SELECTIONS.remove(player.method_5667());
            return class_1269.field_5812;
        }

        // Worlds are compared by registry id string, which is also the form stored in
        // BuntingLink.world.
        String worldId = worldKey(serverWorld);
        PendingSelection pending = SELECTIONS.get(player.method_5667());
        // An expired selection counts as absent, so this click becomes a new first point.
        if (pending != null && pending.isExpired()) {
            SELECTIONS.remove(player.method_5667());
            pending = null;
        }
        if (pending == null) {
            SELECTIONS.put(player.method_5667(), new PendingSelection(worldId, pos.method_10062()));
            world.method_8396(null, pos, class_3417.field_15062, class_3419.field_15245, 0.55f, 1.15f);
            player.method_7353(RpText.info("Premier point d'attache choisi. Cliquez un deuxième support avec la laisse."), false);
            return class_1269.field_5812;
        }

        // A first point in another world cannot be linked, so the current block replaces it rather
        // than cancelling.
        if (!pending.world.equals(worldId)) {
            SELECTIONS.put(player.method_5667(), new PendingSelection(worldId, pos.method_10062()));
            player.method_7353(RpText.info("Nouvelle zone détectée : ce support devient le premier point d'attache."), false);
            return class_1269.field_5812;
        }
        // Clicking the same block twice cancels outright instead of keeping the point.
        if (pending.pos.equals(pos)) {
            SELECTIONS.remove(player.method_5667());
            player.method_7353(RpText.error("Corde annulée : choisissez deux supports différents."), false);
            return class_1269.field_5812;
        }
        // When LeashRules rejects the pair, the current block becomes the new first point, so the
        // player can carry on from here.
        if (!LeashRules.isValidLink(pending.pos, pos)) {
            SELECTIONS.put(player.method_5667(), new PendingSelection(worldId, pos.method_10062()));
            player.method_7353(RpText.info("L'ancien point est trop éloigné : ce support devient le premier point de la nouvelle laisse."), false);
            return class_1269.field_5812;
        }
        // The check ignores direction: A→B and B→A both count as the same existing link.
        if (existsBetween(server, worldId, pending.pos, pos)) {
            SELECTIONS.remove(player.method_5667());
            player.method_7353(RpText.error("Ces deux supports sont déjà reliés."), false);
            return class_1269.field_5812;
        }
        // The first point may have been broken or unloaded since it was chosen; isAttachmentPoint
        // never loads chunks, so an unloaded first point also lands here.
        if (!isAttachmentPoint(serverWorld, pending.pos) || !isAttachmentPoint(serverWorld, pos)) {
            SELECTIONS.put(player.method_5667(), new PendingSelection(worldId, pos.method_10062()));
            player.method_7353(RpText.info("L'ancien support n'existe plus : ce support devient le nouveau premier point."), false);
            broadcast(server);
            return class_1269.field_5812;
        }

        // nextId is taken and incremented before saving and put back if the save fails, so a
        // failed attempt uses up no id.
        Data data = load(server);
        int previousNextId = data.nextId;
        BuntingLink candidate = new BuntingLink(data.nextId++, worldId, pending.pos.method_10062(), pos.method_10062());
        data.links.add(candidate);
        // The rollback save's result is ignored. The in-memory data is already restored, and the
        // broadcast resyncs clients either way.
        if (!save(server, data)) {
            data.links.remove(candidate);
            data.nextId = previousNextId;
            save(server, data);
            SELECTIONS.remove(player.method_5667());
            player.method_7353(RpText.error("La laisse n'a pas pu être sauvegardée. Aucun lien n'a été créé."), false);
            broadcast(server);
            return class_1269.field_5812;
        }
        SELECTIONS.remove(player.method_5667());
        // The item is only used up after a successful save, and not at all when field_7477 of
        // method_31549 is set.
        if (!player.method_31549().field_7477) player.method_5998(hand).method_7934(1);
        world.method_8396(null, pos, class_3417.field_15062, class_3419.field_15245, 0.85f, 1.0f);
        player.method_7353(RpText.success("Laisse attachée entre les deux supports."), false);
        broadcast(server);
        return class_1269.field_5812;
    }

    /**
     * Drops the player's pending first click, if there is one; no file or client change.
     */
    public static void clearSelection(class_3222 player) {
        SELECTIONS.remove(player.method_5667());
    }

    public static void clearRuntime() {
        SELECTIONS.clear();
    }

    /**
     * Sends this player alone the filtered list, and only if their client can receive
     * BUNTING_SYNC.
     */
    public static void sync(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, RenrenixPackets.BUNTING_SYNC)) return;
        Data data = load(player.method_5682());
        class_2540 buf = writeLinks(player.method_5682(), data.links);
        ServerPlayNetworking.send(player, RenrenixPackets.BUNTING_SYNC, buf);
    }

    /**
     * Builds the packet once, then sends every able player their own copy. Each send then reads
     * from a separate buffer.
     */
    public static void broadcast(MinecraftServer server) {
        Data data = load(server);
        class_2540 buf = writeLinks(server, data.links);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, RenrenixPackets.BUNTING_SYNC)) {
                ServerPlayNetworking.send(player, RenrenixPackets.BUNTING_SYNC, new class_2540(buf.copy()));
            }
        }
    }

    /**
     * Same as reloadDetailed, but returns only the number of links left afterwards.
     */
    public static int reload(MinecraftServer server) {
        return reloadDetailed(server).remainingLinks();
    }

    /**
     * Clears all selections and invalidates the storage entry before loading. It then runs a full
     * cleanup that loads the chunks of endpoints not yet loaded. That way an endpoint in an
     * unloaded chunk is judged by its real block, not kept as DEFERRED.
     */
    public static CleanupResult reloadDetailed(MinecraftServer server) {
        SELECTIONS.clear();
        SafeJsonStorage.invalidate(file(server));
        return cleanup(server, load(server), null, null, 0, true);
    }

    /**
     * Does exactly what reloadDetailed does: it clears selections, invalidates the file, and runs
     * a full cleanup with chunk loading.
     */
    public static CleanupResult cleanupAll(MinecraftServer server) {
        SELECTIONS.clear();
        SafeJsonStorage.invalidate(file(server));
        return cleanup(server, load(server), null, null, 0, true);
    }

    /**
     * The radius is clamped to 1..128: 0 becomes 1, and 500 becomes 128. Only links in this world
     * whose segment passes within that distance of the center are inspected, and chunks are loaded
     * as needed.
     */
    public static CleanupResult cleanupArea(class_3218 world, class_2338 center, int radius) {
        int safeRadius = Math.max(1, Math.min(128, radius));
        return cleanup(world.method_8503(), load(world.method_8503()), world, center.method_10062(), safeRadius, true);
    }

    /**
     * Linear search for the first link with this id. If the save fails, the link goes back in at
     * its old index. Either way clients get a full snapshot.
     */
    public static boolean removeById(MinecraftServer server, int id) {
        Data data = load(server);
        int index = -1;
        for (int candidate = 0; candidate < data.links.size(); candidate++) {
            if (data.links.get(candidate).id == id) {
                index = candidate;
                break;
            }
        }
        if (index < 0) return false;
        BuntingLink removed = data.links.remove(index);
        if (!save(server, data)) {
            data.links.add(index, removed);
            SafeJsonStorage.invalidate(file(server));
            broadcastAuthoritativeSnapshot(server, data.links);
            return false;
        }
        broadcastAuthoritativeSnapshot(server, data.links);
        return true;
    }

    public static int lastGhostLeashesCleared() {
        return lastGhostLeashesCleared;
    }

    public static int lastInvalidLinksRemoved() {
        return lastInvalidLinksRemoved;
    }

    public static int lastUnusedDecorativeKnotsCleared() {
        return lastUnusedDecorativeKnotsCleared;
    }

    public static boolean lastCleanupPersisted() {
        return lastCleanupPersisted;
    }

    /**
     * Runs without loading any chunks, so a link with an endpoint in an unloaded chunk is DEFERRED
     * and kept. Ghost leashes and unused knots are cleared across all worlds on each call, whether
     * or not any link changed.
     */
    public static void tick(MinecraftServer server) {
        Data data = load(server);
        List<BuntingLink> before = new ArrayList<>(data.links);
        int beforeNextId = data.nextId;
        // `before` and `beforeNextId` were copied first so that a failed save can restore the
        // exact list and counter.
        boolean changed = data.links.removeIf(link -> !isStillValid(server, link));
        int repaired = clearGhostVanillaLeashes(server);
        if (repaired > 0) lastGhostLeashesCleared = repaired;
        int unusedKnots = clearUnusedLeashKnots(server);
        if (unusedKnots > 0) lastUnusedDecorativeKnotsCleared = unusedKnots;
        // The file is only written when a link was really removed, so most calls write nothing.
        if (changed) {
            int removed = before.size() - data.links.size();
            if (save(server, data)) {
                lastInvalidLinksRemoved = removed;
                lastCleanupPersisted = true;
                broadcastAuthoritativeSnapshot(server, data.links);
            } else {
                // On a failed save the removed links come back in memory, and clients are sent the
                // unchanged list. The lastInvalidLinksRemoved count stays as it was.
                data.links.clear();
                data.links.addAll(before);
                data.nextId = beforeNextId;
                SafeJsonStorage.invalidate(file(server));
                lastCleanupPersisted = false;
                broadcastAuthoritativeSnapshot(server, before);
            }
        }
    }

    /**
     * Packet layout: an int count, then for each link an int id, the world id string, and the from
     * and to positions. Links sorted as INVALID are left out, but the list given is not changed.
     */
    private static class_2540 writeLinks(MinecraftServer server, List<BuntingLink> links) {
        List<BuntingLink> visibleLinks = links.stream().filter(link -> isSafeToSync(server, link)).toList();
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(visibleLinks.size());
        for (BuntingLink link : visibleLinks) {
            buf.writeInt(link.id);
            buf.method_10814(link.world);
            buf.method_10807(link.from());
            buf.method_10807(link.to());
        }
        return buf;
    }

    /**
     * Removes every link in this world with either end at pos, so one click can drop several
     * links. It returns false when none matched or when the save failed and the removal was
     * undone.
     */
    private static boolean removeAt(MinecraftServer server, class_3218 world, class_2338 pos) {
        Data data = load(server);
        List<BuntingLink> before = new ArrayList<>(data.links);
        String worldId = worldKey(world);
        boolean removed = false;
        Iterator<BuntingLink> iterator = data.links.iterator();
        while (iterator.hasNext()) {
            BuntingLink link = iterator.next();
            if (link.world.equals(worldId) && (link.from().equals(pos) || link.to().equals(pos))) {
                iterator.remove();
                removed = true;
            }
        }
        // No save is attempted when nothing matched.
        if (removed && !save(server, data)) {
            data.links.clear();
            data.links.addAll(before);
            SafeJsonStorage.invalidate(file(server));
            return false;
        }
        return removed;
    }

    /**
     * Reads the current data with its own load call each time it is used.
     */
    private static boolean existsBetween(MinecraftServer server, String world, class_2338 a, class_2338 b) {
        for (BuntingLink link : load(server).links) {
            if (!link.world.equals(world)) continue;
            class_2338 from = link.from();
            class_2338 to = link.to();
            if ((from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a))) return true;
        }
        return false;
    }

    /**
     * Validity for tick is the same no-chunk-loading test used before sending, so any link a
     * client is sent would also survive tick.
     */
    private static boolean isStillValid(MinecraftServer server, BuntingLink link) {
        return isSafeToSync(server, link);
    }

    private static boolean isSafeToSync(MinecraftServer server, BuntingLink link) {
        return inspectLink(server, link, false) != LinkStatus.INVALID;
    }

    /**
     * Structural checks come first: a missing or blank world, a pair LeashRules rejects, or an
     * unknown world makes the link INVALID without touching any chunk. forceLoad chooses whether
     * an unloaded endpoint is loaded and judged, or left as UNLOADED.
     */
    private static LinkStatus inspectLink(MinecraftServer server, BuntingLink link, boolean forceLoad) {
        if (link == null || link.world == null || link.world.isBlank()) return LinkStatus.INVALID;
        class_2338 from = link.from();
        class_2338 to = link.to();
        if (!LeashRules.isValidLink(from, to)) return LinkStatus.INVALID;
        class_3218 world = world(server, link.world);
        if (world == null) return LinkStatus.INVALID;
        EndpointStatus fromStatus = forceLoad ? endpointStatusAfterLoad(world, from) : endpointStatus(world, from);
        EndpointStatus toStatus = forceLoad ? endpointStatusAfterLoad(world, to) : endpointStatus(world, to);
        return classifyLink(true, fromStatus, toStatus);
    }

    /**
     * A null areaWorld means the whole server. Otherwise only links in scope are inspected, and
     * the leash and knot clearing is limited to a box around the center. The save happens even if
     * nothing was removed, and a failed save undoes the removals, zeroes the last counters and
     * skips the entity clearing.
     */
    private static CleanupResult cleanup(MinecraftServer server, Data data, class_3218 areaWorld, class_2338 areaCenter, int areaRadius, boolean forceLoad) {
        List<BuntingLink> before = new ArrayList<>(data.links);
        int beforeNextId = data.nextId;
        int inspected = 0;
        int removed = 0;
        Iterator<BuntingLink> iterator = data.links.iterator();
        while (iterator.hasNext()) {
            BuntingLink link = iterator.next();
            // Out-of-scope links are neither counted in `inspected` nor removed.
            if (!isInCleanupScope(link, areaWorld, areaCenter, areaRadius)) continue;
            inspected++;
            if (inspectLink(server, link, forceLoad) == LinkStatus.INVALID) {
                iterator.remove();
                removed++;
            }
        }
        // The failure result reports the restored link count and zero for every kind of removal.
        if (!save(server, data)) {
            data.links.clear();
            data.links.addAll(before);
            data.nextId = beforeNextId;
            SafeJsonStorage.invalidate(file(server));
            broadcastAuthoritativeSnapshot(server, before);
            lastInvalidLinksRemoved = 0;
            lastGhostLeashesCleared = 0;
            lastUnusedDecorativeKnotsCleared = 0;
            lastCleanupPersisted = false;
            return new CleanupResult(before.size(), 0, 0, 0, inspected, false);
        }
        // The area box is built from the center and grown by the radius with method_1014. It is a
        // box, while link scope uses a distance from a segment.
        int ghostLeashes = areaWorld == null ? clearGhostVanillaLeashes(server) : clearGhostVanillaLeashes(areaWorld, new class_238(areaCenter).method_1014(areaRadius));
        int unusedKnots = areaWorld == null ? clearUnusedLeashKnots(server) : clearUnusedLeashKnots(areaWorld, new class_238(areaCenter).method_1014(areaRadius));
        lastInvalidLinksRemoved = removed;
        lastGhostLeashesCleared = ghostLeashes;
        lastUnusedDecorativeKnotsCleared = unusedKnots;
        lastCleanupPersisted = true;
        broadcastAuthoritativeSnapshot(server, data.links);
        return new CleanupResult(data.links.size(), removed, ghostLeashes, unusedKnots, inspected, true);
    }

    /**
     * With no area every link is in scope. Otherwise the link's world id must equal the area's,
     * and its segment must reach the area.
     */
    private static boolean isInCleanupScope(BuntingLink link, class_3218 areaWorld, class_2338 areaCenter, int areaRadius) {
        if (areaWorld == null) return true;
        return link != null && Objects.equals(link.world, worldKey(areaWorld))
                && segmentTouchesArea(areaCenter, link.from(), link.to(), areaRadius);
    }

    /**
     * Measures between block centers, which is why 0.5 is added to each coordinate. It finds the
     * point on the segment closest to the center and compares squared distances, which needs no
     * square root. Example: from (0,0,0), to (10,0,0), center (5,3,0), radius 3 gives dx=10 and
     * projection 50/100=0.5. The closest point is (5.5,0.5,0.5), the squared distance is 9 ≤ 9, so
     * the result is true.
     */
    static boolean segmentTouchesArea(class_2338 center, class_2338 from, class_2338 to, double radius) {
        if (center == null || from == null || to == null || radius < 0) return false;
        double ax = from.method_10263() + 0.5;
        double ay = from.method_10264() + 0.5;
        double az = from.method_10260() + 0.5;
        double bx = to.method_10263() + 0.5;
        double by = to.method_10264() + 0.5;
        double bz = to.method_10260() + 0.5;
        double px = center.method_10263() + 0.5;
        double py = center.method_10264() + 0.5;
        double pz = center.method_10260() + 0.5;
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double lengthSquared = dx * dx + dy * dy + dz * dz;
        // A segment of zero length has both ends on one block, which would divide by zero.
        // Projection 0 then measures to that block.
        double projection = lengthSquared == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / lengthSquared;
        double clamped = Math.max(0, Math.min(1, projection));
        double closestX = ax + clamped * dx;
        double closestY = ay + clamped * dy;
        double closestZ = az + clamped * dz;
        double distanceX = px - closestX;
        double distanceY = py - closestY;
        double distanceZ = pz - closestZ;
        // The test includes its edge: a distance exactly equal to the radius counts as touching.
        return distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ <= radius * radius;
    }


    /**
     * Each able player gets a zero-count packet and then the filtered snapshot, each from its own
     * buffer copy.
     */
    private static void broadcastAuthoritativeSnapshot(MinecraftServer server, List<BuntingLink> links) {
        class_2540 reset = new class_2540(Unpooled.buffer());
        reset.writeInt(0);
        class_2540 snapshot = writeLinks(server, links);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!ServerPlayNetworking.canSend(player, RenrenixPackets.BUNTING_SYNC)) continue;
            ServerPlayNetworking.send(player, RenrenixPackets.BUNTING_SYNC, new class_2540(reset.copy()));
            ServerPlayNetworking.send(player, RenrenixPackets.BUNTING_SYNC, new class_2540(snapshot.copy()));
        }
    }

    /**
     * Checks only the mobs LoadedEntityIndex reports as loaded in each world. A mob counts when
     * method_5934 is set and LeashRules rejects the link to its method_5933 holder, and it gets
     * method_5932(true, false).
     */
    private static int clearGhostVanillaLeashes(MinecraftServer server) {
        int cleared = 0;
        for (class_3218 world : server.method_3738()) {
            for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
                if (!mob.method_5934()) continue;
                class_1297 holder = mob.method_5933();
                if (!LeashRules.isValidVanillaConnection(mob, holder)) {
                    mob.method_5932(true, false);
                    cleared++;
                }
            }
        }
        return cleared;
    }

    private static int clearGhostVanillaLeashes(class_3218 world, class_238 area) {
        int cleared = 0;
        // The world query limits the search to mobs inside the box that pass method_5934, so the
        // caller's area bounds the cost.
        for (class_1308 mob : world.method_8390(class_1308.class, area, class_1308::method_5934)) {
            if (!LeashRules.isValidVanillaConnection(mob, mob.method_5933())) {
                mob.method_5932(true, false);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * A knot is kept when any loaded mob in the same world has it as its method_5933 holder. Every
     * other loaded knot gets method_31472 and is counted, so this must run after ghost leashes are
     * cleared.
     */
    private static int clearUnusedLeashKnots(MinecraftServer server) {
        int cleared = 0;
        for (class_3218 world : server.method_3738()) {
            Set<class_1532> usedKnots = new HashSet<>();
            for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
                if (mob.method_5934() && mob.method_5933() instanceof class_1532 knot) usedKnots.add(knot);
            }
            for (class_1532 knot : LoadedEntityIndex.loadedLeashKnots(world)) {
                if (!usedKnots.contains(knot)) {
                    knot.method_31472();
                    cleared++;
                }
            }
        }
        return cleared;
    }

    private static int clearUnusedLeashKnots(class_3218 world, class_238 area) {
        Set<class_1532> usedKnots = new HashSet<>();
        // Holders are collected from every loaded mob in the world, not just those in the box, so
        // a knot inside the area that is held from outside it is still kept.
        for (class_1308 mob : LoadedEntityIndex.loadedMobs(world)) {
            if (mob.method_5934() && mob.method_5933() instanceof class_1532 knot) usedKnots.add(knot);
        }
        int cleared = 0;
        for (class_1532 knot : LoadedEntityIndex.loadedLeashKnots(world)) {
            if (area.method_1006(knot.method_19538()) && !usedKnots.contains(knot)) {
                knot.method_31472();
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Never loads a chunk: an unloaded position is treated as not an attachment point.
     */
    private static boolean isAttachmentPoint(class_1937 world, class_2338 pos) {
        if (!(world instanceof class_3218 serverWorld) || !LoadedChunkAccess.isLoaded(serverWorld, pos)) return false;
        return LeashRules.isAttachmentPointInLoadedChunk(world, pos);
    }

    /**
     * The position must pass method_24794 and the method_8621 check, or it is INVALID wherever it
     * is. After that, an unloaded chunk gives UNLOADED, and only a loaded block that LeashRules
     * accepts gives VALID.
     */
    private static EndpointStatus endpointStatus(class_3218 world, class_2338 pos) {
        if (world == null || pos == null || !world.method_24794(pos) || !world.method_8621().method_11952(pos)) return EndpointStatus.INVALID;
        boolean chunkLoaded = LoadedChunkAccess.isLoaded(world, pos);
        if (!chunkLoaded) return EndpointStatus.UNLOADED;
        return LeashRules.isAttachmentPointInLoadedChunk(world, pos) ? EndpointStatus.VALID : EndpointStatus.INVALID;
    }

    private static EndpointStatus endpointStatusAfterLoad(class_3218 world, class_2338 pos) {
        if (world == null || pos == null || !world.method_24794(pos) || !world.method_8621().method_11952(pos)) return EndpointStatus.INVALID;
        // method_22350 is only called for chunks not yet loaded. The re-check that follows can
        // still give UNLOADED, and such a link is DEFERRED, not removed.
        if (!LoadedChunkAccess.isLoaded(world, pos)) world.method_22350(pos);
        return endpointStatus(world, pos);
    }

    /**
     * Checks one endpoint by pairing it with a VALID other end. Not loaded → true; loaded and an
     * attachment point → true; loaded but not → false.
     */
    static boolean endpointValidationResult(boolean chunkLoaded, boolean attachmentPoint) {
        return classifyLink(true, chunkLoaded ? (attachmentPoint ? EndpointStatus.VALID : EndpointStatus.INVALID) : EndpointStatus.UNLOADED, EndpointStatus.VALID) != LinkStatus.INVALID;
    }

    /**
     * Any INVALID input or a structural failure gives INVALID, two VALID ends give READY, and
     * anything else, meaning at least one end is UNLOADED, gives DEFERRED.
     */
    static LinkStatus classifyLink(boolean structurallyValid, EndpointStatus from, EndpointStatus to) {
        if (!structurallyValid || from == EndpointStatus.INVALID || to == EndpointStatus.INVALID) return LinkStatus.INVALID;
        return from == EndpointStatus.VALID && to == EndpointStatus.VALID ? LinkStatus.READY : LinkStatus.DEFERRED;
    }

    /**
     * A malformed id string makes the key constructor throw; that and any other exception give
     * null, which callers treat as INVALID.
     */
    private static class_3218 world(MinecraftServer server, String worldId) {
        try {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, new class_2960(worldId));
            return server.method_3847(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The string form of the world's registry id; world() turns it back into a world.
     */
    private static String worldKey(class_3218 world) {
        return world.method_27983().method_29177().toString();
    }

    /**
     * After reading, a missing list becomes empty and null entries are dropped. Ids are then made
     * unique and positive, and nextId is recomputed, so any nextId stored in the file is replaced.
     */
    private static Data load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, Data.class, Data::new, data -> {
            if (data.links == null) data.links = new ArrayList<>();
            data.links.removeIf(Objects::isNull);
            normalizeLinkIds(data);
        }, "buntings.json");
    }

    private static boolean save(MinecraftServer server, Data data) {
        return SafeJsonStorage.save(file(server), GSON, data, "buntings.json");
    }

    /**
     * The file sits under the folder given by method_27050(field_24188), in
     * renrenix-rp/buntings.json.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("buntings.json");
    }

    /**
     * Public fields are the JSON shape. Positions are kept as six ints and rebuilt on each from()
     * or to() call, so callers can't change the stored coordinates through a returned position.
     */
    public static final class BuntingLink {
        public int id;
        public String world;
        public int fromX;
        public int fromY;
        public int fromZ;
        public int toX;
        public int toY;
        public int toZ;

        /**
         * No-argument constructor for Gson when it reads the file.
         */
        private BuntingLink() {
        }

        public BuntingLink(int id, String world, class_2338 from, class_2338 to) {
            this.id = id;
            this.world = world;
            this.fromX = from.method_10263();
            this.fromY = from.method_10264();
            this.fromZ = from.method_10260();
            this.toX = to.method_10263();
            this.toY = to.method_10264();
            this.toZ = to.method_10260();
        }

        class_2338 from() {
            return new class_2338(fromX, fromY, fromZ);
        }

        class_2338 to() {
            return new class_2338(toX, toY, toZ);
        }
    }

    /**
     * Holds one player's first click: its world id, position and creation time.
     */
    private static final class PendingSelection {
        private final String world;
        private final class_2338 pos;
        private final long createdAtMillis;

        private PendingSelection(String world, class_2338 pos) {
            this.world = world;
            this.pos = pos;
            this.createdAtMillis = System.currentTimeMillis();
        }

        /**
         * The test is strictly greater, so a selection exactly 120 000 ms old still counts.
         */
        private boolean isExpired() {
            return System.currentTimeMillis() - createdAtMillis > SELECTION_TIMEOUT_MILLIS;
        }
    }

    /**
     * UNLOADED means the chunk is not loaded, so the endpoint could not be judged.
     */
    enum EndpointStatus {
        UNLOADED, VALID, INVALID
    }

    /**
     * DEFERRED links are kept and synced; only INVALID ones are removed or hidden.
     */
    enum LinkStatus {
        READY, DEFERRED, INVALID
    }

    /**
     * remainingLinks is the list size after cleanup, or the restored size when persisted is false.
     */
    public record CleanupResult(int remainingLinks, int invalidLinksRemoved, int ghostLeashesCleared, int unusedKnotsCleared, int inspectedLinks, boolean persisted) {
    }

    /**
     * nextId starts at 1, but load always recomputes it from the ids in the list.
     */
    private static final class Data {
        private int nextId = 1;
        private List<BuntingLink> links = new ArrayList<>();
    }

    private static void normalizeLinkIds(Data data) {
        data.nextId = normalizeLinkIds(data.links);
    }

    /**
     * Example ids [3, 3, 0, 1]. The first 3 is kept, and candidate becomes 4. The duplicate 3 gets
     * 4, and candidate becomes 5. The 0 gets 5, and candidate becomes 6. The 1 is kept. The result
     * is 6.
     */
    static int normalizeLinkIds(List<BuntingLink> links) {
        Set<Integer> used = new HashSet<>();
        int candidate = 1;
        for (BuntingLink link : links) {
            // An id of zero or below, or one already seen, gets a new id. Earlier links keep
            // theirs, so the first of two duplicates keeps the old id.
            if (link.id <= 0 || !used.add(link.id)) {
                while (used.contains(candidate)) candidate++;
                link.id = candidate;
                used.add(candidate);
            }
            // After each link, candidate is above every id seen so far, so new ids and the
            // returned nextId never reuse an existing id.
            if (link.id >= candidate) candidate = link.id + 1;
        }
        // An empty list returns 1.
        return Math.max(1, candidate);
    }
}
