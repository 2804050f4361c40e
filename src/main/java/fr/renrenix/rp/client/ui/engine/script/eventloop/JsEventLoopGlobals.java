/*
 * Exposes the timer and animation-frame functions that scripts call, each a native function on the
 * given heap that converts its JavaScript arguments and forwards them to the shared UiEventLoop.
 * Scheduling calls wrap the first argument in a ScriptCallback that later runs through the invoker
 * with an undefined receiver, and they read the time from the nano clock at call time. Clearing
 * calls coerce the identifier to a long and return undefined whatever the loop reports.
 */
package fr.renrenix.rp.client.ui.engine.script.eventloop;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Builds UI-facing scheduling functions backed by {@link UiEventLoop}. */
public final class JsEventLoopGlobals {
	private JsEventLoopGlobals() {}

	public static Map<String, JsValue> create(
			JsHeap heap, UiEventLoop eventLoop, FunctionInvoker invoker, LongSupplier nanoClock) {
		Objects.requireNonNull(heap, "heap");
		Objects.requireNonNull(eventLoop, "eventLoop");
		Objects.requireNonNull(invoker, "invoker");
		Objects.requireNonNull(nanoClock, "nanoClock");
		Map<String, JsValue> globals = new LinkedHashMap<>();
		globals.put("setTimeout", heap.nativeFunction("setTimeout", 2, (ignored, arguments) ->
				new JsNumber(eventLoop.setTimeout(callback(arguments, invoker, false), delay(arguments), now(nanoClock)))));
		globals.put("setInterval", heap.nativeFunction("setInterval", 2, (ignored, arguments) ->
				new JsNumber(eventLoop.setInterval(callback(arguments, invoker, false), delay(arguments), now(nanoClock)))));
		// clearTimeout and clearInterval both call clearTimer, so either one removes a timeout or
		// an interval.
		globals.put("clearTimeout", heap.nativeFunction("clearTimeout", 1, (ignored, arguments) -> {
			eventLoop.clearTimer(identifier(arguments));
			return JsUndefined.INSTANCE;
		}));
		globals.put("clearInterval", heap.nativeFunction("clearInterval", 1, (ignored, arguments) -> {
			eventLoop.clearTimer(identifier(arguments));
			return JsUndefined.INSTANCE;
		}));
		globals.put("requestAnimationFrame", heap.nativeFunction("requestAnimationFrame", 1, (ignored, arguments) ->
				new JsNumber(eventLoop.requestAnimationFrame(callback(arguments, invoker, true)))));
		globals.put("cancelAnimationFrame", heap.nativeFunction("cancelAnimationFrame", 1, (ignored, arguments) -> {
			eventLoop.cancelAnimationFrame(identifier(arguments));
			return JsUndefined.INSTANCE;
		}));
		// The result is an unmodifiable copy, and Map.copyOf does not keep the insertion order.
		return Map.copyOf(globals);
	}

	private static ScriptCallback callback(List<JsValue> arguments, FunctionInvoker invoker, boolean passTimestamp) {
		// This check runs while the arguments to the loop call are evaluated, before the loop
		// reserves any budget, so a call without a function fails with a type error and schedules
		// nothing.
		if (arguments.isEmpty() || !(arguments.get(0) instanceof JsFunction function)) {
			throw JsRuntimeFault.typeError("Timer callback must be a function");
		}
		return new ScriptCallback() {
			@Override public void invoke(double timestampMillis) {
				// Only animation-frame callbacks receive the frame time in milliseconds as their
				// single argument; timer callbacks are called with no arguments.
				invoker.call(function, JsUndefined.INSTANCE,
						passTimestamp ? List.of(new JsNumber(timestampMillis)) : List.of());
			}

			@Override public void traceHeap(Consumer<JsValue> visitor) {
				// Reporting the function lets a heap trace find it while the callback is pending.
				Objects.requireNonNull(visitor, "visitor").accept(function);
			}
		};
	}

	private static long delay(List<JsValue> arguments) {
		// A missing, NaN, zero or negative delay becomes 0, and an infinite or huge one becomes
		// Long.MAX_VALUE, which the loop then caps; otherwise the fraction is dropped, so 16.9
		// gives 16.
		if (arguments.size() < 2) return 0L;
		double value = JsValues.toNumber(arguments.get(1));
		if (Double.isNaN(value) || value <= 0.0) return 0L;
		if (!Double.isFinite(value) || value >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
		return (long) Math.floor(value);
	}

	private static long identifier(List<JsValue> arguments) {
		if (arguments.isEmpty()) return -1L;
		double value = JsValues.toNumber(arguments.get(0));
		// Non-finite, negative or too-large identifiers map to -1, which the loop never issues, so
		// clearing with them does nothing; 3.7 becomes 3.
		if (!Double.isFinite(value) || value < 0.0 || value > (double) Long.MAX_VALUE) return -1L;
		return (long) value;
	}

	private static long now(LongSupplier nanoClock) {
		// Negative clock readings are clamped to 0 so that deadlines start from a non-negative
		// time.
		return Math.max(0L, nanoClock.getAsLong());
	}

	/** Calls a script function with a receiver and argument list. */
	@FunctionalInterface
	public interface FunctionInvoker {
		JsValue call(JsValue function, JsValue receiver, List<JsValue> arguments);
	}
}
