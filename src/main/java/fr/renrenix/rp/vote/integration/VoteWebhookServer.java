/*
 * Runs a small HTTP endpoint that accepts signed Top.gg vote webhooks and turns each one into a
 * confirmed vote on the game server. start binds a JDK HttpServer on a bounded pool of daemon
 * workers. Each exchange on TOP_GG_PATH goes through handle, which checks the method, content
 * type, body size and signature, then parses the payload, reserves it in the pending store and
 * passes it to the confirmation sink. The sink call and the follow-up store update run on the
 * Minecraft server thread through executeOnServer, while the HTTP worker waits for the outcome.
 * close sets the shared closed flag, which makes later server-thread tasks be dropped.
 */
package fr.renrenix.rp.vote.integration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.vote.VoteConfirmationSink;
import fr.renrenix.rp.vote.VoteSite;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

final class VoteWebhookServer implements AutoCloseable {
    /**
     * HttpServer matches context paths by prefix, so requests to sub-paths of this value also
     * reach handleTopGg.
     */
    static final String TOP_GG_PATH = "/renrenix/vote/topgg";

    /**
     * Caps how long an HTTP worker waits for the server thread; after that the sender gets 503,
     * even though the queued confirmation may still finish later.
     */
    private static final long REWARD_WAIT_SECONDS = 4L;

    private final MinecraftServer minecraftServer;
    private final VoteIntegrationConfig config;
    private final VotePendingStore pendingStore;
    private final VoteConfirmationSink topGgSink;
    private final boolean topGgEnabled;

    private HttpServer httpServer;
    private ThreadPoolExecutor workers;
    /**
     * Written by close on any thread and read by HTTP workers and the server thread, hence
     * volatile.
     */
    private volatile boolean closed;

    VoteWebhookServer(
            MinecraftServer minecraftServer,
            VoteIntegrationConfig config,
            VotePendingStore pendingStore,
            VoteConfirmationSink topGgSink,
            boolean topGgEnabled
    ) {
        this.minecraftServer = minecraftServer;
        this.config = config;
        this.pendingStore = pendingStore;
        this.topGgSink = topGgSink;
        this.topGgEnabled = topGgEnabled;
    }

