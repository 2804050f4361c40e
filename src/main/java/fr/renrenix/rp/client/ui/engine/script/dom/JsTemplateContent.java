/*
 * Exposes a template element's children to scripts as a read-only, fragment-like object. The
 * constructor installs cloneNode, querySelector and querySelectorAll as native functions that read
 * template.children() through the bridge on each call. get() computes the child properties from
 * the template on every read, so the object holds no copy of the children. hasOwn and set repeat
 * the same five computed names, so a new computed property has to be added in all three methods.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.List;

/**
 * Small DocumentFragment facade backing template.content.
 */
final class JsTemplateContent extends JsObject {
    private final JsDomBridge bridge;
    private final UiElement template;

    JsTemplateContent(JsDomBridge bridge, UiElement template) {
        super(bridge.heap());
        this.bridge = bridge;
        this.template = template;
        // With no argument or a falsy first argument the result is the empty shallow fragment;
        // only a truthy first argument, as in cloneNode(true), copies the children.
        method("cloneNode", 1, arguments -> cloneContent(!arguments.isEmpty() && JsValues.truthy(arguments.get(0))));
        // A missing selector is read as undefined rather than rejected; see stringArgument.
        method("querySelector", 1, arguments -> bridge.wrapNullable(JsDomFragment.querySelector(
                bridge, template.children(), stringArgument(arguments, 0))));
        method("querySelectorAll", 1, arguments -> bridge.wrapElements(JsDomFragment.querySelectorAll(
                bridge, template.children(), stringArgument(arguments, 0))));
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        final String key = requirePropertyName(name);
        return switch (key) {
            case "children" -> bridge.wrapElements(template.childElements());
            case "childNodes" -> bridge.wrapNodes(template.children());
            case "firstElementChild" -> bridge.wrapNullable(JsDomFragment.firstElement(template.children()));
            // Counts element children only, so it matches children rather than childNodes.
            case "childElementCount" -> new JsNumber(template.childElements().size());
            case "textContent" -> heap.string(bridge.mutator().textContent(template.children()));
            default -> super.get(key);
        };
    }

    @Override
    public boolean hasOwn(String name) {
        final String key = requirePropertyName(name);
        return "children".equals(key) || "childNodes".equals(key)
                || "firstElementChild".equals(key) || "childElementCount".equals(key)
                || "textContent".equals(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        final String key = requirePropertyName(name);
        if ("children".equals(key) || "childNodes".equals(key) || "firstElementChild".equals(key)
                || "childElementCount".equals(key) || "textContent".equals(key)) {
            // Computed child properties reject writes with a script TypeError instead of being
            // shadowed by an own data property through super.set.
            throw JsRuntimeFault.typeError("Property is read-only: " + key);
        }
        super.set(key, value);
    }

    private JsDomFragment cloneContent(boolean deep) {
        // A shallow fragment has no nodes and therefore has no observable children.
        if (!deep) {
            return bridge.fragment(List.of());
        }
        return bridge.cloneFragment(template.children());
    }

    /**
     * The wrapped native function ignores its receiver, so a method always works on this template
     * even when it is called detached from the object.
     */
    private void method(String name, int arity, TemplateMethod method) {
        defineProperty(name, new JsProperty(heap.nativeFunction(name, arity, List.of(this),
                (receiver, arguments) -> method.call(arguments)), false, false, false));
    }

    /**
     * An index past the end reads as undefined, as a missing JavaScript argument would;
     * JsValues.toJavaString decides the resulting text.
     */
    private static String stringArgument(List<JsValue> arguments, int index) {
        return JsValues.toJavaString(index < arguments.size()
                ? arguments.get(index) : JsUndefined.INSTANCE);
    }

    @FunctionalInterface
    private interface TemplateMethod {
        JsValue call(List<JsValue> arguments);
    }
}
