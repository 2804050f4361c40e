/*
 * Sends stop or restart power actions for one configured server to a remote HTTP API and reports
 * each attempt as a Delivery value rather than an exception. resolveConfiguration reads the server
 * id and bearer token from system properties first and environment variables second, and
 * classifies the outcome as DISABLED, READY or INVALID. fromRuntime builds a real HTTP transport
 * only when the outcome is READY. dispatch turns a READY configuration into a PUT request through
 * buildRequest, sends it through the Transport, and maps the asynchronous status code or error to
 * ACCEPTED, REJECTED or FAILED. After close, dispatch on a READY client answers FAILED without
 * sending anything.
 */
package fr.renrenix.rp.data;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

final class MinestratorPowerActionClient implements AutoCloseable {
    static final String SERVER_ID_PROPERTY = "renrenix.minestrator.serverId";
    static final String API_TOKEN_PROPERTY = "renrenix.minestrator.apiToken";
    static final String SERVER_ID_ENV = "RENRENIX_MINESTRATOR_SERVER_ID";
    static final String API_TOKEN_ENV = "RENRENIX_MINESTRATOR_API_TOKEN";
    /**
     * Connect timeout for the HttpClient built in fromRuntime; REQUEST_TIMEOUT separately bounds
     * each request through buildRequest.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2);
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(4);

    private static final String API_ORIGIN = "https://mine.sttr.io";
    /**
     * A token longer than this many characters makes resolveConfiguration report INVALID.
     */
    private static final int MAXIMUM_TOKEN_LENGTH = 1_024;
    /**
     * Shared by every client in the JVM, so each HTTP thread name gets a distinct, increasing
     * suffix.
     */
    private static final AtomicInteger THREAD_SEQUENCE = new AtomicInteger();

    private final ConfigurationResolution resolution;
    private final Transport transport;
    /**
     * Run by the first close only; it is a no-op when no executor was created.
     */
    private final Runnable closeTransport;
    /**
     * Volatile so that a close on one thread is seen by dispatch running on another.
     */
    private volatile boolean closed;

    @FunctionalInterface
    interface Transport {
        /**
         * Completes with the HTTP status code. dispatch turns a thrown RuntimeException, a null
         * stage or an exceptionally completed stage into FAILED.
         */
        CompletionStage<Integer> send(HttpRequest request);
    }

    enum PowerAction {
        STOP("stop"),
        RESTART("restart");

        /**
         * The value requestJson writes into the request body.
         */
        private final String apiValue;

        PowerAction(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    /**
     * DISABLED when both values are absent, INVALID for partial or malformed values, READY when
     * both are present and valid.
     */
    enum ConfigurationState {
        DISABLED,
        READY,
        INVALID
    }

    private MinestratorPowerActionClient(ConfigurationResolution resolution, Transport transport, Runnable closeTransport) {
        this.resolution = Objects.requireNonNull(resolution, "resolution");
        this.transport = transport;
        // A null close action becomes a no-op, so close can run it unconditionally.
        this.closeTransport = closeTransport == null ? () -> { } : closeTransport;
    }

    /**
     * When the resolution is not READY, no thread or HttpClient is created. The returned client
     * has no transport, so dispatch answers NOT_CONFIGURED and close only sets the flag.
     */
    static MinestratorPowerActionClient fromRuntime() {
        ConfigurationResolution resolution = resolveConfiguration(System::getProperty, System::getenv);
        if (!resolution.ready()) {
            return new MinestratorPowerActionClient(resolution, null, null);
        }

        // A single daemon thread runs the HttpClient's asynchronous work, and shutdownNow on it is
        // the close action passed below.
        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory());
        HttpClient http = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .executor(executor)
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_2)
            .build();
        // Response bodies are discarded, so only the status code reaches dispatch.
        Transport transport = request -> http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .thenApply(HttpResponse::statusCode);
        return new MinestratorPowerActionClient(resolution, transport, executor::shutdownNow);
    }

    /**
     * Accepts any transport without a close action, so close only sets the closed flag.
     */
    static MinestratorPowerActionClient withTransport(ConfigurationResolution resolution, Transport transport) {
        return new MinestratorPowerActionClient(resolution, transport, null);
    }

    ConfigurationResolution resolution() {
        return resolution;
    }

