/*
 * Turns UI action calls into JavaScript promises whose settlement happens only inside drain. call
 * asks the bridge for an action request: synchronous actions yield true at once, while
 * asynchronous ones get an id, a pending promise and a deadline stored in the pending map. The
 * response's completion callback only appends a Completion to a concurrent queue. drain then polls
 * that queue, resolving or rejecting each matching promise, and afterwards cancels and rejects
 * entries past their deadline. close rejects every remaining promise and makes later call and
 * drain throw.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.action.UiAsyncActionRegistry;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsArray;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsPromise;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsPromiseRuntime;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Deterministic client-side integration for asynchronous UI actions.
 *
 * <p>
 * Responses are retained in a queue and settled only through
 * {@link #drain(long)}, so no response callback can interleave with user
 * JavaScript. The returned promise is runtime-owned and therefore traced by
 * the heap and rejected on close.</p>
 */
public final class UiAsyncActionCoordinator implements AutoCloseable {
    /**
     * Limits enforced by encode on nesting depth, entries per map or list, and characters per
     * string; exceeding any of them rejects the promise as a malformed response.
     */
    private static final int MAX_DEPTH = 8;
    private static final int MAX_COLLECTION = 256;
    private static final int MAX_STRING = 16_384;

    private final JsHeap heap;
    private final JsPromiseRuntime promises;
    private final RenrenixUiJsBridge bridge;
    /**
     * Insertion-ordered map from action id to its unsettled promise; call, drain, traceHeap and
     * close use it, but the response callback never does.
     */
    private final LinkedHashMap<Long, Pending> pending = new LinkedHashMap<>();
    /**
     * Filled by response callbacks, which may run on whatever thread completes the stage, and
     * emptied only by drain.
     */
    private final ConcurrentLinkedQueue<Completion> completions = new ConcurrentLinkedQueue<>();
    private long nextId = 1L;
    /**
     * Volatile because response callbacks read it to stop queueing once close has run.
     */
    private volatile boolean closed;

