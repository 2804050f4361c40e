/*
 * Exposes a script-facing document object that forwards lookups and node creation to the bridge's
 * mutator and wraps the returned UI nodes as script values. The properties documentElement and
 * activeElement are not stored; they are computed from the bridge on each read. get, hasOwn and
 * set are overridden together so these two names behave as own, read-only properties. Heap tracing
 * also visits the bridge, so whatever it reports stays reachable while this object is.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.List;
import java.util.function.Consumer;

/** Script-facing {@code document} object. */
final class JsDomDocument extends JsObject {
    private final JsDomBridge bridge;

    JsDomDocument(JsDomBridge bridge) {
        super(bridge.heap());
        this.bridge = bridge;
        // Each method is installed once, when the object is built. wrapNullable is used where the
        // mutator may return no node, and wrap is used where a node is always created.
        method("getElementById", 1,
                arguments -> bridge.wrapNullable(bridge.mutator().getElementById(stringArgument(arguments, 0))));
        method("querySelector", 1,
                arguments -> bridge.wrapNullable(bridge.mutator().querySelector(stringArgument(arguments, 0))));
        method("querySelectorAll", 1,
                arguments -> bridge.wrapElements(bridge.mutator().querySelectorAll(stringArgument(arguments, 0))));
        method("createElement", 1,
                arguments -> bridge.wrap(bridge.mutator().createElement(stringArgument(arguments, 0))));
        method("createTextNode", 1,
                arguments -> bridge.wrap(bridge.mutator().createTextNode(stringArgument(arguments, 0))));
        // Any arguments are ignored, and the result is always a new empty fragment from the
        // bridge.
        method("createDocumentFragment", 0, arguments -> bridge.fragment(List.of()));
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        // The root is read from the mutator's document on every access rather than cached, so a
        // script sees whatever root is current.
        if ("documentElement".equals(key)) {
            return bridge.wrap(bridge.mutator().document().root());
        }
        if ("activeElement".equals(key)) {
            return bridge.wrapNullable(bridge.activeElement());
        }
        return super.get(key);
    }

    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        // This must name the same virtual keys as get, so these two report as own even though
        // nothing is stored for them.
        return "documentElement".equals(key) || "activeElement".equals(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        // get checks these names before super.get, so a stored value would never be visible;
        // rejecting the write keeps the two in step.
        if ("documentElement".equals(key) || "activeElement".equals(key)) {
            throw JsRuntimeFault.typeError("Property is read-only: " + key);
        }
        super.set(key, value);
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        super.traceHeap(visitor);
        bridge.traceHeap(visitor);
    }

    private void method(String name, int arity, DocumentMethod body) {
        // The native function ignores its receiver, so a detached reference such as const f =
        // document.querySelector still acts on this document.
        defineProperty(name, new JsProperty(heap.nativeFunction(name, arity, List.of(this),
                (ignored, arguments) -> body.call(arguments)), false, false, false));
    }

    private static String stringArgument(List<JsValue> arguments, int index) {
        // A missing argument is converted as undefined, so getElementById() looks up whatever
        // string JsValues.toJavaString yields for undefined.
        return JsValues.toJavaString(index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE);
    }

    @FunctionalInterface
    private interface DocumentMethod {
        JsValue call(List<JsValue> arguments);
    }
}
