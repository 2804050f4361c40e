/*
 * Mediates every call a UI script makes into privileged client features: named bindings,
 * registered actions, sounds and a close request. While the bridge is PREPARING, setup calls add
 * entries to three name-keyed maps. activate moves it to ACTIVE, after which the maps cannot
 * change, and close empties them and moves to CLOSED. Reads work in any state except CLOSED, while
 * writes, actions, sounds and close requests require ACTIVE. Each call validates its name against
 * a pattern, charges the script budget when a turn is running, and converts runtime failures from
 * action, sound and close callbacks into script errors with messages capped in length.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.action.UiActionRegistry;
import fr.renrenix.rp.client.ui.engine.action.UiAsyncActionRegistry;
import fr.renrenix.rp.client.ui.engine.binding.ObservableValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Strict allowlist of the only privileged objects exposed to JavaScript.
 *
 * <p>The bridge is prepared first and then activated. Reads and writes are charged to the
 * {@link ScriptBudget} while a turn is active, and every action crosses a typed payload
 * schema plus user-gesture and rate gates.</p>
 */
public final class RenrenixUiJsBridge implements AutoCloseable {

    /**
     * The first character must be a letter or digit, followed by up to 95 letters, digits, dots,
     * underscores or hyphens, so 1 to 96 characters in all; for example "shop.buy-item" passes,
     * while ".hidden" and the empty string fail.
     */
    private static final Pattern EXPOSED_NAME =
        Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,95}");

    /**
     * Requires a lowercase namespace of 1 to 64 characters, a colon, then a lowercase path of 1 to
     * 128 characters that may contain slashes; "ui:click/soft" matches, while "UI:click" does not.
     */
    private static final Pattern SOUND_NAME =
        Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9/._-]{1,128}");

    @FunctionalInterface
    public interface ActionContextFactory {
        UiActionContext create(Map<String, Object> decodedPayload);
    }

    public enum State { PREPARING, ACTIVE, CLOSED }

    private final JsHeap heap;
    private final ScriptBudget budget;
    private final UiActionRegistry actions;
    private final UiAsyncActionRegistry asyncActions;
    private final ActionContextFactory actionContexts;
    private final Runnable closeRequest;

    /**
     * Insertion-ordered maps, so the name sets returned below list entries in the order they were
     * exposed.
     */
    private final Map<String, BindingExposure<?>> bindings = new LinkedHashMap<>();
    private final Map<String, ActionExposure> exposedActions = new LinkedHashMap<>();
    private final Map<String, Runnable> sounds = new LinkedHashMap<>();
    private State state = State.PREPARING;

    public RenrenixUiJsBridge(
        JsHeap heap,
        ScriptBudget budget,
        UiActionRegistry actions,
        ActionContextFactory actionContexts,
        Runnable closeRequest
    ) {
        // Delegates with a newly constructed async registry that no caller holds a reference to.
        this(heap, budget, actions, new UiAsyncActionRegistry(), actionContexts, closeRequest);
    }

    public RenrenixUiJsBridge(
        JsHeap heap,
        ScriptBudget budget,
        UiActionRegistry actions,
        UiAsyncActionRegistry asyncActions,
        ActionContextFactory actionContexts,
        Runnable closeRequest
    ) {
        this.heap = Objects.requireNonNull(heap, "heap");
        this.budget = Objects.requireNonNull(budget, "budget");
        this.actions = Objects.requireNonNull(actions, "actions");
        this.asyncActions = Objects.requireNonNull(asyncActions, "asyncActions");
        this.actionContexts = Objects.requireNonNull(actionContexts, "actionContexts");
        this.closeRequest = Objects.requireNonNull(closeRequest, "closeRequest");
    }

    public <T> void exposeBinding(
        String name,
        ObservableValue<T> observable,
        UiBindingPermission permission,
        JsValueCodec<T> codec
    ) {
        requirePreparing();
        String safeName = requireName(name);
        BindingExposure<T> exposure = new BindingExposure<>(
            Objects.requireNonNull(observable, "observable"),
            Objects.requireNonNull(permission, "permission"),
            Objects.requireNonNull(codec, "codec")
        );
        // putIfAbsent returns the existing entry on a duplicate name, so a second exposure throws
        // and leaves the first one in place.
        if (bindings.putIfAbsent(safeName, exposure) != null) {
            throw new IllegalArgumentException("Binding is already exposed: " + safeName);
        }
    }

    public void exposeAction(
        String publicName,
        String registeredAction,
        PayloadSchema payloadSchema,
        ActionPolicy policy
    ) {
        requirePreparing();
        String safePublicName = requireName(publicName);
        String safeRegisteredAction = requireName(registeredAction);
        boolean synchronous = actions.contains(safeRegisteredAction);
        boolean asynchronous = asyncActions.contains(safeRegisteredAction);
        // The target must be in exactly one registry: an action absent from both, or present in
        // both, throws here. actionRequest checks membership again on every call.
        if (!synchronous && !asynchronous) {
            throw new IllegalArgumentException(
                "Cannot expose an unregistered UI action: " + safeRegisteredAction
            );
        }
        if (synchronous && asynchronous) {
            throw new IllegalArgumentException(
                "UI action is registered as both sync and async: "
                    + safeRegisteredAction
            );
        }
        ActionExposure exposure = new ActionExposure(
            safeRegisteredAction,
            Objects.requireNonNull(payloadSchema, "payloadSchema"),
            Objects.requireNonNull(policy, "policy")
        );
        if (exposedActions.putIfAbsent(safePublicName, exposure) != null) {
            throw new IllegalArgumentException("Action is already exposed: " + safePublicName);
        }
    }

    public void exposeSound(String name, Runnable player) {
        requirePreparing();
        String safeName = requireSoundName(name);
        if (sounds.putIfAbsent(safeName, Objects.requireNonNull(player, "player")) != null) {
            throw new IllegalArgumentException("Sound is already exposed: " + safeName);
        }
    }

    /** Ends the preparation phase; exposures cannot change afterwards. */
    public void activate() {
        // Only a PREPARING bridge can activate, so a second call or a call after close throws, and
        // the state only moves forward.
        if (state != State.PREPARING) throw new IllegalStateException("Bridge can only activate from PREPARING");
        state = State.ACTIVE;
    }

    public JsValue get(String name) {
        // Works before activation as well as while active. It charges 2 units before the lookup
        // and 1 after encoding, so a failed lookup still costs 2 and a successful read costs 3.
        requireReadable();
        chargeIfActive(2);
        BindingExposure<?> exposure = readableBinding(name);
        JsValue value = exposure.encode(heap);
        chargeIfActive(1);
        return value;
    }

    public boolean set(String name, JsValue value) {
        // Requires ACTIVE and charges 3 units before the lookup and 1 after, 4 in total for a
        // successful write.
        requireActive();
        chargeIfActive(3);
        BindingExposure<?> exposure = readableBinding(name);
        // Any permission other than READ_WRITE gives a type error here; PRIVATE or unknown names
        // have already thrown a reference error in readableBinding.
        if (exposure.permission() != UiBindingPermission.READ_WRITE) {
            throw JsRuntimeFault.typeError("Binding is not writable: " + name);
        }
        // Returns the boolean from the observable's set, reached through decodeAndSet.
        boolean changed = exposure.decodeAndSet(value);
        chargeIfActive(1);
        return changed;
    }

    public boolean action(String name, JsValue payload, boolean userGesture, long nowNanos) {
        // ActionRequest rejects accepted=false, so this returns true or throws.
        return actionRequest(name, payload, userGesture, nowNanos).accepted();
    }

    /**
     * Dispatches a synchronous action or begins an asynchronous action after all security checks.
     */
    public ActionRequest actionRequest(
        String name,
        JsValue payload,
        boolean userGesture,
        long nowNanos
    ) {
        requireActive();
        // Charges 5 units before any check, so rejected calls still use budget.
        chargeIfActive(5);
        String safeName = requireName(name);
        ActionExposure exposure = exposedActions.get(safeName);
        // Registration is checked again at call time. An action missing from both registries is
        // reported as not exposed, and one present in both takes the asynchronous path.
        boolean synchronous = exposure != null
            && actions.contains(exposure.registeredAction());
        boolean asynchronous = exposure != null
            && asyncActions.contains(exposure.registeredAction());
        if (exposure == null || (!synchronous && !asynchronous)) {
            throw JsRuntimeFault.referenceError("UI action is not exposed: " + safeName);
        }
        // The gesture check runs before acquire, so a call refused for lacking a gesture does not
        // use up a rate slot.
        if (exposure.policy().requireUserGesture() && !userGesture) {
            throw JsRuntimeFault.typeError("UI action requires a user gesture: " + safeName);
        }
        // acquire records the call before the payload is decoded, so a call that then fails the
        // schema or the dispatch still counts against the window.
        exposure.acquire(nowNanos);
        // Decoding and context creation run outside the try below, so their exceptions reach the
        // caller as thrown and are not rewrapped as "UI action failed".
        Map<String, Object> decoded = exposure.payloadSchema().decode(payload);
        UiActionContext context = Objects.requireNonNull(
            actionContexts.create(decoded),
            "action context"
        );
        try {
            if (asynchronous) {
                // begin yields an empty Optional when the action is gone, which becomes a
                // reference error; otherwise the pending handle is returned to the caller and 2
                // more units are charged.
                UiAsyncActionRegistry.PendingAction pending = asyncActions
                    .begin(exposure.registeredAction(), context)
                    .orElseThrow(() -> JsRuntimeFault.referenceError(
                        "UI action is no longer registered: " + safeName
                    ));
                chargeIfActive(2);
                return ActionRequest.asynchronous(pending);
            }
            boolean dispatched = actions.dispatch(exposure.registeredAction(), context);
            // A false result from dispatch is treated the same as a missing registration.
            if (!dispatched) {
                throw JsRuntimeFault.referenceError("UI action is no longer registered: " + safeName);
            }
            chargeIfActive(2);
            return ActionRequest.immediate();
        } catch (JsRuntimeFault fault) {
            // Script faults, including the reference errors thrown above, pass through unchanged
            // so the broader clause below does not rewrap them.
            throw fault;
        } catch (RuntimeException failure) {
            // Any other runtime exception becomes a generic script error, with its message cut to
            // at most 160 characters.
            throw JsRuntimeFault.error("UI action failed: " + bounded(failure.getMessage()));
        }
    }

    public void sound(String name) {
        requireActive();
        // Charges 2 units before name validation and lookup. An invalid name gives a type error
        // and an unexposed one a reference error.
        chargeIfActive(2);
        String safeName = requireSoundName(name);
        Runnable player = sounds.get(safeName);
        if (player == null) throw JsRuntimeFault.referenceError("UI sound is not exposed: " + safeName);
        try {
            player.run();
        } catch (RuntimeException failure) {
            throw JsRuntimeFault.error("UI sound failed: " + bounded(failure.getMessage()));
        }
    }

    public void requestClose() {
        requireActive();
        chargeIfActive(2);
        try {
            // Runs the callback supplied at construction; this bridge's state is unchanged,
            // because only close() changes it.
            closeRequest.run();
        } catch (RuntimeException failure) {
            throw JsRuntimeFault.error("UI close request failed: " + bounded(failure.getMessage()));
        }
    }

    public Set<String> exposedBindingNames() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        bindings.forEach(
            (name, exposure) -> {
                // PRIVATE bindings are left out, matching readableBinding, which treats them as
                // not exposed.
                if (exposure.permission() != UiBindingPermission.PRIVATE) {
                    result.add(name);
                }
            }
        );
        return Collections.unmodifiableSet(result);
    }

    public Set<String> exposedActionNames() {
        // Returns a copy, so later changes to the map, such as close clearing it, do not show
        // through.
        return Collections.unmodifiableSet(new LinkedHashSet<>(exposedActions.keySet()));
    }

    public State state() { return state; }

    @Override
    public void close() {
        // Repeated calls do nothing. It can also run from PREPARING, skipping ACTIVE. Afterwards
        // get throws IllegalStateException, and set, action, sound and requestClose throw type
        // errors.
        if (state == State.CLOSED) return;
        bindings.clear();
        exposedActions.clear();
        sounds.clear();
        state = State.CLOSED;
    }

    private BindingExposure<?> readableBinding(String name) {
        String safeName = requireName(name);
        BindingExposure<?> exposure = bindings.get(safeName);
        // PRIVATE bindings get the same reference error as unknown names, so a script cannot tell
        // them apart.
        if (exposure == null || exposure.permission() == UiBindingPermission.PRIVATE) {
            throw JsRuntimeFault.referenceError("UI binding is not exposed: " + safeName);
        }
        return exposure;
    }

    private void requireReadable() {
        // Throws a host-side IllegalStateException, while requireActive throws a type error
        // visible to the script.
        if (state == State.CLOSED) throw new IllegalStateException("The JS bridge is closed");
    }

    private void requireActive() {
        if (state != State.ACTIVE) {
            throw JsRuntimeFault.typeError("Privileged UI bridge writes require an active runtime");
        }
    }

    private void requirePreparing() {
        if (state != State.PREPARING) {
            throw new IllegalStateException("Bridge exposures are immutable after activation");
        }
    }

    private void chargeIfActive(long operations) {
        // Charges only while the budget snapshot shows an active turn; calls made with no turn
        // running cost nothing.
        if (budget.snapshot().activeTurn() != null) budget.charge(operations);
    }

    private static String requireName(String name) {
        // A null name becomes empty, which fails the pattern, so null is reported as a type error
        // rather than as a NullPointerException.
        String safeName = Objects.requireNonNullElse(name, "");
        if (!EXPOSED_NAME.matcher(safeName).matches()) {
            throw JsRuntimeFault.typeError("Invalid exposed UI name: " + safeName);
        }
        return safeName;
    }

    private static String requireSoundName(String name) {
        String safeName = Objects.requireNonNullElse(name, "");
        if (!SOUND_NAME.matcher(safeName).matches()) {
            throw JsRuntimeFault.typeError("Invalid exposed UI sound: " + safeName);
        }
        return safeName;
    }

    private static String bounded(String message) {
        String safe = Objects.requireNonNullElse(message, "unknown error");
        // Keeps the first 160 characters: a 200-character message is cut to 160, and a null
        // message becomes "unknown error".
        return safe.length() <= 160 ? safe : safe.substring(0, 160);
    }

    /** Result of dispatching or starting a bridge action. */
    public record ActionRequest(boolean accepted, UiAsyncActionRegistry.PendingAction pending) {
        public ActionRequest {
            // accepted is always true, so refusals are expressed only by exceptions; a null
            // pending value means the action ran synchronously.
            if (!accepted) throw new IllegalArgumentException("Action request must be accepted");
        }

        public boolean asynchronous() {
            return pending != null;
        }

        public static ActionRequest immediate() {
            return new ActionRequest(true, null);
        }

        public static ActionRequest asynchronous(UiAsyncActionRegistry.PendingAction pending) {
            return new ActionRequest(true, Objects.requireNonNull(pending, "pending"));
        }
    }

    private record BindingExposure<T>(
        ObservableValue<T> observable,
        UiBindingPermission permission,
        JsValueCodec<T> codec
    ) {
        /**
         * Rejects null parts without reassigning them.
         */
        private BindingExposure {
            Objects.requireNonNull(observable, "observable");
            Objects.requireNonNull(permission, "permission");
            Objects.requireNonNull(codec, "codec");
        }

        private JsValue encode(JsHeap heap) {
            // Reads the current value and converts it into a heap value through the codec.
            return codec.encode(heap, observable.get());
        }

        private boolean decodeAndSet(JsValue value) {
            // Decodes before setting, so if the codec throws, set is never called.
            return observable.set(codec.decode(value));
        }
    }

    /**
     * Holds one exposed action's target, schema, policy and call history. Each public name gets
     * its own instance, so two public names mapped to the same registered action are rate-limited
     * separately.
     */
    private static final class ActionExposure {
        private final String registeredAction;
        private final PayloadSchema payloadSchema;
        private final ActionPolicy policy;
        /**
         * Timestamps of counted calls, in arrival order with the oldest first.
         */
        private final ArrayDeque<Long> recentCalls = new ArrayDeque<>();

        private ActionExposure(
            String registeredAction,
            PayloadSchema payloadSchema,
            ActionPolicy policy
        ) {
            this.registeredAction = registeredAction;
            this.payloadSchema = payloadSchema;
            this.policy = policy;
        }

        private String registeredAction() { return registeredAction; }
        private PayloadSchema payloadSchema() { return payloadSchema; }
        private ActionPolicy policy() { return policy; }

        private void acquire(long nowNanos) {
            if (nowNanos < 0L) throw new IllegalArgumentException("nowNanos cannot be negative");
            // nowNanos is non-negative and the window is positive, so this subtraction cannot
            // overflow; when nowNanos is below the window length the threshold is negative and
            // nothing is dropped.
            long threshold = nowNanos - policy.windowNanos();
            while (!recentCalls.isEmpty() && recentCalls.peekFirst() <= threshold) recentCalls.removeFirst();
            if (recentCalls.size() >= policy.maxCallsPerWindow()) {
                // With the default limits, a ninth call within one window throws a range error,
                // and the refused call is not recorded.
                throw JsRuntimeFault.rangeError("UI action rate limit exceeded");
            }
            recentCalls.addLast(nowNanos);
        }
    }
}
