/*
 * Sends GET or JSON POST requests over HTTPS only and reads each reply into a byte array with a
 * size cap. Each call checks the URI and optional bearer token, builds the request, and sends it
 * asynchronously with a streamed body. Once headers arrive, reading the body is handed to the
 * shared executor. If the caller cancels the returned stage, the open body stream is closed and
 * the in-flight exchange is cancelled. Every path closes the body, whether the read succeeds,
 * fails, is rejected by the executor or is cancelled.
 */
package fr.renrenix.rp.vote.integration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/** Client HTTPS minimal pour des réponses JSON de taille bornée. */
class BoundedJsonHttpClient {

    /** Corps sortant maximal. */
    private static final int MAXIMUM_REQUEST_BYTES = 128 * 1024;

    private final HttpClient client;
    /**
     * Runs both the client's internal tasks and the blocking body reads, so reads do not occupy
     * the thread that completes the HTTP future.
     */
    private final Executor executor;
    private final Duration requestTimeout;
    /**
     * Size cap on the body, checked against Content-Length and against the bytes actually read.
     */
    private final int maximumResponseBytes;

    BoundedJsonHttpClient(VoteIntegrationConfig.Network config, Executor executor) {
        this.executor = executor;
        requestTimeout = Duration.ofSeconds(config.requestTimeoutSeconds);
        maximumResponseBytes = config.maximumResponseBytes;
        // Redirects are never followed, so a 3xx reaches callers as a plain response. HTTP/2 is
        // only the preferred version.
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.connectTimeoutSeconds))
                .executor(executor)
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_2)
                .build();
    }

    CompletionStage<Response> get(URI uri) {
        // An empty token means no Authorization header is sent.
        return send(uri, "GET", "", null);
    }

    CompletionStage<Response> get(URI uri, String bearerToken) {
        return send(uri, "GET", bearerToken, null);
    }

    CompletionStage<Response> postJson(URI uri, String bearerToken, byte[] jsonBody) {
        // Rejects null, empty, and bodies over 131072 bytes before any network work; the failure
        // comes back as a failed stage rather than a thrown exception.
        if (jsonBody == null || jsonBody.length == 0 || jsonBody.length > MAXIMUM_REQUEST_BYTES) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Corps JSON sortant invalide"));
        }
        // The array is cloned so that changes the caller makes after this call cannot alter the
        // bytes being sent.
        return send(uri, "POST", bearerToken, jsonBody.clone());
    }

    private CompletionStage<Response> send(URI uri, String method, String bearerToken, byte[] jsonBody) {
        if (!validHttpsUri(uri)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Seul HTTPS est autorisé"));
        }
        // Null and empty tokens skip validation and send no header. Only non-empty tokens must
        // pass the format check.
        if (bearerToken != null && !bearerToken.isEmpty() && !validBearerToken(bearerToken)) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Jeton Authorization invalide"));
        }

        final HttpRequest request;
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .header("User-Agent", "Renrenix-RP-Vote/1");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }
            if ("POST".equals(method)) {
                builder.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(jsonBody));
            } else {
                builder.GET();
            }
            request = builder.build();
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Requête HTTPS invalide"));
        }
        final CompletableFuture<HttpResponse<InputStream>> source;
        try {
            // The body handler returns the response as soon as headers arrive, leaving the body as
            // an unread stream that this method must close.
            source = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(new IllegalStateException("Envoi HTTPS impossible"));
        }
        CompletableFuture<Response> result = new CompletableFuture<>();
        // Holds the body stream while it may still need closing on cancellation. It is cleared
        // once the read has taken ownership and finished.
        AtomicReference<InputStream> activeBody = new AtomicReference<>();
        // Only cancellation matters here. A normal or exceptional completion means the read path
        // has already handled the stream.
        result.whenComplete((ignored, error) -> {
            if (result.isCancelled()) {
                closeQuietly(activeBody.getAndSet(null));
                source.cancel(true);
            }
        });
        source.whenComplete((response, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            InputStream body = response.body();
            // The body is published before the cancel check, so a cancel racing with this callback
            // is still seen by one side and the stream gets closed.
            activeBody.set(body);
            if (result.isCancelled()) {
                closeQuietly(activeBody.getAndSet(null));
                return;
            }
            try {
                // Reading the body blocks, so it runs on the executor instead of inside the
                // completion callback.
                executor.execute(() -> {
                    if (result.isCancelled()) {
                        closeQuietly(activeBody.getAndSet(null));
                        return;
                    }
                    try {
                        result.complete(readBounded(response));
                    } catch (RuntimeException readException) {
                        result.completeExceptionally(readException);
                    } finally {
                        // compareAndSet clears only this body, so a stream already taken by the
                        // cancel handler is left alone.
                        activeBody.compareAndSet(body, null);
                    }
                });
            } catch (RuntimeException executorException) {
                // If the executor refuses the task, no read will ever close the stream, so it is
                // closed here before failing the result.
                closeQuietly(activeBody.getAndSet(null));
                result.completeExceptionally(new IllegalStateException("Lecture HTTPS interrompue"));
            }
        });
        return result;
    }

    private static boolean validHttpsUri(URI uri) {
        return uri != null
                && uri.isAbsolute()
                && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null;
    }

    private static boolean validBearerToken(String token) {
        // Caps the token at 1024 characters and rejects any whitespace or ISO control character,
        // including CR and LF, so the value stays a single header token.
        return token.length() <= 1024
                && token.chars().noneMatch(Character::isWhitespace)
                && token.chars().noneMatch(Character::isISOControl);
    }

    /** Lit au plus `maximumResponseBytes` et ferme le flux HTTP quoi qu'il arrive. */
    private Response readBounded(HttpResponse<InputStream> response) {
        long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream stream = response.body()) {
            // A declared length over the cap fails before any byte is read. A missing header
            // yields -1 and relies on the read check below.
            if (declaredLength > maximumResponseBytes) {
                throw new IllegalArgumentException("Réponse HTTP trop volumineuse");
            }
            // Reads one byte past the cap to detect overflow. With a cap of 65536, a 65537-byte
            // result means the body was too large, while exactly 65536 is accepted.
            byte[] body = stream.readNBytes(maximumResponseBytes + 1);
            if (body.length > maximumResponseBytes) {
                throw new IllegalArgumentException("Réponse HTTP trop volumineuse");
            }
            return new Response(response.statusCode(), body);
        } catch (IOException exception) {
            throw new IllegalStateException("Lecture de la réponse HTTP impossible", exception);
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    record Response(int statusCode, byte[] body) {

        boolean successful() {
            // Any 2xx counts as success. For example, 204 passes, while 302 and 404 do not.
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
