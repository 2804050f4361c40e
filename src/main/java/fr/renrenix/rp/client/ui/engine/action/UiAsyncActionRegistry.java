/*
 * Keeps named asynchronous handlers, each with its own timeout, and starts them on request. begin
 * returns a PendingAction that pairs a derived stage of validated immutable results with the
 * timeout and the handler's own stage. The timeout is only validated and carried here, for
 * whatever awaits the response. Action names and result keys must both match one pattern after
 * trimming, and an unsubscribe removes a name only while it still maps to that same registration.
 */
package fr.renrenix.rp.client.ui.engine.action;

import fr.renrenix.rp.client.ui.engine.UiSubscription;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Pattern;

/**
 * Registry of named async actions. Results are copied into immutable maps keyed by validated names.
 */
public final class UiAsyncActionRegistry {
    /**
     * One letter or digit, then at most 95 more letters, digits, dots, underscores or hyphens, so
     * 96 characters at most: "a.b-c" passes, "_x" and "" do not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,95}");
    private static final int MAX_RESULT_ENTRIES = 256;
    private static final long DEFAULT_TIMEOUT_MILLIS = 10_000L;
    private static final long MAX_TIMEOUT_MILLIS = 60_000L;
    private final Map<String, Registration> actions = new LinkedHashMap<>();

    public UiSubscription register(String actionName, UiAsyncActionHandler handler) {
        return register(actionName, DEFAULT_TIMEOUT_MILLIS, handler);
    }

    public UiSubscription register(
            String actionName,
            long timeoutMillis,
            UiAsyncActionHandler handler
    ) {
        String name = requireName(actionName);
        UiAsyncActionHandler safeHandler = Objects.requireNonNull(handler, "handler");
        // Bounds are inclusive: 1 and 60000 are accepted, 0 and 60001 rejected.
        if (timeoutMillis < 1L || timeoutMillis > MAX_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException(
                    "Async UI action timeout must be between 1 and "
                            + MAX_TIMEOUT_MILLIS + " ms"
            );
        }
        Registration registration = new Registration(safeHandler, timeoutMillis);
        // A new Registration is made on each call, so the identity check below tells
        // re-registrations apart even when they reuse the same handler.
        if (actions.putIfAbsent(name, registration) != null) {
            throw new IllegalArgumentException(
                    "An async UI action is already registered as " + name
            );
        }
        return UiSubscription.once(() -> {
            if (actions.get(name) == registration) {
                actions.remove(name);
            }
        });
    }

    public Optional<CompletionStage<Map<String, Object>>> dispatch(
            String actionName,
            UiActionContext context
    ) {
        return begin(actionName, context).map(PendingAction::response);
    }

    public Optional<PendingAction> begin(String actionName, UiActionContext context) {
        // The lookup trims but does not apply the name pattern; a name that does not match simply
        // finds nothing.
        Registration registration = actions.get(Objects.requireNonNullElse(actionName, "").trim());
        if (registration == null) {
            return Optional.empty();
        }

        CompletionStage<? extends Map<String, ?>> stage;
        // A synchronous RuntimeException, or a null stage via requireNonNull, becomes a failed
        // stage, so callers meet every failure through the returned stage.
        try {
            stage = Objects.requireNonNull(
                    registration.handler().execute(Objects.requireNonNull(context, "context")),
                    "async UI action returned a null CompletionStage"
            );
        } catch (RuntimeException failure) {
            stage = CompletableFuture.failedFuture(failure);
        }

        // The handler's stage is kept separately as the cancellation target, since cancelling the
        // thenApply-derived response does not cancel the stage it was derived from.
        return Optional.of(new PendingAction(
                stage.thenApply(UiAsyncActionRegistry::immutableResult),
                registration.timeoutMillis(),
                stage
        ));
    }

    public boolean contains(String actionName) {
        return actions.containsKey(Objects.requireNonNullElse(actionName, "").trim());
    }

    public Set<String> actionNames() {
        return Set.copyOf(actions.keySet());
    }

    public void clear() {
        actions.clear();
    }

    private static Map<String, Object> immutableResult(Map<String, ?> result) {
        Map<String, ?> safe = Objects.requireNonNullElse(result, Map.of());
        // The size check runs before copying: 256 entries pass, 257 fail the response stage.
        if (safe.size() > MAX_RESULT_ENTRIES) {
            throw new IllegalArgumentException(
                    "Async UI action result exceeds " + MAX_RESULT_ENTRIES + " entries"
            );
        }

        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        // Each key is trimmed and checked against the pattern; keys that differ only by
        // surrounding whitespace collapse into one, with the later value winning.
        safe.forEach((key, value) -> copy.put(
                requireName(key),
                value
        ));
        return Collections.unmodifiableMap(copy);
    }

    private static String requireName(String value) {
        String name = Objects.requireNonNullElse(value, "").trim();
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid async UI name: " + name);
        }
        return name;
    }

    public record PendingAction(
            CompletionStage<Map<String, Object>> response,
            long timeoutMillis,
            CompletionStage<?> cancellationTarget
    ) {
        /**
         * With no separate source stage, cancellation targets the response itself.
         */
        public PendingAction(CompletionStage<Map<String, Object>> response, long timeoutMillis) {
            this(response, timeoutMillis, response);
        }

        /**
         * The timeout range is checked again here, so a PendingAction built outside register must
         * also stay within 1 to 60000 ms.
         */
        public PendingAction {
            response = Objects.requireNonNull(response, "response");
            cancellationTarget = Objects.requireNonNull(
                    cancellationTarget,
                    "cancellationTarget"
            );
            if (timeoutMillis < 1L || timeoutMillis > MAX_TIMEOUT_MILLIS) {
                throw new IllegalArgumentException("Invalid async action timeout");
            }
        }
    }

    private record Registration(UiAsyncActionHandler handler, long timeoutMillis) {
    }
}
