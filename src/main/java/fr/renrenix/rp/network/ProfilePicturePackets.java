/*
 * Keeps each client's table of online players' profile picture ids in step with the server, and
 * lets a player pick a picture. A SELECT request is decoded on the network thread and handled on
 * the server thread. A saved choice is broadcast to every online player, and the picker is
 * reopened with a result code. STATE packets carry a replace flag, a count and UUID/id pairs: true
 * marks a full snapshot sent on join or on request, false a delta where an empty id means the
 * player left.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.ProfilePictureManager;
import fr.renrenix.rp.profile.ProfilePictureCatalog;
import fr.renrenix.rp.profile.ProfilePictureResultCode;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Synchronizes the selected profile picture identifiers between the server and its clients.
 */
public final class ProfilePicturePackets {
    public static final class_2960 OPEN = new class_2960("renrenix_rp", "open_profile_picture");
    public static final class_2960 SELECT = new class_2960("renrenix_rp", "select_profile_picture");
    public static final class_2960 STATE = new class_2960("renrenix_rp", "profile_picture_state");
    public static final class_2960 REQUEST_STATE = new class_2960("renrenix_rp", "request_profile_picture_state");
    /**
     * Cap on entries in one STATE packet; from a larger map, only the first 150 eligible entries
     * are written.
     */
    public static final int MAX_SYNC_PLAYERS = 150;

    private ProfilePicturePackets() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(SELECT, (server, player, handler, buf, responseSender) -> {
            // Null marks a malformed request.
            String requestedId = readSelectionId(buf);
            // Both branches run on the server thread because they send chat messages and may save
            // the selection.
            server.execute(() -> {
                if (requestedId == null) {
                    rejectSelection(player);
                } else {
                    handleSelection(player, requestedId);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_STATE, (server, player, handler, buf, responseSender) -> {
            // A state request must carry no payload; any extra bytes make the server ignore it.
            if (buf.isReadable()) {
                return;
            }
            server.execute(() -> sendFullState(player));
        });
        // On join, the new player first receives everyone's pictures, then their own picture is
        // announced to every online player, themselves included.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            sendFullState(handler.field_14140);
            broadcastOne(server, handler.field_14140.method_5667());
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                server.execute(() -> broadcastRemoval(server, handler.field_14140.method_5667())));
    }

    public static void open(class_3222 player, String notice) {
        if (player == null || !ServerPlayNetworking.canSend(player, OPEN)) {
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        // Opens the picker with the player's current id (up to 32 characters) and a notice, which
        // is a result code's wire value after a selection or empty when null.
        buf.method_10788(ProfilePictureManager.get(player.method_5682(), player.method_5667()), 32);
        buf.method_10788(notice == null ? "" : notice, 160);
        ServerPlayNetworking.send(player, OPEN, buf);
    }

    public static void sendFullState(class_3222 viewer) {
        if (viewer == null || !ServerPlayNetworking.canSend(viewer, STATE)) {
            return;
        }
        // Insertion order follows the online player list, so when more than MAX_SYNC_PLAYERS are
        // online, sendState keeps the first 150 in that order.
        Map<UUID, String> selected = new LinkedHashMap<>();
        for (class_3222 online : viewer.method_5682().method_3760().method_14571()) {
            String id = ProfilePictureManager.get(viewer.method_5682(), online.method_5667());
            // Players without an allowed id are left out of the snapshot rather than sent with an
            // empty id.
            if (ProfilePictureCatalog.isAllowed(id)) {
                selected.put(online.method_5667(), id);
            }
        }
        sendState(viewer, true, selected);
    }

    private static void handleSelection(class_3222 player, String requestedId) {
        // Checked again here because the network thread only validated the encoding, not the
        // catalog.
        if (!ProfilePictureCatalog.isAllowed(requestedId)) {
            rejectSelection(player);
            return;
        }
        ProfilePictureManager.UpdateResult result =
                ProfilePictureManager.select(player.method_5682(), player.method_5667(), requestedId);
        switch (result) {
            case SAVED -> {
                // The new id goes to every online player, the selector included, before the
                // success message and the reopened picker.
                broadcastOne(player.method_5682(), player.method_5667());
                player.method_7353(class_2561.method_43471(
                        "message.renrenix_rp.profile_picture.success")
                        .method_27692(class_124.field_1060), false);
                open(player, ProfilePictureResultCode.SUCCESS.wireValue());
            }
            case UNCHANGED -> open(player, ProfilePictureResultCode.UNCHANGED.wireValue());
            case FAILED -> {
                player.method_7353(class_2561.method_43471(
                        "message.renrenix_rp.profile_picture.failed")
                        .method_27692(class_124.field_1061), false);
                open(player, ProfilePictureResultCode.FAILED.wireValue());
            }
            case INVALID -> rejectSelection(player);
        }
    }

    // Returns null for a malformed, oversized or trailing-data selection.
    static String readSelectionId(class_2540 buf) {
        if (buf == null) {
            return null;
        }
        try {
            // Any RuntimeException while decoding becomes null through the catch below, and
            // leftover bytes after the id also yield null.
            String requestedId = buf.method_10800(32);
            return buf.isReadable() ? null : requestedId;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static void rejectSelection(class_3222 player) {
        player.method_7353(class_2561.method_43471(
                "message.renrenix_rp.profile_picture.invalid")
                .method_27692(class_124.field_1061), false);
        open(player, ProfilePictureResultCode.INVALID.wireValue());
    }

    private static void broadcastOne(MinecraftServer server, UUID uuid) {
        String id = ProfilePictureManager.get(server, uuid);
        // No delta is sent for a player whose stored id is not allowed.
        if (!ProfilePictureCatalog.isAllowed(id)) {
            return;
        }
        Map<UUID, String> update = Map.of(uuid, id);
        for (class_3222 viewer : server.method_3760().method_14571()) {
            sendState(viewer, false, update);
        }
    }

    private static void broadcastRemoval(MinecraftServer server, UUID uuid) {
        Map<UUID, String> removal = Map.of(uuid, "");
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (!viewer.method_5667().equals(uuid)) {
                sendState(viewer, false, removal);
            }
        }
    }

    private static void sendState(class_3222 viewer, boolean replace, Map<UUID, String> entries) {
        if (!ServerPlayNetworking.canSend(viewer, STATE)) {
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(replace);
        // The count is written before the entries, so it must equal the number of pairs that
        // follow.
        int count = Math.min(MAX_SYNC_PLAYERS, entries.size());
        buf.method_10804(count);
        int written = 0;
        for (Map.Entry<UUID, String> entry : entries.entrySet()) {
            String id = entry.getValue();
            // An empty id counts as a removal only in a delta; in a snapshot it must pass
            // isAllowed like any other id.
            boolean removal = !replace && id != null && id.isEmpty();
            // Skips disallowed ids and anything past the count. For example, 3 entries with one
            // disallowed give count 3 but written 2, so the packet is dropped. With 200 valid
            // entries, count is 150, the last 50 are skipped, and the packet is sent.
            if (written >= count || !(removal || ProfilePictureCatalog.isAllowed(id))) {
                continue;
            }
            buf.method_10797(entry.getKey());
            buf.method_10788(id, 32);
            written++;
        }
        if (written != count) {
            return; // Never send a count inconsistent with its UUID/string payload.
        }
        ServerPlayNetworking.send(viewer, STATE, buf);
    }
}