    /** Creates a coordinator bound to one screen heap/promise runtime. */
    public UiAsyncActionCoordinator(
            JsHeap heap,
            JsPromiseRuntime promises,
            RenrenixUiJsBridge bridge
    ) {
        this.heap = Objects.requireNonNull(heap, "heap");
        this.promises = Objects.requireNonNull(promises, "promises");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    /**
     * Calls the action.  Synchronous actions return {@code true}; declared
     * asynchronous actions return a pending JavaScript {@code Promise}.
     */
    public JsValue call(String name, JsValue payload, boolean userGesture, long nowNanos) {
        requireOpen();
        RenrenixUiJsBridge.ActionRequest request = bridge.actionRequest(
                name,
                payload,
                userGesture,
                Math.max(0L, nowNanos)
        );
        // Synchronous actions get true right away, with no id, promise or pending entry.
        if (!request.asynchronous()) {
            return JsBoolean.TRUE;
        }
        long id = nextId();
        JsPromise promise = promises.pending();
        UiAsyncActionRegistry.PendingAction action = request.pending();
        // Converts milliseconds to nanoseconds without wrapping, so 5000 ms gives 5_000_000_000
        // ns, and a huge timeout caps at Long.MAX_VALUE instead of turning negative.
        long timeoutNanos = saturatingMultiply(action.timeoutMillis(), 1_000_000L);
        // With now 100 and a 5000 ms timeout, the deadline is 5_000_000_100 ns; a zero timeout
        // makes the deadline equal to now.
        long deadline = saturatingAdd(Math.max(0L, nowNanos), timeoutNanos);
        Pending state = new Pending(promise, action.cancellationTarget(), deadline);
        pending.put(id, state);
        // Whether the response completes now or later, this callback only queues the outcome, so
        // the promise never settles before call returns.
        action.response().whenComplete((result, failure) -> {
            if (!closed) {
                completions.add(new Completion(id, result, unwrap(failure)));
            }
        });
        return promise;
    }

    /** Settles queued completions, then timed-out actions; returns the number settled. */
    public int drain(long nowNanos) {
        requireOpen();
        int settled = 0;
        Completion completion;
        while ((completion = completions.poll()) != null) {
            Pending state = pending.remove(completion.id());
            // No entry means the action already timed out, so a late response is discarded and not
            // counted.
            if (state == null) {
                continue;
            }
            settled++;
            if (completion.failure() != null) {
                promises.reject(state.promise(), error("ActionError", completion.failure()));
                continue;
            }
            // encode throws on oversized, too deep, non-finite or unsupported data, and that
            // rejects the promise as malformed instead of resolving it with partial data.
            try {
                promises.resolve(state.promise(), encode(completion.result(), 0));
            } catch (RuntimeException malformed) {
                promises.reject(state.promise(), error("MalformedActionResponse", malformed));
            }
        }

        long now = Math.max(0L, nowNanos);
        // Ids are collected first because removing entries while forEach walks the map would throw
        // ConcurrentModificationException.
        List<Long> timedOut = new ArrayList<>();
        pending.forEach((id, state) -> {
            // The comparison is inclusive, so an action with a zero timeout times out on the first
            // drain whose clock is at or after the call time.
            if (now >= state.deadlineNanos()) {
                timedOut.add(id);
            }
        });
        for (Long id : timedOut) {
            Pending state = pending.remove(id);
            if (state == null) {
                continue;
            }
            settled++;
            // The response stage is cancelled before the promise is rejected, so a late result is
            // not queued for an id that no longer exists.
            cancel(state.cancellationTarget());
            promises.reject(state.promise(), heap.string("TimeoutError: asynchronous UI action timed out"));
        }
        return settled;
    }

    /** Number of action promises not yet settled by {@link #drain(long)}. */
    public int pendingCount() {
        return pending.size();
    }

    /** Enables the heap collector/inspector to trace runtime-owned action promises. */
    public void traceHeap(Consumer<JsValue> visitor) {
        Objects.requireNonNull(visitor, "visitor");
        // Only promises still in the map are reported; a promise settled by drain or close is no
        // longer traced here.
        pending.values().forEach(state -> visitor.accept(state.promise()));
    }

    @Override
    public void close() {
        // Repeated calls do nothing, so each pending promise is rejected at most once.
        if (closed) {
            return;
        }
        closed = true;
        // Queued completions are dropped, because none of them may settle a promise after the
        // abort rejection.
        completions.clear();
        for (Pending state : pending.values()) {
            cancel(state.cancellationTarget());
            promises.reject(state.promise(), heap.string("AbortError: screen runtime closed"));
        }
        pending.clear();
    }

    /**
     * Recursively converts a response value of null, String, Boolean, Number, Map or List into
     * heap values, with depth 0 for the top level.
     */
    private JsValue encode(Object value, int depth) {
        // Depth 0 is the top level, so nine nested levels, 0 through 8, pass and a tenth throws.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Async action response nesting is too deep");
        }
        if (value == null) {
            return JsNull.INSTANCE;
        }
        if (value instanceof String text) {
            if (text.length() > MAX_STRING) {
                throw new IllegalArgumentException("Async action response string is too long");
            }
            return heap.string(text);
        }
        if (value instanceof Boolean bool) {
            return JsBoolean.of(bool);
        }
        if (value instanceof Number number) {
            double finite = number.doubleValue();
            if (!Double.isFinite(finite)) {
                throw new IllegalArgumentException("Async action response number is not finite");
            }
            return new JsNumber(finite);
        }
        if (value instanceof Map<?, ?> map) {
            if (map.size() > MAX_COLLECTION) {
                throw new IllegalArgumentException("Async action response object is too large");
            }
            JsObject object = heap.object();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys must be non-blank Strings of at most 96 characters; any other key fails the
                // whole response.
                if (!(entry.getKey() instanceof String key) || key.isBlank() || key.length() > 96) {
                    throw new IllegalArgumentException("Async action response has an invalid object key");
                }
                object.set(key, encode(entry.getValue(), depth + 1));
            }
            return object;
        }
        if (value instanceof List<?> list) {
            if (list.size() > MAX_COLLECTION) {
                throw new IllegalArgumentException("Async action response array is too large");
            }
            JsArray array = heap.array();
            // Every item is encoded before the single push, so a failing element leaves the array
            // empty.
            ArrayList<JsValue> encoded = new ArrayList<>(list.size());
            for (Object item : list) {
                encoded.add(encode(item, depth + 1));
            }
            array.push(encoded);
            return array;
        }
        // Any other type, such as a Set or an array, is rejected.
        throw new IllegalArgumentException("Unsupported async action response type: "
                + value.getClass().getSimpleName());
    }

    private JsValue error(String name, Throwable failure) {
        // A failure without a message uses its class name, giving for example "ActionError:
        // IllegalStateException".
        String message = failure == null
                ? "unknown failure"
                : Objects.requireNonNullElse(failure.getMessage(), failure.getClass().getSimpleName());
        // A 600-character message keeps only its first 512 characters.
        if (message.length() > 512) {
            message = message.substring(0, 512);
        }
        return heap.string(name + ": " + message);
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        // Peels wrappers, so CompletionException wrapping ExecutionException wrapping IOException
        // yields the IOException; a wrapper without a cause is returned as it is.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static void cancel(CompletionStage<?> stage) {
        try {
            // cancel(false) does not interrupt running work; toCompletableFuture may throw
            // UnsupportedOperationException, which is caught here.
            stage.toCompletableFuture().cancel(false);
        } catch (RuntimeException ignored) {
            // Stages that cannot be cancelled are left as they are.
        }
    }

    private long nextId() {
        // Once the counter passes Long.MAX_VALUE it turns negative; that case returns 1 and sets
        // the next id to 2.
        long value = nextId++;
        if (value <= 0L) {
            nextId = 2L;
            return 1L;
        }
        return value;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Async UI action coordinator is closed");
        }
    }

    private static long saturatingAdd(long left, long right) {
        // Adding 1 to Long.MAX_VALUE - 1 overflows, so that case returns Long.MAX_VALUE instead.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static long saturatingMultiply(long left, long right) {
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // With right 1_000_000, any left above 9_223_372_036_854 saturates.
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }

    private record Pending(JsPromise promise, CompletionStage<?> cancellationTarget, long deadlineNanos) {
    }

    /**
     * result is null when failure is set, and failure is null on success.
     */
    private record Completion(long id, Map<String, Object> result, Throwable failure) {
    }
}
