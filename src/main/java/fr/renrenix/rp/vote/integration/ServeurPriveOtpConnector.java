/*
 * Gets one-time vote codes from the Serveur-Privé API and polls until each vote is confirmed, then
 * passes the confirmation to the reward sink. createLink reuses a still-active pending code for
 * the player, or requests a new one, stores it for five minutes and schedules a poll. Each poll
 * asks whether the code has been voted; it re-schedules itself on failure or no confirmation, and
 * stops once the store no longer returns the code. Every HTTP or reward result is handled on the
 * Minecraft server thread via executeOnServer. A per-token map of scheduled futures keeps at most
 * one pending poll per code, and close cancels them all.
 */
package fr.renrenix.rp.vote.integration;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.vote.VoteConfirmationSink;
import fr.renrenix.rp.vote.VoteLinkResult;
import fr.renrenix.rp.vote.VoteRewardResult;
import fr.renrenix.rp.vote.VoteSite;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpTimeoutException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import net.minecraft.server.MinecraftServer;

final class ServeurPriveOtpConnector implements AutoCloseable {

    /** Durée de vie d'un OTP selon l'API officielle. */
    private static final long OFFICIAL_OTP_LIFETIME_SECONDS = 5 * 60;

    private final MinecraftServer server;
    private final VoteIntegrationConfig.ServeurPrive config;
    private final VotePendingStore pendingStore;
    private final BoundedJsonHttpClient http;
    private final ScheduledExecutorService scheduler;
    private final VoteConfirmationSink confirmationSink;
    /**
     * Keyed by OTP token. An entry is present while a poll is scheduled and has not started yet.
     */
    private final Map<String, ScheduledFuture<?>> scheduledPolls = new ConcurrentHashMap<>();
    /**
     * Volatile because it is set by close and read from scheduler threads, HTTP executor threads
     * and the server thread.
     */
    private volatile boolean closed;

    ServeurPriveOtpConnector(
            MinecraftServer server,
            VoteIntegrationConfig.ServeurPrive config,
            VotePendingStore pendingStore,
            BoundedJsonHttpClient http,
            ScheduledExecutorService scheduler,
            VoteConfirmationSink confirmationSink) {
        this.server = server;
        this.config = config;
        this.pendingStore = pendingStore;
        this.http = http;
        this.scheduler = scheduler;
        this.confirmationSink = confirmationSink;
    }

    CompletionStage<VoteLinkResult> createLink(UUID playerUuid) {
        Instant now = Instant.now();
        Optional<VotePendingStore.PendingVote> existing =
                pendingStore.findActive(playerUuid, VoteSite.SERVEUR_PRIVE, now);
        if (existing.isPresent()) {
            // The existing code is reused and its poll is restarted after one second. If a poll is
            // already pending, schedulePoll keeps that one.
            schedulePoll(existing.get().token(), 1);
            return CompletableFuture.completedFuture(
                    VoteLinkResult.success(VoteUrlFactory.serveurPrive(existing.get().token())));
        }

        CompletableFuture<VoteLinkResult> result = new CompletableFuture<>();
        URI endpoint = endpoint("otp");
        // If the server thread will not accept the task, the second runnable completes the result
        // with a failure, so the caller's stage is never left pending.
        http.get(endpoint).whenComplete((response, error) -> executeOnServer(() -> {
            if (closed) {
                result.complete(VoteLinkResult.failure("Le service de vote s'arrête."));
                return;
            }
            // A 2xx reply still needs a parsable OTP in its body. Any other outcome goes to
            // describeCreationFailure below.
            if (error == null && response != null && response.successful()) {
                Optional<String> otp = VotePayloadParser.serveurPriveGeneratedOtp(response.body());
                if (otp.isEmpty()) {
                    CreationFailure failure = describeCreationPayloadFailure(response);
                    logCreationFailure(failure);
                    result.complete(VoteLinkResult.failure(failure.userMessage()));
                    return;
                }

                Instant createdAt = Instant.now();
                // Expiry is counted from local receipt time. For example, a code received at
                // 12:00:00 is treated as expired from 12:05:00.
                Instant expiresAt = createdAt.plusSeconds(OFFICIAL_OTP_LIFETIME_SECONDS);
                // If the store refuses the code, no link is given and no poll is scheduled,
                // because a poll would find nothing to follow.
                if (!pendingStore.put(otp.get(), playerUuid, VoteSite.SERVEUR_PRIVE, createdAt, expiresAt)) {
                    result.complete(VoteLinkResult.failure("Le code de vote n'a pas pu être sauvegardé en sécurité."));
                    return;
                }
                schedulePoll(otp.get(), config.pollIntervalSeconds);
                result.complete(VoteLinkResult.success(VoteUrlFactory.serveurPrive(otp.get())));
                return;
            }

            CreationFailure failure = describeCreationFailure(response, error);
            logCreationFailure(failure);
            result.complete(VoteLinkResult.failure(failure.userMessage()));
        }, () -> result.complete(VoteLinkResult.failure("Le service de vote s'arrête."))));
        return result;
    }

