/*
 * Polls the Top.gg relay over HTTP for vote events, confirms each reserved vote through the
 * confirmation sink on the server executor, then posts the ids of events that were handled or
 * permanently discarded back to the relay. start schedules a first poll with no delay. Each poll's
 * completion schedules the next one, so cycles never overlap. Within a cycle, events are chained
 * one after another on the network executor and share one insertion-ordered id set that
 * acknowledge reads at the end. Every outstanding future is registered in inFlight, and the closed
 * flag is checked at each stage so close can stop the chain anywhere.
 */
package fr.renrenix.rp.vote.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.vote.VoteConfirmationSink;
import fr.renrenix.rp.vote.VoteRewardResult;
import fr.renrenix.rp.vote.VoteSite;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polling connector for the Top.gg relay.
 *
 * <p>Fetches relay events, reserves and confirms each one on the server, then
 * acknowledges the events that were handled or permanently discarded.</p>
 */
final class TopGgRelayConnector implements AutoCloseable {
    private final VoteIntegrationConfig.TopGg config;
    private final VotePendingStore pendingStore;
    private final BoundedJsonHttpClient http;
    private final ScheduledExecutorService scheduler;
    private final Executor networkExecutor;
    private final Executor serverExecutor;
    private final VoteConfirmationSink confirmationSink;
    private final URI eventsEndpoint;
    private final URI ackEndpoint;
    /**
     * Holds every pending HTTP request, server confirmation and poll cycle so close can cancel
     * them; each entry removes itself when it completes.
     */
    private final Set<CompletableFuture<?>> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Limits the warning to one per streak of failures; only an acknowledgement answered with 204
     * resets it.
     */
    private final AtomicBoolean remoteFailureLogged = new AtomicBoolean();
    /**
     * Guarded by this object's monitor; null while no poll is scheduled.
     */
    private ScheduledFuture<?> scheduledPoll;
    private volatile boolean started;

    private volatile boolean closed;

    TopGgRelayConnector(VoteIntegrationConfig.TopGg config,
                        VotePendingStore pendingStore,
                        BoundedJsonHttpClient http,
                        ScheduledExecutorService scheduler,
                        Executor networkExecutor,
                        Executor serverExecutor,
                        VoteConfirmationSink confirmationSink) {
        // The URL check requires the exact relay path, optionally followed by one slash, so the
        // endpoints built below always sit directly under it.
        if (config == null || !VoteIntegrationConfig.validRelayUrl(config.relayUrl) || confirmationSink == null) {
            throw new IllegalArgumentException("Configuration du relais Top.gg invalide");
        }
        this.config = config;
        this.pendingStore = Objects.requireNonNull(pendingStore, "pendingStore");
        this.http = Objects.requireNonNull(http, "http");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.networkExecutor = Objects.requireNonNull(networkExecutor, "networkExecutor");
        this.serverExecutor = Objects.requireNonNull(serverExecutor, "serverExecutor");
        this.confirmationSink = confirmationSink;
        // For example, a relay URL ending in /api/vote/topgg/ loses its slash, giving events and
        // ack endpoints at /api/vote/topgg/events and /api/vote/topgg/ack.
        String base = trimTrailingSlashes(config.relayUrl);
        this.eventsEndpoint = URI.create(base + "/events");
        this.ackEndpoint = URI.create(base + "/ack");
    }

    /**
     * Returns true while running; a second call reports true without scheduling again. After
     * close, or if the scheduler rejects the first poll, it returns false.
     */
    synchronized boolean start() {
        if (closed || started) {
            return started && !closed;
        }
        started = true;
        return scheduleNext(0L);
    }

    /**
     * Runs one fetch, process and acknowledge cycle. The returned stage completes normally even on
     * failure, because the final exceptionally handler swallows the error.
     */
    CompletionStage<Void> pollOnce() {
        if (closed) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<BoundedJsonHttpClient.Response> request = track(
                http.get(eventsEndpoint, config.relaySecret));
        CompletionStage<Void> cycle = request.thenComposeAsync(response -> {
            if (closed) {
                return CompletableFuture.completedFuture(null);
            }
            // A missing or non-200 response acknowledges nothing, so the relay's events stay
            // unacknowledged.
            if (response == null || response.statusCode() != 200) {
                logRemoteFailure();
                return CompletableFuture.completedFuture(null);
            }
            Optional<VotePayloadParser.TopGgRelayBatch> parsed =
                    VotePayloadParser.topGgRelayEvents(response.body());
            if (parsed.isEmpty()) {
                logRemoteFailure();
                return CompletableFuture.completedFuture(null);
            }
            // The set removes duplicate ids and keeps arrival order, so the 100 ids sent by
            // acknowledge are the earliest ones.
            LinkedHashSet<String> acknowledgements = new LinkedHashSet<>();
            CompletionStage<Void> processed = CompletableFuture.completedFuture(null);
            // Each event starts only after the previous one's stage completes, so the shared set
            // is never touched by two events at once.
            for (var event : parsed.get().events()) {
                processed = processed.thenComposeAsync(ignored -> processEvent(event, acknowledgements), networkExecutor);
            }
            return processed.thenComposeAsync(ignored -> acknowledge(acknowledgements), networkExecutor);
        }, networkExecutor).exceptionally(error -> {
            if (!closed) {
                logRemoteFailure();
            }
            return null;
        });
        return track(cycle);
    }

