package fr.renrenix.rp.client.ui.engine.script.eventloop;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

import java.util.Objects;
import java.util.function.Consumer;

/** Runtime-independent representation of one scheduled JavaScript callback. */
@FunctionalInterface
public interface ScriptCallback {
	/** Executes one callback turn with a timestamp in milliseconds. */
	void invoke(double timestampMillis);

	/** Reports heap values retained by this callback. */
	default void traceHeap(Consumer<JsValue> visitor) {
		// The default reports nothing. A callback that holds heap values must override this, or
		// those values are never given to the visitor.
		Objects.requireNonNull(visitor, "visitor");
	}
}