    void resumePendingPolls() {
        Instant now = Instant.now();
        // Expired entries are pruned first, so only live codes get a poll, each starting after one
        // second.
        pendingStore.prune(now);
        for (VotePendingStore.PendingVote pending : pendingStore.active(VoteSite.SERVEUR_PRIVE, now)) {
            schedulePoll(pending.token(), 1);
        }
    }

    private void schedulePoll(String token, long delaySeconds) {
        if (closed || !VoteTokenCodec.isSafeOpaqueToken(token)) {
            return;
        }
        // compute runs atomically per token. An unfinished future is kept, and a finished or
        // missing one is replaced. The delay is raised to at least one second, so 0 or a negative
        // interval becomes 1 s.
        scheduledPolls.compute(token, (ignored, current) -> {
            if (current != null && !current.isDone()) {
                return current;
            }
            return scheduler.schedule(() -> poll(token), Math.max(1, delaySeconds), TimeUnit.SECONDS);
        });
    }

    private void poll(String token) {
        // The entry is removed first because this future is still running and not done. Without
        // the removal, any schedulePoll from this poll's callbacks would see it as current and
        // schedule nothing.
        scheduledPolls.remove(token);
        if (closed) {
            return;
        }
        Optional<VotePendingStore.PendingVote> pending =
                pendingStore.find(token, VoteSite.SERVEUR_PRIVE, Instant.now());
        // A code the store no longer returns (expired or removed) ends polling for that token.
        if (pending.isEmpty()) {
            pendingStore.prune(Instant.now());
            return;
        }

        URI endpoint = endpoint("votes/otp/" + VoteUrlFactory.pathSegment(token));
        http.get(endpoint).whenComplete((response, error) -> executeOnServer(() -> {
            if (closed) {
                return;
            }
            // The store is checked again after the HTTP round trip, since the code may have
            // expired or been removed meanwhile.
            Optional<VotePendingStore.PendingVote> stillPending =
                    pendingStore.find(token, VoteSite.SERVEUR_PRIVE, Instant.now());
            if (stillPending.isEmpty()) {
                pendingStore.prune(Instant.now());
                return;
            }

            // Network errors and non-2xx replies are retried after the poll interval. There is no
            // retry limit other than the code leaving the store.
            if (error != null || response == null || !response.successful()) {
                schedulePoll(token, config.pollIntervalSeconds);
                return;
            }
            Optional<VotePayloadParser.ServeurPriveConfirmation> confirmation =
                    VotePayloadParser.serveurPriveConfirmation(response.body());
            if (confirmation.isEmpty()) {
                // Vote pas encore confirmé : on continue à l'interroger.
                schedulePoll(token, config.pollIntervalSeconds);
                return;
            }

            // The event id is built from the site name and the token.
            String eventId = VoteTokenCodec.eventId("serveur-prive", token);
            confirmationSink.confirm(
                            stillPending.get().playerUuid(),
                            VoteSite.SERVEUR_PRIVE,
                            eventId,
                            confirmation.get().confirmedAt())
                    .whenComplete((reward, rewardError) -> executeOnServer(() -> finishConfirmation(
                            token, reward, rewardError)));
        }));
    }

    private void finishConfirmation(String token, VoteRewardResult reward, Throwable error) {
        if (closed) {
            return;
        }
        // The pending code is dropped only when the sink reports durable processing. Otherwise the
        // poll runs again and confirm may be called again for the same token and event id.
        if (error == null && reward != null && reward.durablyProcessed()) {
            pendingStore.remove(token);
            scheduledPolls.remove(token);
            return;
        }
        schedulePoll(token, config.pollIntervalSeconds);
    }

    private URI endpoint(String suffix) {
        // The configured server token is encoded as a path segment before being placed in the
        // fixed API base URL.
        String token = VoteUrlFactory.pathSegment(config.serverToken);
        return URI.create("https://serveur-prive.net/api/v1/servers/" + token + "/" + suffix);
    }

    /**
     * Results are handled on the server thread, and nothing runs once closed. If the task is
     * dropped (closed, or execute throws), onDropped runs instead; a rejection while open is logged.
     */
    private void executeOnServer(Runnable task) {
        executeOnServer(task, () -> {});
    }

    private void executeOnServer(Runnable task, Runnable onDropped) {
        // This check is only a snapshot: close may happen after a task is queued, which is why
        // each task also checks closed itself.
        if (closed) {
            onDropped.run();
            return;
        }
        try {
            server.execute(task);
        } catch (RuntimeException exception) {
            if (!closed) {
                RenrenixRpMod.LOGGER.warn("Retour Serveur-Privé ignoré pendant l'arrêt du serveur.");
            }
            onDropped.run();
        }
    }

