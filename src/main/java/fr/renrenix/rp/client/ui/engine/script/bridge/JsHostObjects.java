/*
 * Builds the ui and console objects handed to scripts: ui's native functions forward to the bridge
 * and to an action caller, and console's report to the runtime observer. Every native function
 * reads its arguments by position, converting names with JsValues.toJavaString, and logging calls
 * charge the script budget only while a turn is active. Each of the three ui overloads fills in
 * one default and delegates to the next, ending in the one that checks all inputs for null and
 * defines the six methods. preventExtensions is called on each object once its members are
 * defined.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeObserver;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class JsHostObjects {

    private JsHostObjects() {
    }

    /**
     * Uses an extension installer that does nothing, so the ui object carries only the built-in
     * methods.
     */
    public static JsObject ui(
            JsHeap heap,
            ScriptBudget budget,
            RenrenixUiJsBridge bridge,
            JsRuntimeObserver observer,
            BooleanSupplier userGesture,
            LongSupplier nanoClock) {
        return ui(heap, budget, bridge, observer, userGesture, nanoClock, ignored -> {});
    }

    public static JsObject ui(
            JsHeap heap,
            ScriptBudget budget,
            RenrenixUiJsBridge bridge,
            JsRuntimeObserver observer,
            BooleanSupplier userGesture,
            LongSupplier nanoClock,
            Consumer<JsObject> extensionInstaller) {
        // The default action caller reads the gesture flag and the clock at call time and clamps a
        // negative clock reading to zero, so a reading of -5 reaches the bridge as 0; the bridge's
        // boolean answer becomes a JsBoolean.
        return ui(heap, budget, bridge, observer, userGesture, nanoClock,
                (name, payload) -> JsBoolean.of(bridge.action(name, payload, userGesture.getAsBoolean(), Math.max(0L, nanoClock.getAsLong()))),
                extensionInstaller);
    }

    public static JsObject ui(
            JsHeap heap,
            ScriptBudget budget,
            RenrenixUiJsBridge bridge,
            JsRuntimeObserver observer,
            BooleanSupplier userGesture,
            LongSupplier nanoClock,
            ActionCaller actions,
            Consumer<JsObject> extensionInstaller) {
        Objects.requireNonNull(heap, "heap");
        Objects.requireNonNull(budget, "budget");
        Objects.requireNonNull(bridge, "bridge");
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(userGesture, "userGesture");
        Objects.requireNonNull(nanoClock, "nanoClock");
        Objects.requireNonNull(actions, "actions");
        Objects.requireNonNull(extensionInstaller, "extensionInstaller");

        JsObject ui = heap.object();
        // A missing name throws a type error, while a present non-string name is converted to text
        // instead of rejected.
        method(ui, "get", heap.nativeFunction("ui.get", 1, (ignored, arguments) ->
                bridge.get(stringArgument(arguments, 0, "ui.get"))));
        // When no second argument is given, undefined is passed to the bridge as the new value.
        method(ui, "set", heap.nativeFunction("ui.set", 2, (ignored, arguments) ->
                JsBoolean.of(bridge.set(stringArgument(arguments, 0, "ui.set"), argument(arguments, 1)))));
        method(ui, "action", heap.nativeFunction("ui.action", 2, (ignored, arguments) -> {
            // An omitted payload becomes a fresh empty object from the heap rather than undefined;
            // an explicit undefined or null is passed on unchanged.
            JsValue payload = arguments.size() > 1 ? arguments.get(1) : heap.object();
            return actions.call(stringArgument(arguments, 0, "ui.action"), payload);
        }));
        method(ui, "sound", heap.nativeFunction("ui.sound", 1, (ignored, arguments) -> {
            bridge.sound(stringArgument(arguments, 0, "ui.sound"));
            return JsUndefined.INSTANCE;
        }));
        method(ui, "close", heap.nativeFunction("ui.close", 0, (ignored, arguments) -> {
            bridge.requestClose();
            return JsUndefined.INSTANCE;
        }));
        method(ui, "log", heap.nativeFunction("ui.log", 1, (ignored, arguments) -> {
            // Charges one operation plus one per argument, so ui.log("a", "b") costs 3 when a turn
            // is active.
            chargeIfActive(budget, 1L + arguments.size());
            observer.console(JsRuntimeObserver.ConsoleLevel.LOG, join(arguments));
            return JsUndefined.INSTANCE;
        }));
        // The installer runs before preventExtensions is called, which is its last chance to add
        // members to ui.
        extensionInstaller.accept(ui);
        ui.preventExtensions();
        return ui;
    }

    public static JsObject console(
            JsHeap heap,
            ScriptBudget budget,
            JsRuntimeObserver observer) {
        Objects.requireNonNull(heap, "heap");
        Objects.requireNonNull(budget, "budget");
        Objects.requireNonNull(observer, "observer");

        JsObject console = heap.object();
        consoleMethod(console, heap, budget, observer, "log", JsRuntimeObserver.ConsoleLevel.LOG);
        consoleMethod(console, heap, budget, observer, "warn", JsRuntimeObserver.ConsoleLevel.WARN);
        consoleMethod(console, heap, budget, observer, "error", JsRuntimeObserver.ConsoleLevel.ERROR);
        console.preventExtensions();
        return console;
    }

    private static void consoleMethod(
            JsObject console,
            JsHeap heap,
            ScriptBudget budget,
            JsRuntimeObserver observer,
            String name,
            JsRuntimeObserver.ConsoleLevel level) {
        // Console functions declare arity 0 whereas ui.log declares 1; both share the same charge
        // and the same 1024-character join.
        method(console, name, heap.nativeFunction("console." + name, 0, (ignored, arguments) -> {
            chargeIfActive(budget, 1L + arguments.size());
            observer.console(level, join(arguments));
            return JsUndefined.INSTANCE;
        }));
    }

    private static JsValue argument(List<JsValue> arguments, int index) {
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }

    /**
     * The call name only labels the error, e.g. "ui.sound requires a name".
     */
    private static String stringArgument(List<JsValue> arguments, int index, String call) {
        if (index >= arguments.size()) {
            throw JsRuntimeFault.typeError(call + " requires a name");
        }
        return JsValues.toJavaString(arguments.get(index));
    }

    /**
     * Joins arguments with single spaces and stops as soon as the text reaches 1024 characters,
     * truncating to exactly 1024 and skipping conversion of the remaining arguments.
     */
    private static String join(List<JsValue> arguments) {
        StringBuilder text = new StringBuilder();
        for (JsValue argument : arguments) {
            // The separator depends on the text so far, not on the argument index, so empty
            // leading arguments add no space: ("", "a") joins to "a".
            if (!text.isEmpty()) {
                text.append(' ');
            }
            text.append(JsValues.toJavaString(argument));
            if (text.length() >= 1024) {
                return text.substring(0, 1024);
            }
        }
        return text.toString();
    }

    private static void method(JsObject target, String name, JsFunction function) {
        target.defineProperty(name, new JsProperty(function, false, false, false));
    }

    /**
     * Outside an active turn the logging call is not charged at all.
     */
    private static void chargeIfActive(ScriptBudget budget, long operations) {
        if (budget.snapshot().activeTurn() != null) {
            budget.charge(operations);
        }
    }

    /**
     * Receives the action name and the payload, which is the script's second argument or a new
     * empty object, and returns the value handed back by ui.action.
     */
    @FunctionalInterface
    public interface ActionCaller {
        JsValue call(String name, JsValue payload);
    }
}