    /**
     * The checks run in order: configuration, closed flag, request build, then send. An
     * unconfigured client therefore reports NOT_CONFIGURED even after close.
     */
    CompletionStage<Delivery> dispatch(PowerAction action) {
        Objects.requireNonNull(action, "action");
        if (!resolution.ready()) {
            return CompletableFuture.completedFuture(Delivery.notConfigured());
        }
        if (closed || transport == null) {
            return CompletableFuture.completedFuture(Delivery.failed("ClientClosed"));
        }

        final HttpRequest request;
        // Any RuntimeException raised while building the request becomes FAILED, named after the
        // exception's simple class name.
        try {
            request = buildRequest(resolution.configuration(), action);
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(Delivery.failed(failureType(exception)));
        }

        final CompletionStage<Integer> response;
        // A transport that throws synchronously is reported the same way as one whose stage fails.
        try {
            response = transport.send(request);
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(Delivery.failed(failureType(exception)));
        }
        if (response == null) {
            return CompletableFuture.completedFuture(Delivery.failed("NullTransport"));
        }

        // A separate future is completed from whenComplete, so transport errors arrive as FAILED
        // values rather than exceptional completion. For example, status 204 gives ACCEPTED with
        // 204, 404 gives REJECTED with 404, and a null status gives REJECTED with -1.
        CompletableFuture<Delivery> delivery = new CompletableFuture<>();
        response.whenComplete((statusCode, error) -> {
            if (error != null) {
                delivery.complete(Delivery.failed(failureType(error)));
            } else if (statusCode != null && acceptedStatus(statusCode)) {
                delivery.complete(Delivery.accepted(statusCode));
            } else {
                delivery.complete(Delivery.rejected(statusCode == null ? -1 : statusCode));
            }
        });
        return delivery;
    }

    @Override
    public void close() {
        // Repeated sequential calls return here, so the close action runs only on the first call.
        if (closed) {
            return;
        }
        closed = true;
        closeTransport.run();
    }

    /**
     * For each value, a non-blank property wins over the environment, and a lookup that throws
     * counts as absent. For example, property server id " 42 " plus an environment token "abc"
     * gives READY for server 42. A server id of "0", "-5" or "12a" gives INVALID, as does a token
     * containing a space or control character or longer than 1024 characters.
     */
    static ConfigurationResolution resolveConfiguration(Function<String, String> propertyLookup,
                                                       Function<String, String> environmentLookup) {
        Objects.requireNonNull(propertyLookup, "propertyLookup");
        Objects.requireNonNull(environmentLookup, "environmentLookup");

        String rawServerId = configuredValue(
            safeLookup(propertyLookup, SERVER_ID_PROPERTY),
            safeLookup(environmentLookup, SERVER_ID_ENV));
        String apiToken = configuredValue(
            safeLookup(propertyLookup, API_TOKEN_PROPERTY),
            safeLookup(environmentLookup, API_TOKEN_ENV));

        if (rawServerId.isEmpty() && apiToken.isEmpty()) {
            return ConfigurationResolution.disabled("identifiant serveur et jeton API absents");
        }
        // Exactly one value present is reported as INVALID rather than DISABLED.
        if (rawServerId.isEmpty() || apiToken.isEmpty()) {
            return ConfigurationResolution.invalid("configuration partielle : identifiant serveur et jeton API sont tous deux requis");
        }

        long serverId;
        try {
            // parseLong accepts a leading plus, so "+7" yields 7. An id too large for a long
            // throws and is reported as INVALID.
            serverId = Long.parseLong(rawServerId);
        } catch (NumberFormatException ignored) {
            return ConfigurationResolution.invalid("l'identifiant serveur doit être un entier positif");
        }
        if (serverId <= 0) {
            return ConfigurationResolution.invalid("l'identifiant serveur doit être un entier positif");
        }
        if (!validBearerToken(apiToken)) {
            return ConfigurationResolution.invalid("le jeton API contient des caractères interdits ou dépasse la taille autorisée");
        }
        return ConfigurationResolution.ready(new Configuration(serverId, apiToken));
    }

    /**
     * For serverId 42 and RESTART, this builds a PUT to path /server/42/poweraction with body
     * {"poweraction":"restart"} and the token sent as a Bearer Authorization header.
     */
    static HttpRequest buildRequest(Configuration configuration, PowerAction action) {
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(action, "action");
        URI endpoint = URI.create(API_ORIGIN + "/server/" + configuration.serverId() + "/poweraction");
        byte[] body = requestJson(action).getBytes(StandardCharsets.UTF_8);
        return HttpRequest.newBuilder(endpoint)
            .timeout(REQUEST_TIMEOUT)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + configuration.apiToken())
            .header("Content-Type", "application/json")
            .header("User-Agent", "Renrenix-RP-MineStrator/1")
            .PUT(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();
    }

    static String requestJson(PowerAction action) {
        // Concatenated without escaping; apiValue only ever holds the fixed enum constants.
        return "{\"poweraction\":\"" + action.apiValue + "\"}";
    }

