/*
 * Pairs one event's immutable Data with the state a dispatch changes as it walks the tree. Before
 * each node's listeners run, the dispatcher calls enter(), which records the current target and
 * phase and clears the immediate-stop flag. When dispatch ends it calls finish(), which resets
 * them. Listeners read the data through the public getters and signal back through preventDefault,
 * stopPropagation and stopImmediatePropagation. Because the constructor, enter and finish are
 * package-private, only code in this package can create and drive an event.
 */
package fr.renrenix.rp.client.ui.engine.script.dom.event;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Objects;

/**
 * Event object available inside listeners.
 *
 * <p>The object exposes only stable construction input and the dispatcher-controlled running
 * state.
 */
public final class DomEvent {
    private final Data data;
    private final UiElement target;
    /**
     * Null outside dispatch; enter sets it to each node whose listeners run.
     */
    private UiElement currentTarget;
    private Phase phase = Phase.NONE;
    /**
     * Nothing here ever clears this flag, and it is set only when the data is cancelable.
     */
    private boolean defaultPrevented;
    private boolean propagationStopped;
    /**
     * enter clears this, so it only skips the remaining listeners of the node being run;
     * propagationStopped, set with it, is what keeps later nodes from running.
     */
    private boolean immediatePropagationStopped;

    DomEvent(Data data, UiElement target) {
        this.data = Objects.requireNonNull(data, "data");
        this.target = Objects.requireNonNull(target, "target");
    }

    public String type() { return data.type(); }
    public UiElement target() { return target; }
    public UiElement currentTarget() { return currentTarget; }
    public Phase phase() { return phase; }
    public boolean bubbles() { return data.bubbles(); }
    public boolean cancelable() { return data.cancelable(); }
    public double clientX() { return data.clientX(); }
    public double clientY() { return data.clientY(); }
    public int button() { return data.button(); }
    public String key() { return data.key(); }

    public String code() {
        return data.code();
    }

    public boolean ctrlKey() {
        return data.ctrlKey();
    }

    public boolean shiftKey() {
        return data.shiftKey();
    }

    public boolean altKey() {
        return data.altKey();
    }

    public Object detail() {
        return data.detail();
    }

    public boolean defaultPrevented() { return defaultPrevented; }
    public boolean propagationStopped() { return propagationStopped; }

    /** No-op for non-cancelable events, matching browser behaviour. */
    public void preventDefault() {
        if (data.cancelable()) defaultPrevented = true;
    }

    public void stopPropagation() { propagationStopped = true; }

    public void stopImmediatePropagation() {
        // Also sets propagationStopped, so later nodes are skipped as well as the remaining
        // listeners here.
        propagationStopped = true;
        immediatePropagationStopped = true;
    }

    void enter(UiElement currentTarget, Phase phase) {
        this.currentTarget = Objects.requireNonNull(currentTarget, "currentTarget");
        this.phase = Objects.requireNonNull(phase, "phase");
        // Reset per node because an immediate stop applies to a single node's listener list.
        immediatePropagationStopped = false;
    }

    boolean immediatePropagationStopped() { return immediatePropagationStopped; }

    void finish() {
        // After this, currentTarget() returns null and phase() returns NONE, just as before
        // dispatch began.
        currentTarget = null;
        phase = Phase.NONE;
    }

    public enum Phase { NONE, CAPTURING, AT_TARGET, BUBBLING }

    /** Immutable raw event data. */
    public record Data(String type, boolean bubbles, boolean cancelable,
                       double clientX, double clientY, int button,
                       String key, String code, boolean ctrlKey, boolean shiftKey,
                       boolean altKey, Object detail) {
        /**
         * Convenience form for input events that carry no detail; detail is left null.
         */
        public Data(String type, boolean bubbles, boolean cancelable,
                    double clientX, double clientY, int button,
                    String key, String code,
                    boolean ctrlKey, boolean shiftKey, boolean altKey) {
            this(type, bubbles, cancelable, clientX, clientY, button,
                    key, code, ctrlKey, shiftKey, altKey, null);
        }

        /**
         * Type is mandatory and null key or code become empty strings; NaN or infinite coordinates
         * are rejected, so clientX = Double.NaN throws IllegalArgumentException. detail may stay
         * null.
         */
        public Data {
            type = Objects.requireNonNull(type, "type");
            key = Objects.requireNonNullElse(key, "");
            code = Objects.requireNonNullElse(code, "");
            if (!Double.isFinite(clientX) || !Double.isFinite(clientY)) {
                throw new IllegalArgumentException("Event coordinates must be finite");
            }
        }
        /**
         * Zero coordinates and button, empty key and code, and no modifier keys.
         */
        public static Data simple(String type, boolean bubbles, boolean cancelable) {
            return new Data(type, bubbles, cancelable, 0, 0, 0, "", "",
                    false, false, false, null);
        }

        /**
         * Same zeroed fields as simple, but carrying a caller-supplied detail object.
         */
        public static Data custom(String type, boolean bubbles, boolean cancelable, Object detail) {
            return new Data(type, bubbles, cancelable, 0, 0, 0, "", "",
                    false, false, false, detail);
        }
    }
}