    static CreationFailure describeCreationFailure(BoundedJsonHttpClient.Response response, Throwable error) {
        // Transport errors are classified before status codes. A wrapped cause is found through
        // relevantCause; for example, a CompletionException wrapping an HttpTimeoutException maps
        // to "timeout". All of these carry status 0.
        if (error != null) {
            Throwable cause = relevantCause(error);
            if (cause instanceof HttpTimeoutException) {
                return new CreationFailure(
                        "La requête Serveur-Privé a expiré. Réessayez dans quelques instants.",
                        "timeout",
                        0);
            }
            if (cause instanceof SSLException) {
                return new CreationFailure(
                        "La connexion sécurisée à Serveur-Privé a échoué. Réessayez dans quelques instants.",
                        "tls_error",
                        0);
            }
            if (cause instanceof ConnectException) {
                return new CreationFailure(
                        "La connexion à Serveur-Privé a échoué. Réessayez dans quelques instants.",
                        "connection_error",
                        0);
            }
            return new CreationFailure(
                    "Serveur-Privé est temporairement indisponible. Réessayez dans quelques instants.",
                    "network_error",
                    0);
        }
        if (response == null) {
            return new CreationFailure(
                    "Serveur-Privé est temporairement indisponible. Réessayez dans quelques instants.",
                    "missing_response",
                    0);
        }

        int status = response.statusCode();
        // 401, 403 and 404 are all reported as a rejected server token pointing the admin to the
        // config key.
        if (status == 401 || status == 403 || status == 404) {
            return configurationFailure("configuration_refused", status);
        }
        if (status == 429) {
            return new CreationFailure(
                    "Serveur-Privé limite temporairement les demandes. Réessayez dans quelques minutes.",
                    "rate_limited",
                    status);
        }
        if (status >= 500 && status <= 599) {
            return new CreationFailure(
                    "Serveur-Privé est temporairement indisponible. Réessayez dans quelques minutes.",
                    "remote_unavailable",
                    status);
        }
        return new CreationFailure(
                "Serveur-Privé a refusé la demande OTP (HTTP " + status + ").",
                status >= 300 && status <= 399 ? "unexpected_redirect" : "http_rejected",
                status);
    }

    static CreationFailure describeCreationPayloadFailure(BoundedJsonHttpClient.Response response) {
        // Used for 2xx replies without a usable OTP. An API body parsed as REJECTED means the
        // token was refused; anything else is an invalid payload.
        int status = response == null ? 0 : response.statusCode();
        if (response != null && VotePayloadParser.serveurPriveOtpResponseState(response.body())
                == VotePayloadParser.ServeurPriveOtpResponseState.REJECTED) {
            return configurationFailure("api_rejected", status);
        }
        return new CreationFailure(
                "Serveur-Privé n'a pas fourni de code de vote valide.",
                "invalid_response",
                status);
    }

    private static CreationFailure configurationFailure(String diagnosticCode, int status) {
        return new CreationFailure(
                "Serveur-Privé a refusé le token serveur. Vérifiez serveurPrive.serverToken, puis faites /voteadmin reload.",
                diagnosticCode,
                status);
    }

    private static Throwable relevantCause(Throwable error) {
        // Walks at most 8 levels of causes and stops on a missing or self-referencing cause. If
        // none of the three known types is found, the last cause visited is returned, which then
        // maps to network_error.
        Throwable current = error;
        for (int depth = 0; depth < 8; depth++) {
            if (current instanceof HttpTimeoutException
                    || current instanceof SSLException
                    || current instanceof ConnectException) {
                return current;
            }
            Throwable cause = current.getCause();
            if (cause == null || cause == current) {
                break;
            }
            current = cause;
        }
        return current;
    }

    private static void logCreationFailure(CreationFailure failure) {
        // A status of 0 marks a failure with no HTTP reply, so the log line omits the status.
        if (failure.httpStatus() > 0) {
            RenrenixRpMod.LOGGER.warn(
                    "Échec de création de l'OTP Serveur-Privé (HTTP {}, diagnostic={}).",
                    failure.httpStatus(),
                    failure.diagnosticCode());
            return;
        }
        RenrenixRpMod.LOGGER.warn(
                "Échec de création de l'OTP Serveur-Privé (diagnostic={}).",
                failure.diagnosticCode());
    }

    record CreationFailure(String userMessage, String diagnosticCode, int httpStatus) {}

    @Override
    public void close() {
        // Polls are cancelled without interrupting them. A poll already running sees closed and
        // stops, and any late HTTP or reward result is dropped by executeOnServer.
        closed = true;
        for (ScheduledFuture<?> future : scheduledPolls.values()) {
            future.cancel(false);
        }
        scheduledPolls.clear();
    }
}
