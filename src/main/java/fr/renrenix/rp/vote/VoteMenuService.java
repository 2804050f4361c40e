/*
 * Server-side entry point for the vote menu. open sends a status snapshot to a player; select asks
 * the link provider for a site URL and sends it back once it is checked. Both providers are held
 * in atomic references and can be swapped; by default they report everything as available and
 * return each site's own URL. select allows each player one pending request and imposes a 750 ms
 * cooldown. finish runs on the server thread and delivers a result only if its request is still
 * that player's pending one.
 */
package fr.renrenix.rp.vote;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.network.VotePackets;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class VoteMenuService {
    private static final long REQUEST_COOLDOWN_NANOS = 750_000_000L;
    /**
     * After 20 s, a pending request stops blocking new ones; the newer request then replaces it,
     * so the late result is discarded in finish.
     */
    private static final long REQUEST_TIMEOUT_NANOS = 20_000_000_000L;
    private static final AtomicReference<VoteStatusProvider> STATUS_PROVIDER =
            new AtomicReference<>(player -> VoteMenuSnapshot.available());
    private static final AtomicReference<VoteLinkProvider> LINK_PROVIDER =
            new AtomicReference<>((player, site) -> CompletableFuture.completedFuture(VoteLinkResult.success(site.url())));
    /**
     * Holds at most one pending request per player; finish removes an entry only if it is the
     * exact record it was given.
     */
    private static final ConcurrentHashMap<UUID, PendingRequest> PENDING = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();

    private VoteMenuService() {
    }

    public static void installStatusProvider(VoteStatusProvider provider) {
        STATUS_PROVIDER.set(Objects.requireNonNull(provider, "provider"));
    }

    public static void installLinkProvider(VoteLinkProvider provider) {
        LINK_PROVIDER.set(Objects.requireNonNull(provider, "provider"));
    }

    public static boolean open(class_3222 player) {
        if (player == null) {
            return false;
        }
        VoteMenuSnapshot snapshot;
        try {
            // A throwing provider or a null snapshot is logged and replaced by the all-available
            // default, so the menu still opens.
            snapshot = Objects.requireNonNull(
                    STATUS_PROVIDER.get().snapshot(player),
                    "snapshot");
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de préparer l'état du menu de vote de {}.",
                    player.method_7334().getName(),
                    exception);
            snapshot = VoteMenuSnapshot.available();
        }
        return VotePackets.sendMenu(player, snapshot);
    }

    public static void select(class_3222 player, VoteSite site) {
        // Null arguments, inactive sites, or method_14239() returning true end the request with no
        // reply.
        if (player == null || site == null || !site.active() || player.method_14239()) {
            return;
        }
        UUID playerId = player.method_5667();
        long now = System.nanoTime();
        long previous = LAST_REQUEST.getOrDefault(playerId, Long.MIN_VALUE);
        // Elapsed time is taken as a nanoTime difference, with Long.MIN_VALUE meaning no earlier
        // request. A click 500 ms after the last accepted one gets the wait message, while one at
        // 750 ms passes.
        if (previous != Long.MIN_VALUE && now - previous < REQUEST_COOLDOWN_NANOS) {
            VotePackets.sendLinkError(
                    player,
                    site,
                    "Patientez un instant avant de réessayer.");
            return;
        }
        PendingRequest current = PENDING.get(playerId);
        if (current != null && now - current.createdAtNanos() < REQUEST_TIMEOUT_NANOS) {
            VotePackets.sendLinkError(
                    player,
                    site,
                    "Un lien de vote est déjà en préparation.");
            return;
        }
        // The cooldown clock is set only here, after both checks, so rejected clicks do not extend
        // the wait.
        LAST_REQUEST.put(playerId, now);
        PendingRequest request = new PendingRequest(
                REQUEST_SEQUENCE.incrementAndGet(),
                site,
                now);
        // Registered before the provider call, because every path to finish, including the
        // synchronous failures below, removes this exact record and returns early if it is
        // missing.
        PENDING.put(playerId, request);

        CompletionStage<VoteLinkResult> stage;
        try {
            stage = LINK_PROVIDER.get().createLink(player, site);
        } catch (RuntimeException exception) {
            finish(player.method_5682(), playerId, request, null, exception);
            return;
        }
        if (stage == null) {
            finish(
                    player.method_5682(),
                    playerId,
                    request,
                    null,
                    new IllegalStateException("Le fournisseur de lien a renvoyé null."));
            return;
        }
        MinecraftServer server = player.method_5682();
        // The callback can run on whatever thread completes the stage, so finish is handed to
        // server.execute. The server is captured now because finish re-resolves the player by
        // UUID.
        stage.whenComplete((result, error) -> server.execute(
                () -> finish(server, playerId, request, result, error)));
    }

    public static void forget(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Removing the pending entry makes any later finish for it return early, so a result
        // arriving afterwards is discarded.
        PENDING.remove(playerId);
        LAST_REQUEST.remove(playerId);
    }

    private static void finish(
            MinecraftServer server,
            UUID playerId,
            PendingRequest request,
            VoteLinkResult result,
            Throwable error
    ) {
        // remove(key, value) succeeds only for this exact request, so a stale or forgotten request
        // delivers nothing, and no result is delivered twice.
        if (server == null || !PENDING.remove(playerId, request)) {
            return;
        }
        // The player is re-resolved from the server by UUID, and nothing is sent if none is found.
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player == null || player.method_14239()) {
            return;
        }
        if (error != null) {
            RenrenixRpMod.LOGGER.warn(
                    "Préparation du lien de vote {} impossible pour {}.",
                    request.site().id(),
                    player.method_7334().getName(),
                    error);
            VotePackets.sendLinkError(
                    player,
                    request.site(),
                    "Le site de vote est temporairement indisponible.");
            return;
        }
        if (result == null || !result.success()) {
            VotePackets.sendLinkError(
                    player,
                    request.site(),
                    result == null
                            ? "Le site de vote est temporairement indisponible."
                            : result.message());
            return;
        }
        // Even a successful provider result must pass VoteLinkPolicy before its URL is sent; a
        // refused link is logged without the URL.
        if (!VoteLinkPolicy.isAllowed(request.site(), result.url())) {
            RenrenixRpMod.LOGGER.warn(
                    "Lien de vote refusé par la liste blanche pour {} ({}).",
                    request.site().id(),
                    player.method_7334().getName());
            VotePackets.sendLinkError(
                    player,
                    request.site(),
                    "Le lien reçu n'est pas autorisé.");
            return;
        }
        VotePackets.sendOpenLink(player, request.site(), result.url());
    }

    private record PendingRequest(long requestId, VoteSite site, long createdAtNanos) {
    }
}
