/*
 * Serves an administrator-only region map over custom network channels. Incoming requests are
 * decoded on the receiver, checked for trailing bytes, and handed to the server with
 * `server.execute`. From there the code opens an overview, streams individual tiles or toggles
 * live player markers. Each path re-checks that the connection is still current and that the
 * player is still an administrator, and it also enforces per-player rate limits. Five static
 * collections keyed by player UUID hold the session state. They are emptied on disconnect, on
 * revocation or by `clearRuntime`, and a per-tick sweep drops sessions whose player left or lost
 * permission.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.adminmap.AdminMapProtocol;
import fr.renrenix.rp.adminmap.AdminMapRegionIndex;
import fr.renrenix.rp.adminmap.AdminMapService;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class AdminMapServerNetworking {
    /**
     * The limits form sliding windows: at most 36 tile requests and 4 overview requests in any
     * 10-second span per player, plus at most one full refresh every 15 seconds.
     */
    private static final int TILE_REQUESTS_PER_WINDOW = 36;
    private static final int OVERVIEW_REQUESTS_PER_WINDOW = 4;
    private static final long TILE_WINDOW_MILLIS = 10_000L;
    private static final long OVERVIEW_WINDOW_MILLIS = 10_000L;
    private static final long REFRESH_COOLDOWN_MILLIS = 15_000L;

    /**
     * Each deque holds the accepted request timestamps in ascending order, oldest first, which
     * `allowRequest` relies on when it trims from the front.
     */
    private static final Map<UUID, ArrayDeque<Long>> TILE_REQUESTS = new LinkedHashMap<>();
    private static final Map<UUID, ArrayDeque<Long>> OVERVIEW_REQUESTS = new LinkedHashMap<>();
    private static final Map<UUID, Long> LAST_REFRESH = new LinkedHashMap<>();
    /**
     * A UUID enters this set only after an overview has actually been sent, and marker
     * subscriptions require membership here.
     */
    private static final Set<UUID> ACTIVE_MAP_SESSIONS = new LinkedHashSet<>();
    private static final Set<UUID> PLAYER_MARKER_SUBSCRIPTIONS = new LinkedHashSet<>();
    /**
     * Counts server ticks so that marker broadcasts happen once every 10 ticks instead of every
     * tick.
     */
    private static int playerMarkerTicker;

    private AdminMapServerNetworking() {
    }

    /**
     * Wires the request receiver, disconnect cleanup and the end-of-tick sweep; it should be
     * called once, since each call registers the handlers again.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(AdminMapProtocol.REQUEST, (server, player, handler, buf, responseSender) -> {
            try {
                // The first byte selects the action: 0 opens, 2 opens with refresh, 1 requests a
                // tile, and 3 toggles player markers. Any other value is ignored without reading
                // the rest.
                int action = buf.readUnsignedByte();
                if (action == 1) {
                    String dimension = buf.method_10800(128);
                    int regionX = buf.readInt();
                    int regionZ = buf.readInt();
                    // Reading is finished and validated before scheduling, so a packet with extra
                    // bytes throws here and never reaches the server task.
                    requireFullyRead(buf);
                    // The handler only decodes; the game-state work runs later through
                    // `server.execute`, so the values are captured as locals first.
                    server.execute(() -> requestTile(player, dimension, regionX, regionZ));
                } else if (action == 3) {
                    boolean enabled = buf.readBoolean();
                    requireFullyRead(buf);
                    server.execute(() -> setPlayerMarkers(player, enabled));
                } else if (action == 0 || action == 2) {
                    requireFullyRead(buf);
                    boolean refresh = action == 2;
                    server.execute(() -> open(player, refresh));
                }
            } catch (RuntimeException ignored) {
                // Malformed requests are dropped silently.
            }
        });
        // Drops all per-player state when the connection ends, so rate-limit windows and sessions
        // do not outlive the connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forget(handler.field_14140.method_5667()));
        // Runs the authorization sweep and the throttled marker broadcast after every server tick.
        ServerTickEvents.END_SERVER_TICK.register(AdminMapServerNetworking::revokeUnauthorizedSessions);
    }

    /**
     * Resets every collection, the tick counter and the shared service cache together, so no
     * session or cached index survives into a fresh runtime.
     */
    public static void clearRuntime() {
        TILE_REQUESTS.clear();
        OVERVIEW_REQUESTS.clear();
        LAST_REFRESH.clear();
        ACTIVE_MAP_SESSIONS.clear();
        PLAYER_MARKER_SUBSCRIPTIONS.clear();
        playerMarkerTicker = 0;
        AdminMapService.INSTANCE.clear();
    }

    /**
     * Removing the UUID from all five collections also ends any marker subscription, since
     * subscriptions are keyed the same way.
     */
    private static void forget(UUID player) {
        TILE_REQUESTS.remove(player);
        OVERVIEW_REQUESTS.remove(player);
        LAST_REFRESH.remove(player);
        ACTIVE_MAP_SESSIONS.remove(player);
        PLAYER_MARKER_SUBSCRIPTIONS.remove(player);
    }

    /**
     * Clears the state first and then tells the client to close, if the channel is registered,
     * with an empty payload.
     */
    public static void revoke(class_3222 player) {
        if (player == null) return;
        forget(player.method_5667());
        if (ServerPlayNetworking.canSend(player, AdminMapProtocol.CLOSE)) {
            ServerPlayNetworking.send(player, AdminMapProtocol.CLOSE, new class_2540(Unpooled.buffer()));
        }
    }

    /**
     * Gates the request on connection, permission, channel and rate limit, then starts one scan
     * per world. The overview is sent back on the server task once every scan has finished.
     */
    static void open(class_3222 player, boolean refresh) {
        MinecraftServer server = player.method_5682();
        // A queued task can run after the player reconnected; in that case the stale player object
        // is no longer in the player list and the request is dropped.
        if (!sameConnection(server, player)) return;
        // An unauthorized opener is both revoked, which ends any open map, and told why.
        if (!authorized(player)) {
            revoke(player);
            deny(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, AdminMapProtocol.OPEN)) {
            player.method_7353(RpText.error("La carte administrative est indisponible sur cette connexion."), false);
            return;
        }

        // The overview limit is checked before the refresh cooldown, so a refresh refused by the
        // cooldown has still used one of the four overview slots.
        long now = System.currentTimeMillis();
        if (!allowRequest(OVERVIEW_REQUESTS, player.method_5667(), now, OVERVIEW_WINDOW_MILLIS, OVERVIEW_REQUESTS_PER_WINDOW)) {
            return;
        }
        // `LAST_REFRESH` is only updated when a refresh is allowed. For example, a refresh at 0
        // ms, then at 10 000 ms it is refused, and at 15 000 ms it is accepted again.
        if (refresh && !allowRefresh(player.method_5667(), now)) {
            player.method_7353(RpText.info("Patientez quelques secondes avant de réactualiser toute la carte."), false);
            return;
        }

        // Only a single world is scanned here, and the tile handler likewise accepts only the
        // `field_25179` dimension.
        List<class_3218> worlds = List.of(server.method_30002());
        List<CompletableFuture<AdminMapRegionIndex>> scans = worlds.stream()
                .map(world -> refresh ? AdminMapService.INSTANCE.refresh(world) : AdminMapService.INSTANCE.open(world))
                .toList();
        List<class_3218> selectedWorlds = List.copyOf(worlds);
        // The completion may fire off the server thread, so the handling is queued back with
        // `server.execute` before any player or static state is touched.
        CompletableFuture.allOf(scans.toArray(CompletableFuture[]::new)).whenComplete((ignored, throwable) -> server.execute(() -> {
            // Permission and connection are re-checked because the scan may take a while, and
            // either can change before it finishes.
            if (!sameConnection(server, player)) return;
            if (!authorized(player)) {
                revoke(player);
                return;
            }
            // Wrapper exceptions are unwrapped before logging, so the log shows the real cause;
            // the player only gets a generic retry message.
            if (throwable != null) {
                RenrenixRpMod.LOGGER.warn("Impossible de préparer la carte administrative", root(throwable));
                player.method_7353(RpText.error("La carte du royaume n'a pas pu être préparée. Réessayez dans un instant."), false);
                return;
            }
            // This point is only reached when `allOf` completed without error, so every `join` in
            // `sendOverview` returns without blocking or throwing.
            sendOverview(player, selectedWorlds, scans);
        }));
    }

    /**
     * Builds one dimension entry per world from its region list, together with a viewer position,
     * and marks the session active only after the packet is sent.
     */
    private static void sendOverview(class_3222 player, List<class_3218> worlds, List<CompletableFuture<AdminMapRegionIndex>> scans) {
        if (!ServerPlayNetworking.canSend(player, AdminMapProtocol.OPEN)) {
            player.method_7353(RpText.error("La carte administrative est indisponible sur cette connexion."), false);
            return;
        }
        // The budget caps regions across all dimensions at 4096 in total. With a single world,
        // `allowed` equals the whole budget and later worlds get whatever remains.
        int remainingRegions = 4096;
        List<AdminMapProtocol.DimensionOverview> dimensions = new ArrayList<>();
        for (int index = 0; index < worlds.size() && remainingRegions > 0; index++) {
            AdminMapRegionIndex regionIndex = scans.get(index).join();
            int allowed = Math.min(4096, remainingRegions);
            List<AdminMapProtocol.RegionSummary> regions = regionIndex.regions().stream()
                    .limit(allowed)
                    .map(region -> new AdminMapProtocol.RegionSummary(region.regionX(), region.regionZ(), region.copyCandidateChunks()))
                    .toList();
            remainingRegions -= regions.size();
            dimensions.add(new AdminMapProtocol.DimensionOverview(regionIndex.dimensionId().toString(), regionIndex.revision(), regions));
        }
        class_3218 overworld = player.method_5682().method_30002();
        // The selected dimension is always reported as `field_25179`, whichever world the player
        // is actually in.
        String selectedDimension = class_1937.field_25179.method_29177().toString();
        boolean playerInWorld = player.method_51469() == overworld;
        // A player outside that world is placed at the world's `method_43126` position plus 0.5,
        // facing yaw 0.
        double playerX = playerInWorld ? player.method_23317() : overworld.method_43126().method_10263() + 0.5D;
        double playerZ = playerInWorld ? player.method_23321() : overworld.method_43126().method_10260() + 0.5D;
        float playerYaw = playerInWorld ? player.method_36454() : 0.0F;
        AdminMapProtocol.Overview overview = new AdminMapProtocol.Overview(selectedDimension, playerX, playerZ, playerYaw, dimensions);
        class_2540 out = new class_2540(Unpooled.buffer());
        AdminMapProtocol.writeOverview(out, overview);
        ServerPlayNetworking.send(player, AdminMapProtocol.OPEN, out);
        // Adding to the set is idempotent, so reopening the map does not duplicate the session.
        ACTIVE_MAP_SESSIONS.add(player.method_5667());
    }

    /**
     * Validates the request and checks that the region is already in the current index, then asks
     * the service for the tile and converts its color bytes to packed pixel values for the client.
     */
    private static void requestTile(class_3222 player, String rawDimension, int regionX, int regionZ) {
        MinecraftServer server = player.method_5682();
        if (!sameConnection(server, player)) return;
        if (!authorized(player)) {
            revoke(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, AdminMapProtocol.TILE)) return;
        if (!allowRequest(TILE_REQUESTS, player.method_5667(), System.currentTimeMillis(),
                TILE_WINDOW_MILLIS, TILE_REQUESTS_PER_WINDOW)) return;
        // An unparsable name yields null and is dropped, as is any dimension other than the one
        // served by the overview.
        class_2960 dimensionId = class_2960.method_12829(rawDimension);
        if (dimensionId == null || !class_1937.field_25179.method_29177().equals(dimensionId)) return;
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, dimensionId);
        class_3218 world = player.method_5682().method_3847(key);
        if (world == null) return;
        // A region absent from the cached index is refused before any tile work is started, which
        // keeps clients from triggering scans of arbitrary coordinates.
        if (AdminMapService.INSTANCE.currentIndex(key)
                .flatMap(index -> index.region(regionX, regionZ))
                .isEmpty()) return;
        // The rate-limit slot was already spent above, so a tile that later fails or goes stale
        // still counts toward the 36.
        AdminMapService.INSTANCE.requestTile(world, regionX, regionZ).whenComplete((tile, throwable) -> server.execute(() -> {
            if (throwable != null) {
                // Unknown-region and stale-tile failures are expected and dropped silently; any
                // other failure is logged at debug level only.
                Throwable cause = root(throwable);
                if (!(cause instanceof AdminMapService.UnknownRegionException)
                        && !(cause instanceof AdminMapService.StaleTileException)) {
                    RenrenixRpMod.LOGGER.debug("Tuile de carte administrative ignorée", cause);
                }
                return;
            }
            // Une connexion remplacée ne reçoit jamais une tuile issue d'un ancien MinecraftServer.
            if (!sameConnection(server, player)) return;
            if (!authorized(player)) {
                revoke(player);
                return;
            }
            if (!ServerPlayNetworking.canSend(player, AdminMapProtocol.TILE)) return;
            // The colors are copied from the tile, so the pixel conversion below cannot alter the
            // service's stored data.
            byte[] encodedColors = tile.copyColors();
            int[] pixels = new int[encodedColors.length];
            for (int pixel = 0; pixel < encodedColors.length; pixel++) {
                int encoded = Byte.toUnsignedInt(encodedColors[pixel]);
                // Each byte is read as unsigned (0 to 255). Code 0 stays 0, and any other code is
                // mapped through `method_38480`; for example, byte -1 becomes 255 before mapping.
                pixels[pixel] = encoded == 0 ? 0 : class_3620.method_38480(encoded);
            }
            // 256 is sent as the tile size, and `pixels` and the materials are expected to match
            // it.
            AdminMapProtocol.Tile payload = new AdminMapProtocol.Tile(
                    tile.dimensionId().toString(),
                    tile.regionX(),
                    tile.regionZ(),
                    tile.revision(),
                    256,
                    pixels,
                    tile.copyMaterials());
            class_2540 out = new class_2540(Unpooled.buffer());
            AdminMapProtocol.writeTile(out, payload);
            ServerPlayNetworking.send(player, AdminMapProtocol.TILE, out);
        }));
    }

    /**
     * Evicts sessions whose player is gone or no longer authorized, and every 10th call pushes
     * markers to the remaining subscribers.
     */
    private static void revokeUnauthorizedSessions(MinecraftServer server) {
        // The set is iterated over a copy because `forget` and `revoke` remove entries from it
        // during the loop.
        for (UUID playerId : List.copyOf(ACTIVE_MAP_SESSIONS)) {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                forget(playerId);
            } else if (!authorized(player)) {
                revoke(player);
            }
        }
        // The counter runs 1 to 10 and resets on the tenth call, so markers go out on every tenth
        // tick.
        if (++playerMarkerTicker >= 10) {
            playerMarkerTicker = 0;
            for (UUID viewerId : List.copyOf(PLAYER_MARKER_SUBSCRIPTIONS)) {
                class_3222 viewer = server.method_3760().method_14602(viewerId);
                // A subscription survives only while the viewer is online, has an active map
                // session and is still an administrator.
                if (viewer == null || !ACTIVE_MAP_SESSIONS.contains(viewerId) || !authorized(viewer)) {
                    PLAYER_MARKER_SUBSCRIPTIONS.remove(viewerId);
                } else {
                    sendPlayerMarkers(viewer);
                }
            }
        }
    }

    /**
     * Toggles the viewer's live marker feed. Disabling sends an empty list, so the client clears
     * any markers it already shows.
     */
    private static void setPlayerMarkers(class_3222 viewer, boolean enabled) {
        MinecraftServer server = viewer == null ? null : viewer.method_5682();
        // Requests from a stale connection, a non-administrator, or a player with no opened map
        // revoke the map outright rather than being ignored.
        if (!sameConnection(server, viewer) || !authorized(viewer) || !ACTIVE_MAP_SESSIONS.contains(viewer.method_5667())) {
            if (viewer != null) revoke(viewer);
            return;
        }
        if (enabled) {
            PLAYER_MARKER_SUBSCRIPTIONS.add(viewer.method_5667());
            sendPlayerMarkers(viewer);
        } else {
            PLAYER_MARKER_SUBSCRIPTIONS.remove(viewer.method_5667());
            sendEmptyPlayerMarkers(viewer);
        }
    }

    /**
     * A viewer whose client cannot receive markers is unsubscribed instead of being retried every
     * 10 ticks.
     */
    private static void sendPlayerMarkers(class_3222 viewer) {
        if (!ServerPlayNetworking.canSend(viewer, AdminMapProtocol.PLAYERS)) {
            PLAYER_MARKER_SUBSCRIPTIONS.remove(viewer.method_5667());
            return;
        }
        // Only players in the `field_25179` dimension are included, at most 512 in player-list
        // order, and vanished players are sent with their vanish flag rather than left out.
        List<AdminMapProtocol.PlayerMarker> markers = viewer.method_5682().method_3760().method_14571().stream()
                .filter(player -> player.method_51469().method_27983().equals(class_1937.field_25179))
                .limit(512L)
                .map(player -> new AdminMapProtocol.PlayerMarker(
                        player.method_5667(),
                        player.method_7334().getName(),
                        player.method_51469().method_27983().method_29177().toString(),
                        player.method_23317(),
                        player.method_23321(),
                        player.method_36454(),
                        VanishManager.isVanished(player)))
                .toList();
        class_2540 out = new class_2540(Unpooled.buffer());
        AdminMapProtocol.writePlayerMarkers(out, new AdminMapProtocol.PlayerMarkers(markers));
        ServerPlayNetworking.send(viewer, AdminMapProtocol.PLAYERS, out);
    }

    private static void sendEmptyPlayerMarkers(class_3222 viewer) {
        if (ServerPlayNetworking.canSend(viewer, AdminMapProtocol.PLAYERS)) {
            class_2540 out = new class_2540(Unpooled.buffer());
            AdminMapProtocol.writePlayerMarkers(out, new AdminMapProtocol.PlayerMarkers(List.of()));
            ServerPlayNetworking.send(viewer, AdminMapProtocol.PLAYERS, out);
        }
    }

    /**
     * Permission is looked up fresh on every call, so revoking a rank takes effect at the next
     * request or tick sweep.
     */
    private static boolean authorized(class_3222 player) {
        return player != null && RenrenixPermissions.isAdministrator(player);
    }

    private static void deny(class_3222 player) {
        if (player != null) player.method_7353(RpText.error("La carte complète du royaume est réservée aux administrateurs actifs."), false);
    }

    /**
     * The comparison is by identity: a reconnected player gets a new object under the same UUID,
     * so tasks captured for the old object fail this check.
     */
    private static boolean sameConnection(MinecraftServer server, class_3222 player) {
        return server != null && player != null && server.method_3760().method_14602(player.method_5667()) == player;
    }

    /**
     * Implements a sliding-window log. For example, with a maximum of 4 and accepted requests at
     * 0, 1, 2 and 3 s, a request at 9 s is refused; at 10 s the 0-second entry expires and the
     * request is accepted.
     */
    private static boolean allowRequest(Map<UUID, ArrayDeque<Long>> windows, UUID player, long now,
            long windowMillis, int maximum) {
        ArrayDeque<Long> requests = windows.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        // Entries exactly `windowMillis` old already count as expired, because the comparison is
        // `>=`.
        while (!requests.isEmpty() && now - requests.peekFirst() >= windowMillis) {
            requests.removeFirst();
        }
        if (requests.size() >= maximum) return false;
        requests.addLast(now);
        return true;
    }

    /**
     * Checks the refresh cooldown and, when the refresh is allowed, records it.
     */
    private static boolean allowRefresh(UUID player, long now) {
        Long previous = LAST_REFRESH.get(player);
        // Because a refused call does not update the timestamp, repeated refresh attempts cannot
        // extend the cooldown.
        if (previous != null && now - previous < REFRESH_COOLDOWN_MILLIS) return false;
        LAST_REFRESH.put(player, now);
        return true;
    }

    /**
     * The `DecoderException` thrown here is a `RuntimeException`, so the receiver's catch drops
     * the whole request.
     */
    private static void requireFullyRead(class_2540 buf) {
        if (buf.isReadable()) {
            throw new DecoderException("Trailing administrative map request data: " + buf.readableBytes());
        }
    }

    /**
     * Strips nested `CompletionException` and `ExecutionException` wrappers until a different type
     * is reached or a wrapper has no cause, in which case that wrapper itself is returned.
     */
    private static Throwable root(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
