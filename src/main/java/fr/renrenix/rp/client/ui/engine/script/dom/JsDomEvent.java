/*
 * Presents one DomEvent to scripts. Its fields are computed read-only properties read from the
 * event on every get, so they reflect its current state; for example, defaultPrevented is true
 * after preventDefault runs. The three control methods run the matching event action and return
 * undefined. Any other name behaves as an ordinary script property.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEvent;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

import java.util.List;
import java.util.Set;

/** Script view of a DOM event. */
final class JsDomEvent extends JsObject {
    /**
     * Lists exactly the keys that get computes; hasOwn and set depend on it, so any new case in
     * get must be added here too.
     */
    private static final Set<String> READ_ONLY = Set.of("type", "target", "currentTarget", "eventPhase",
            "bubbles", "cancelable", "defaultPrevented", "clientX", "clientY", "button", "key", "code",
            "ctrlKey", "shiftKey", "altKey", "detail");
    private final JsDomBridge bridge;
    private final DomEvent event;

    JsDomEvent(JsDomBridge bridge, DomEvent event) {
        super(bridge.heap());
        this.bridge = bridge;
        this.event = event;
        // The method references are bound to this event, so calling them from a detached reference
        // still affects it.
        method("preventDefault", event::preventDefault);
        method("stopPropagation", event::stopPropagation);
        method("stopImmediatePropagation", event::stopImmediatePropagation);
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        return switch (key) {
            case "type" -> heap.string(event.type());
            case "target" -> bridge.wrap(event.target());
            // currentTarget may be absent and becomes null, while target is always wrapped.
            case "currentTarget" -> bridge.wrapNullable(event.currentTarget());
            // The numbers 0 to 3 follow the standard DOM eventPhase values for none, capturing, at
            // target and bubbling.
            case "eventPhase" -> new JsNumber(switch (event.phase()) {
                case NONE -> 0d;
                case CAPTURING -> 1d;
                case AT_TARGET -> 2d;
                case BUBBLING -> 3d;
            });
            case "bubbles" -> JsBoolean.of(event.bubbles());
            case "cancelable" -> JsBoolean.of(event.cancelable());
            case "defaultPrevented" -> JsBoolean.of(event.defaultPrevented());
            case "clientX" -> new JsNumber(event.clientX());
            case "clientY" -> new JsNumber(event.clientY());
            case "button" -> new JsNumber(event.button());
            case "key" -> heap.string(event.key());
            case "code" -> heap.string(event.code());
            case "ctrlKey" -> JsBoolean.of(event.ctrlKey());
            case "shiftKey" -> JsBoolean.of(event.shiftKey());
            case "altKey" -> JsBoolean.of(event.altKey());
            case "detail" -> bridge.wrapEventDetail(event.detail());
            default -> super.get(key);
        };
    }

    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        // Unlike get, this does not check that the object is alive.
        return READ_ONLY.contains(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        // The write is rejected because get would shadow any stored value for these keys.
        if (READ_ONLY.contains(key)) {
            throw JsRuntimeFault.typeError("Property is read-only: " + key);
        }
        super.set(key, value);
    }

    private void method(String name, Runnable action) {
        // Each function is declared with arity 0 and ignores both its receiver and any arguments
        // passed.
        defineProperty(name, new JsProperty(heap.nativeFunction(name, 0, List.of(this),
                (ignored, arguments) -> { action.run(); return JsUndefined.INSTANCE; }), false, false, false));
    }
}