    /**
     * Returns false without binding when already closed, when the port is zero or negative, or
     * when Top.gg is disabled. A failed start calls close, which sets closed, so this instance
     * cannot be started again.
     */
    boolean start() {
        if (closed || (config.webhook.port <= 0) || !topGgEnabled) {
            return false;
        }

        try {
            var address = new InetSocketAddress(config.webhook.bindAddress, config.webhook.port);
            // Fixed pool of workerThreads threads with a 64-slot queue: once every thread is busy
            // and 64 exchanges are waiting, AbortPolicy rejects further submissions instead of
            // letting the queue grow.
            workers = new ThreadPoolExecutor(
                    config.webhook.workerThreads,
                    config.webhook.workerThreads,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(64),
                    daemonThreads("renrenix-vote-webhook"),
                    new ThreadPoolExecutor.AbortPolicy()
            );
            // The second argument is the backlog of pending TCP connections.
            httpServer = HttpServer.create(address, 32);
            if (topGgEnabled) {
                httpServer.createContext(TOP_GG_PATH, this::handleTopGg);
            }
            httpServer.setExecutor(workers);
            httpServer.start();
            RenrenixRpMod.LOGGER.info(
                    "Webhooks de vote en écoute sur {}:{} (à exposer derrière HTTPS).",
                    config.webhook.bindAddress,
                    config.webhook.port
            );
            return true;
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Impossible de démarrer le récepteur local des webhooks de vote.",
                    exception
            );
            // Releases whatever was created before the failure, for example a worker pool built
            // before the bind threw.
            close();
            return false;
        }
    }

    boolean isRunning() {
        return httpServer != null && !closed;
    }

    /**
     * Supplies the Top.gg specifics to handle: the configured secret, the signature header,
     * test-event detection and payload parsing. The player UUID is left null, so handle reserves
     * the vote by token, and the event id is namespaced with "topgg".
     */
    private void handleTopGg(HttpExchange exchange) throws IOException {
        handle(exchange, new SignedHandler() {
            @Override
            public String secret() {
                return config.topGg.webhookSecret;
            }

            @Override
            public String signatureHeader() {
                return "x-topgg-signature";
            }

            @Override
            public boolean isValidEndpointTest(byte[] body) {
                return VotePayloadParser.validTopGgWebhookTest(body);
            }

            @Override
            public ParsedConfirmation parse(byte[] body) {
                var parsed = VotePayloadParser.topGgConfirmation(body);
                if (parsed.isEmpty()) {
                    // A null result is answered with 400 by handle.
                    return null;
                }
                var value = parsed.get();
                return new ParsedConfirmation(
                        VoteSite.TOP_GG,
                        value.token(),
                        null,
                        VoteTokenCodec.eventId("topgg", value.externalEventId()),
                        value.confirmedAt(),
                        topGgSink
                );
            }
        });
    }

    /**
     * Checks run from cheapest to most expensive, each with its own status: 405, 415, 413, 401,
     * 400, then the outcome of the reservation. Try-with-resources closes the exchange on every
     * path, including early returns.
     */
    private void handle(HttpExchange exchange, SignedHandler handler) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                respond(exchange, 405, "method_not_allowed");
                return;
            }

            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Lower-casing with Locale.ROOT lets a header such as "Application/JSON;
            // charset=utf-8" pass the prefix test.
            if ((contentType == null)
                    || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                respond(exchange, 415, "json_required");
                return;
            }

            // Null covers both an oversized body and an unusable Content-Length header.
            byte[] body = readBounded(exchange);
            if (body == null) {
                respond(exchange, 413, "body_too_large");
                return;
            }

            // The signature is checked over the raw bytes before any parsing, so an unsigned body
            // never reaches the payload parser.
            String signature = exchange.getRequestHeaders().getFirst(handler.signatureHeader());
            var verification = VoteWebhookSecurity.verify(
                    signature,
                    body,
                    handler.secret(),
                    Instant.now(),
                    Duration.ofSeconds(config.webhook.maximumClockSkewSeconds)
            );
            if (!verification.valid()) {
                respond(exchange, 401, "invalid_signature");
                return;
            }

            // A signed test event is acknowledged with 204 without touching the pending store.
            if (handler.isValidEndpointTest(body)) {
                respond(exchange, 204, "ok");
                return;
            }

            ParsedConfirmation confirmation;
            // Parser exceptions and stack overflows both become a null confirmation, which is
            // answered with 400.
            try {
                confirmation = handler.parse(body);
            } catch (RuntimeException | StackOverflowError exception) {
                confirmation = null;
            }
            if ((confirmation == null) || (confirmation.sink() == null)) {
                respond(exchange, 400, "invalid_payload");
                return;
            }

            VotePendingStore.ConfirmationReservation reservation;
            // With no player UUID the vote is reserved by token. The Top.gg handler always passes
            // null, so it always takes this branch.
            if (confirmation.playerUuid() == null) {
                reservation = pendingStore.reserveConfirmation(
                    confirmation.token(),
                    confirmation.site(),
                    confirmation.eventId(),
                    confirmation.confirmedAt()
                );
            } else {
                reservation = pendingStore.reserveConfirmationForPlayer(
                        confirmation.playerUuid(),
                        confirmation.site(),
                        confirmation.eventId(),
                        confirmation.confirmedAt(),
                        Instant.now()
                );
            }
            // A redelivered event that is already confirmed is acknowledged with 204 without
            // calling the sink again.
            if (reservation.state() == VotePendingStore.ReservationState.ALREADY_CONFIRMED) {
                respond(exchange, 204, "accepted");
                return;
            }
            // Unknown, conflicting and invalid reservations all get the same 404 body, so the
            // sender cannot tell them apart.
            if ((reservation.state() == VotePendingStore.ReservationState.UNKNOWN)
                    || (reservation.state() == VotePendingStore.ReservationState.CONFLICT)
                    || (reservation.state() == VotePendingStore.ReservationState.INVALID)) {
                respond(exchange, 404, "unknown_vote_token");
                return;
            }
            // The store failure and a missing pending vote are both answered with 503 so that the
            // sender retries.
            if ((reservation.state() == VotePendingStore.ReservationState.PERSISTENCE_FAILURE)
                    || (reservation.pendingVote() == null)) {
                respond(exchange, 503, "retry_later");
                return;
            }

            int status = confirmAndWait(reservation.pendingVote(), confirmation);
            respond(exchange, status, status >= 200 && status < 300
                    ? "accepted"
                    : "retry_later");
        }
    }

    /**
     * Makes two hops onto the server thread. The first runs sink.confirm, and when its future
     * completes the second marks the pending token as completed. Only an error-free, durably
     * processed reward followed by a successful completeConfirmation yields 204; every other
     * outcome yields 503. After close, executeOnServer drops the tasks, so the future never
     * completes and the wait times out into 503.
     */
    private int confirmAndWait(
            VotePendingStore.PendingVote pending,
            ParsedConfirmation confirmation
    ) {
        var response = new CompletableFuture<Integer>();
        executeOnServer(() -> confirmation.sink()
                .confirm(
                        pending.playerUuid(),
                        confirmation.site(),
                        confirmation.eventId(),
                        confirmation.confirmedAt()
                )
                .whenComplete((reward, error) -> executeOnServer(() -> {
                    if ((error == null)
                            && (reward != null)
                            && reward.durablyProcessed()
                            && pendingStore.completeConfirmation(
                                    pending.token(),
                                    confirmation.eventId()
                            )) {
                        response.complete(204);
                    } else {
                        response.complete(503);
                    }
                })));
        // Timeout, interruption and execution failure are all reported as 503.
        try {
            return response.get(REWARD_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception exception) {
            return 503;
        }
    }

    /**
     * An early check rejects a Content-Length that is negative, non-numeric or above
     * maximumBodyBytes. The body is then read up to maximum + 1 bytes, which catches a missing or
     * understated header. With maximum 1024, a 1500-byte body reads 1025 bytes and returns null.
     */
    private byte[] readBounded(HttpExchange exchange) throws IOException {
        int maximum = config.webhook.maximumBodyBytes;
        String rawLength = exchange.getRequestHeaders().getFirst("Content-Length");
        if (rawLength != null) {
            try {
                long length = Long.parseLong(rawLength);
                if ((length < 0L) || (length > maximum)) {
                    return null;
                }
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readNBytes(maximum + 1);
            return (body.length <= maximum) ? body : null;
        }
    }

    /**
     * Drops the task once closed and swallows a rejection from the server's executor. The warning
     * is logged only if the rejection happened before close.
     */
    private void executeOnServer(Runnable task) {
        if (closed) {
            return;
        }
        try {
            minecraftServer.execute(task);
        } catch (RuntimeException exception) {
            // Le serveur peut s'arrêter entre la vérification ci-dessus et l'exécution.
            if (!closed) {
                RenrenixRpMod.LOGGER.warn(
                        "Confirmation de vote reçue pendant l'arrêt du serveur."
                );
            }
        }
    }

    /**
     * Writes {"status":code} as JSON. For 204, a length of -1 sends headers only, because that
     * status carries no body, so the built body is not written.
     */
    private static void respond(HttpExchange exchange, int status, String code) throws IOException {
        byte[] body = ("{\"status\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        if (status == 204) {
            exchange.sendResponseHeaders(status, -1L);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Threads are named prefix-1, prefix-2 and so on. The counter is guarded by synchronized
     * because the pool may create threads concurrently. Daemon threads do not keep the JVM alive.
     */
    private static ThreadFactory daemonThreads(String prefix) {
        return new ThreadFactory() {
            private int sequence;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + (++sequence));
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Sets closed first, so server-thread tasks queued from now on are dropped. stop(1) waits up
     * to one second for exchanges in progress, and shutdownNow interrupts workers, which turns a
     * pending wait in confirmAndWait into 503. Nulling the fields makes repeated calls harmless.
     */
    @Override
    public void close() {
        closed = true;
        HttpServer server = httpServer;
        httpServer = null;
        if (server != null) {
            server.stop(1);
        }
        ThreadPoolExecutor executor = workers;
        workers = null;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * One implementation per vote site. isValidEndpointTest defaults to false for sites without
     * test events.
     */
    private interface SignedHandler {
        String secret();

        String signatureHeader();

        default boolean isValidEndpointTest(byte[] body) {
            return false;
        }

        ParsedConfirmation parse(byte[] body);
    }

    /**
     * A null playerUuid selects reservation by token, otherwise reservation by player. A null sink
     * is answered with 400.
     */
    private record ParsedConfirmation(
            VoteSite site,
            String token,
            UUID playerUuid,
            String eventId,
            Instant confirmedAt,
            VoteConfirmationSink sink
    ) {
    }
}