    /**
     * Decides whether the event's external id joins the acknowledgement set; an id that is left
     * out is not acknowledged in this cycle.
     */
    private CompletionStage<Void> processEvent(VotePayloadParser.TopGgRelayEvent event, Set<String> acknowledgements) {
        if (closed) {
            return CompletableFuture.completedFuture(null);
        }
        // Malformed events are audited and acknowledged because retrying them cannot succeed.
        if (!event.valid()) {
            auditDiscard(event.externalEventId(), "payload_invalide");
            acknowledgements.add(event.externalEventId());
            return CompletableFuture.completedFuture(null);
        }
        String internalEventId;
        try {
            internalEventId = VoteTokenCodec.eventId("topgg", event.externalEventId());
        } catch (RuntimeException exception) {
            auditDiscard(event.externalEventId(), "event_id_invalide");
            acknowledgements.add(event.externalEventId());
            return CompletableFuture.completedFuture(null);
        }
        VotePendingStore.ConfirmationReservation reservation = pendingStore.reserveConfirmation(
                event.token(), VoteSite.TOP_GG, internalEventId, event.confirmedAt());
        switch (reservation.state()) {
            case ALREADY_CONFIRMED -> {
                acknowledgements.add(event.externalEventId());
                return CompletableFuture.completedFuture(null);
            }
            case UNKNOWN, CONFLICT, INVALID -> {
                auditDiscard(event.externalEventId(), reservation.state().name().toLowerCase(Locale.ROOT));
                acknowledgements.add(event.externalEventId());
                return CompletableFuture.completedFuture(null);
            }
            // Store failures are left unacknowledged so the event can be processed again later.
            case PERSISTENCE_FAILURE -> {
                return CompletableFuture.completedFuture(null);
            }
            case RESERVED -> {
            }
            default -> {
                return CompletableFuture.completedFuture(null);
            }
        }
        VotePendingStore.PendingVote pending = reservation.pendingVote();
        if (pending == null) {
            return CompletableFuture.completedFuture(null);
        }
        return confirmOnServer(pending, internalEventId, event.confirmedAt()).thenAcceptAsync(reward -> {
            if (closed || reward == null) {
                return;
            }
            // A reward counts as done only if the store also records completion; if that fails,
            // the id is not acknowledged.
            if (reward.durablyProcessed()) {
                if (pendingStore.completeConfirmation(pending.token(), internalEventId)) {
                    acknowledgements.add(event.externalEventId());
                }
            } else if (permanentlyRejected(reward) && pendingStore.remove(pending.token())) {
                auditDiscard(event.externalEventId(), reward.outcome().name().toLowerCase(Locale.ROOT));
                acknowledgements.add(event.externalEventId());
            }
        }, networkExecutor);
    }