    static boolean acceptedStatus(int statusCode) {
        // Only 2xx counts as accepted. Because redirects are never followed, a 3xx response
        // reaches dispatch as REJECTED.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * A null or whitespace-only property falls through to the environment value, which is stripped
     * the same way. When both are absent, the result is an empty string.
     */
    private static String configuredValue(String propertyValue, String environmentValue) {
        String property = stripped(propertyValue);
        return property.isEmpty() ? stripped(environmentValue) : property;
    }

    /**
     * LinkageError is caught as well, so a lookup failing that way also counts as absent instead
     * of aborting resolution.
     */
    private static String safeLookup(Function<String, String> lookup, String key) {
        try {
            return lookup.apply(key);
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static String stripped(String value) {
        return value == null ? "" : value.strip();
    }

    private static boolean validBearerToken(String token) {
        // Rejecting whitespace and ISO control characters keeps tabs, spaces and line breaks out
        // of the Authorization header value.
        return !token.isEmpty()
            && token.length() <= MAXIMUM_TOKEN_LENGTH
            && token.chars().noneMatch(Character::isWhitespace)
            && token.chars().noneMatch(Character::isISOControl);
    }

    private static String failureType(Throwable error) {
        Throwable current = error;
        // Unwraps nested CompletionException layers to name the underlying cause. For example, a
        // CompletionException wrapping HttpTimeoutException yields "HttpTimeoutException".
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        String simpleName = current.getClass().getSimpleName();
        // Anonymous classes have a blank simple name and are mapped to the generic label.
        return simpleName.isBlank() ? "NetworkFailure" : simpleName;
    }

    private static ThreadFactory daemonThreadFactory() {
        return runnable -> {
            Thread thread = new Thread(runnable, "renrenix-minestrator-http-" + THREAD_SEQUENCE.incrementAndGet());
            // Daemon threads do not keep the JVM alive if close is never called.
            thread.setDaemon(true);
            // Uncaught errors on these threads are silently ignored.
            thread.setUncaughtExceptionHandler((ignored, error) -> { });
            return thread;
        };
    }

    /**
     * Carries configuration only for READY. The diagnostic is a human-readable explanation, and a
     * null diagnostic becomes an empty string.
     */
    static final class ConfigurationResolution {
        private final ConfigurationState state;
        private final Configuration configuration;
        private final String diagnostic;

        private ConfigurationResolution(ConfigurationState state, Configuration configuration, String diagnostic) {
            this.state = Objects.requireNonNull(state, "state");
            this.configuration = configuration;
            this.diagnostic = diagnostic == null ? "" : diagnostic;
        }

        static ConfigurationResolution disabled(String diagnostic) {
            return new ConfigurationResolution(ConfigurationState.DISABLED, null, diagnostic);
        }

        static ConfigurationResolution invalid(String diagnostic) {
            return new ConfigurationResolution(ConfigurationState.INVALID, null, diagnostic);
        }

        static ConfigurationResolution ready(Configuration configuration) {
            return new ConfigurationResolution(ConfigurationState.READY, Objects.requireNonNull(configuration, "configuration"),
                "configuration valide pour le serveur #" + configuration.serverId());
        }

        ConfigurationState state() {
            return state;
        }

        boolean ready() {
            // Checks both the state and the field, so configuration() can rely on this test.
            return state == ConfigurationState.READY && configuration != null;
        }

        Configuration configuration() {
            // Throws for DISABLED or INVALID; dispatch checks ready() before calling this.
            if (!ready()) {
                throw new IllegalStateException("Configuration MineStrator indisponible");
            }
            return configuration;
        }

        String diagnostic() {
            return diagnostic;
        }
    }

    static final class Configuration {
        private final long serverId;
        private final String apiToken;

        private Configuration(long serverId, String apiToken) {
            this.serverId = serverId;
            this.apiToken = Objects.requireNonNull(apiToken, "apiToken");
        }

        long serverId() {
            return serverId;
        }

        String apiToken() {
            return apiToken;
        }

        @Override
        public String toString() {
            return "Configuration[serverId=" + serverId + ", apiToken=<redacted>]";
        }
    }

    enum Outcome {
        ACCEPTED,
        REJECTED,
        FAILED,
        NOT_CONFIGURED
    }

    /**
     * statusCode is -1 whenever no HTTP status exists: for FAILED, for NOT_CONFIGURED, and for a
     * REJECTED built from a null status. failureType is non-empty only for FAILED.
     */
    record Delivery(Outcome outcome, int statusCode, String failureType) {
        static Delivery accepted(int statusCode) {
            return new Delivery(Outcome.ACCEPTED, statusCode, "");
        }

        static Delivery rejected(int statusCode) {
            return new Delivery(Outcome.REJECTED, statusCode, "");
        }

        static Delivery failed(String failureType) {
            // A null failure type falls back to "NetworkFailure", matching failureType's fallback.
            return new Delivery(Outcome.FAILED, -1, failureType == null ? "NetworkFailure" : failureType);
        }

        static Delivery notConfigured() {
            return new Delivery(Outcome.NOT_CONFIGURED, -1, "");
        }

        boolean accepted() {
            return outcome == Outcome.ACCEPTED;
        }
    }
}