    /**
     * Moves the sink call onto the server executor and relays its result into a future that is
     * tracked from creation, so close can cancel it even before the task runs.
     */
    private CompletionStage<VoteRewardResult> confirmOnServer(VotePendingStore.PendingVote pending,
                                                              String eventId,
                                                              Instant confirmedAt) {
        CompletableFuture<VoteRewardResult> result = new CompletableFuture<>();
        inFlight.add(result);
        result.whenComplete((ignored, error) -> inFlight.remove(result));
        try {
            serverExecutor.execute(() -> {
                // A cancelled result makes processEvent's stage fail, and the cycle's
                // exceptionally handler absorbs that failure.
                if (closed) {
                    result.cancel(false);
                    return;
                }
                try {
                    CompletionStage<VoteRewardResult> confirmation = confirmationSink.confirm(
                            pending.playerUuid(), VoteSite.TOP_GG, eventId, confirmedAt);
                    // A null stage becomes a null reward, which processEvent ignores, so the event
                    // is not acknowledged.
                    if (confirmation == null) {
                        result.complete(null);
                        return;
                    }
                    CompletableFuture<VoteRewardResult> source = track(confirmation);
                    source.whenComplete((reward, error) -> {
                        if (error == null) {
                            result.complete(reward);
                        } else {
                            result.completeExceptionally(error);
                        }
                    });
                } catch (RuntimeException exception) {
                    result.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }

    /**
     * Sends at most 100 ids per cycle; ids beyond the first 100 are not sent in this cycle.
     */
    private CompletionStage<Void> acknowledge(Set<String> eventIds) {
        if (closed || eventIds.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        List<String> bounded = new ArrayList<>(100);
        for (String eventId : eventIds) {
            if (bounded.size() >= 100) {
                break;
            }
            bounded.add(eventId);
        }
        CompletableFuture<BoundedJsonHttpClient.Response> request = track(
                http.postJson(ackEndpoint, config.relaySecret, ackBody(bounded)));
        return request.thenAcceptAsync(response -> {
            // Only 204 counts as success.
            if (!closed && (response == null || response.statusCode() != 204)) {
                logRemoteFailure();
            } else if (!closed) {
                remoteFailureLogged.set(false);
            }
        }, networkExecutor);
    }

    /**
     * Rejects the whole batch instead of dropping bad ids. For ids a and b it returns the UTF-8
     * bytes of {"event_ids":["a","b"]}.
     */
    static byte[] ackBody(List<String> eventIds) {
        if (eventIds == null || eventIds.size() > 100) {
            throw new IllegalArgumentException("Lot d'ACK Top.gg invalide");
        }
        JsonArray ids = new JsonArray();
        for (String eventId : eventIds) {
            if (eventId == null || eventId.isBlank()
                    || eventId.length() > 1024
                    || eventId.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Identifiant d'ACK Top.gg invalide");
            }
            ids.add(eventId);
        }
        JsonObject root = new JsonObject();
        root.add("event_ids", ids);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The only reward outcomes treated as final.
     */
    private static boolean permanentlyRejected(VoteRewardResult reward) {
        return reward.outcome() == VoteRewardResult.Outcome.INVALID_CONFIRMATION
                || reward.outcome() == VoteRewardResult.Outcome.UNKNOWN_PLAYER;
    }

    /**
     * Clears the handle first so scheduleNext can place the next poll. The next delay counts from
     * the end of this cycle, not from its start.
     */
    private void runScheduledPoll() {
        synchronized (this) {
            scheduledPoll = null;
        }
        if (closed) {
            return;
        }
        pollOnce().whenComplete((ignored, error) -> {
            if (!closed) {
                scheduleNext(config.pollIntervalSeconds);
            }
        });
    }

    private synchronized boolean scheduleNext(long delaySeconds) {
        if (closed) {
            return false;
        }
        // A poll that is still pending is kept rather than duplicated.
        if (scheduledPoll != null && !scheduledPoll.isDone()) {
            return true;
        }
        try {
            scheduledPoll = scheduler.schedule(this::runScheduledPoll,
                    Math.max(0L, delaySeconds), TimeUnit.SECONDS);
            return true;
        } catch (RejectedExecutionException exception) {
            return false;
        }
    }

    /**
     * Registers the future, then cancels it at once if close has already run, covering a close
     * that happened before registration.
     */
    private <T> CompletableFuture<T> track(CompletionStage<T> stage) {
        CompletableFuture<T> future = stage.toCompletableFuture();
        inFlight.add(future);
        future.whenComplete((ignored, error) -> inFlight.remove(future));
        if (closed) {
            future.cancel(true);
        }
        return future;
    }

    private void logRemoteFailure() {
        if (remoteFailureLogged.compareAndSet(false, true)) {
            RenrenixRpMod.LOGGER.warn("Relais Top.gg indisponible ou invalide; nouvel essai automatique.");
        }
    }

    /**
     * Logs an id derived through the codec rather than the raw relay value, and uses a fixed
     * placeholder when the codec rejects it.
     */
    private static void auditDiscard(String externalEventId, String reason) {
        String auditId;
        try {
            auditId = VoteTokenCodec.eventId("topgg-relay", externalEventId);
        } catch (RuntimeException exception) {
            auditId = "topgg-relay:invalid";
        }
        RenrenixRpMod.LOGGER.warn("Événement relais Top.gg définitivement ignoré et ACK (raison={}, id={}).",
                reason, auditId);
    }

    // Strips trailing slashes but never shortens past the scheme and host.
    private static String trimTrailingSlashes(String value) {
        int end = value.length();
        while (end > "https://vote-relay.example".length() && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(0, end);
    }

    @Override
    public void close() {
        // Set before taking the lock so stages already running see it and stop.
        closed = true;
        synchronized (this) {
            if (scheduledPoll != null) {
                scheduledPoll.cancel(false);
                scheduledPoll = null;
            }
        }
        for (CompletableFuture<?> future : inFlight) {
            future.cancel(true);
        }
        inFlight.clear();
    }
}
