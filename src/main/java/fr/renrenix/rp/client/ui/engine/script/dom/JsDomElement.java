/*
 * Wraps one UI element for scripts. The constructor registers native methods that route tree
 * edits, selector queries, attribute changes, focus, form actions and listener registration
 * through the bridge and its mutator. get, hasOwn and set must agree on the same virtual keys. id,
 * className, hidden and disabled are stored as attributes, while value, checked, selected and
 * selectedIndex go through the bridge's form-state calls. classList, dataset, style and template
 * content are helper objects created on first read, kept afterwards, and reported to the heap
 * tracer once they exist.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Script wrapper for a UI element. */
public final class JsDomElement extends JsDomNode {
    private final UiElement element;
    /**
     * Stays null until classList is first read; traceHeap skips it while it is null.
     */
    private JsDomTokenList classList;
    private JsDomDataset dataset;
    private JsDomStyle style;
    private JsTemplateContent templateContent;

    JsDomElement(JsDomBridge bridge, UiElement element) {
        super(bridge, element);
        this.element = element;
        method("appendChild", 1, this::appendChild);
        // append, prepend and replaceChildren return undefined whatever they insert, unlike
        // appendChild, which returns its argument.
        method("append", 1, arguments -> { append(arguments); return JsUndefined.INSTANCE; });
        method("prepend", 1, arguments -> { prepend(arguments); return JsUndefined.INSTANCE; });
        method("removeChild", 1, this::removeChild);
        method("replaceChildren", 0, arguments -> { replaceChildren(arguments); return JsUndefined.INSTANCE; });
        method("querySelector", 1, arguments -> bridge().wrapNullable(
                bridge().mutator().querySelector(element, stringArgument(arguments, 0))));
        method("querySelectorAll", 1, arguments -> bridge().wrapElements(
                bridge().mutator().querySelectorAll(element, stringArgument(arguments, 0))));
        method("matches", 1, arguments -> JsBoolean.of(
                bridge().mutator().matches(element, stringArgument(arguments, 0))));
        method("closest", 1, arguments -> bridge().wrapNullable(
                bridge().mutator().closest(element, stringArgument(arguments, 0))));
        method("getAttribute", 1, arguments -> getAttribute(stringArgument(arguments, 0)));
        method("hasAttribute", 1, arguments -> JsBoolean.of(element.hasAttribute(stringArgument(arguments, 0))));
        method("setAttribute", 2, arguments -> {
            bridge().mutator().setAttribute(element, stringArgument(arguments, 0), stringArgument(arguments, 1));
            return JsUndefined.INSTANCE;
        });
        method("removeAttribute", 1, arguments -> {
            bridge().mutator().removeAttribute(element, stringArgument(arguments, 0));
            return JsUndefined.INSTANCE;
        });
        method("toggleAttribute", 1, this::toggleAttribute);
        // focus and blur share one bridge call, and the boolean chooses whether the element gains
        // or loses focus.
        method("focus", 0, arguments -> { bridge().focus(element, true); return JsUndefined.INSTANCE; });
        method("blur", 0, arguments -> { bridge().focus(element, false); return JsUndefined.INSTANCE; });
        method("checkValidity", 0, arguments -> JsBoolean.of(bridge().checkValidity(element)));
        method("requestSubmit", 0, arguments -> JsBoolean.of(bridge().requestSubmit(element)));
        method("reset", 0, arguments -> JsBoolean.of(bridge().resetForm(element)));
        method("addEventListener", 2, arguments -> {
            bridge().addEventListener(element, arguments);
            return JsUndefined.INSTANCE;
        });
        method("removeEventListener", 2, arguments -> {
            bridge().removeEventListener(element, arguments);
            return JsUndefined.INSTANCE;
        });
    }

    UiElement element() { return element; }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        return switch (key) {
            // Upper-casing uses Locale.ROOT so the result does not depend on the default locale;
            // for example, "div" reads as "DIV".
            case "tagName" -> heap.string(element.tagName().toUpperCase(Locale.ROOT));
            case "id" -> heap.string(element.id());
            case "className" -> heap.string(element.attribute("class"));
            // hidden reflects only whether the attribute is present, never its value.
            case "hidden" -> JsBoolean.of(element.hasAttribute("hidden"));
            case "disabled" -> JsBoolean.of(element.disabled());
            case "value" -> heap.string(bridge().readValue(element));
            case "checked" -> JsBoolean.of(bridge().readChecked(element));
            case "selected" -> JsBoolean.of(bridge().readSelected(element));
            case "selectedIndex" -> new JsNumber(bridge().selectedIndex(element));
            case "validity" -> bridge().validity(element);
            case "children" -> bridge().wrapElements(element.childElements());
            // An empty child list yields null, which wrapNullable turns into a script null.
            case "firstElementChild" -> bridge().wrapNullable(element.childElements().isEmpty()
                    ? null : (UiNode) element.childElements().get(0));
            case "childElementCount" -> new JsNumber(element.childElements().size());
            case "classList" -> classList();
            case "dataset" -> dataset();
            case "style" -> style();
            // The tag check compares with lower-case "template" because tagName is upper-cased
            // only when read. On other tags, content falls through to an ordinary stored property.
            case "content" -> "template".equals(element.tagName()) ? templateContent() : super.get(key);
            default -> super.get(key);
        };
    }

    @Override
    public boolean hasOwn(String name) {
        // Must stay in step with get. content is always own on template elements; on other tags
        // it is own only once a script has set it.
        String key = requirePropertyName(name);
        return switch (key) {
            case "tagName", "id", "className", "hidden", "disabled", "value", "checked", "selected",
                    "selectedIndex", "validity", "children", "firstElementChild", "childElementCount",
                    "classList", "dataset", "style" -> true;
            case "content" -> "template".equals(element.tagName()) || super.hasOwn(key);
            default -> super.hasOwn(key);
        };
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        switch (key) {
            // id and className are written as attributes, so the next get reads them back through
            // element.id() and the class attribute.
            case "id" -> bridge().mutator().setAttribute(element, "id", JsValues.toJavaString(value));
            case "className" -> bridge().mutator().setAttribute(element, "class", JsValues.toJavaString(value));
            // Uses truthiness: a truthy value sets the attribute to an empty string, and a falsy
            // one removes it. For example, el.hidden = 0 removes hidden.
            case "hidden", "disabled" -> setBooleanAttribute(key, JsValues.truthy(value));
            case "checked" -> bridge().writeChecked(element, JsValues.truthy(value));
            case "selected" -> bridge().writeSelected(element, JsValues.truthy(value));
            // The value is clamped to an int by integerValue before the bridge applies it.
            case "selectedIndex" -> bridge().selectedIndex(element, integerValue(value));
            case "value" -> bridge().writeValue(element, JsValues.toJavaString(value));
            // content is rejected only on template elements. Other tags store it as an ordinary
            // property, in step with get and hasOwn.
            case "content" -> {
                if ("template".equals(element.tagName())) {
                    throw JsRuntimeFault.typeError("Property is read-only: " + key);
                }
                super.set(key, value);
            }
            // Writing any derived or helper key throws a TypeError instead of storing a value that
            // get would shadow.
            case "tagName", "children", "firstElementChild", "childElementCount", "classList", "dataset",
                    "style", "validity" -> throw JsRuntimeFault.typeError(
                    "Property is read-only: " + key);
            default -> super.set(key, value);
        }
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        super.traceHeap(visitor);
        // Each helper is visited only after it has been created; once assigned, it is never reset
        // to null.
        if (classList != null) visitor.accept(classList);
        if (dataset != null) visitor.accept(dataset);
        if (style != null) visitor.accept(style);
        if (templateContent != null) visitor.accept(templateContent);
    }

    private JsValue appendChild(List<JsValue> arguments) {
        // At least one argument is required, and only the first one is used.
        if (arguments.isEmpty()) {
            throw JsRuntimeFault.typeError("appendChild expects a DOM node");
        }
        JsValue original = arguments.get(0);
        JsDomBridge.ConvertedNodes converted = bridge().convertNodes(List.of(original), false);
        converted.commit(() -> {
            // A fragment's contents are inserted through append with the converted array, while
            // any other node goes in as a single child. The change runs inside the conversion
            // result's commit.
            if (original instanceof JsDomFragment) {
                bridge().mutator().append(element, converted.array());
            } else {
                bridge().mutator().appendChild(element, converted.nodes().get(0));
            }
        });
        // Returns the script value as passed, so a fragment argument comes back as the same
        // object.
        return original;
    }

    private void append(List<JsValue> arguments) {
        // All arguments are converted in one call and inserted by a single mutator call, keeping
        // their order.
        JsDomBridge.ConvertedNodes converted = bridge().convertNodes(arguments, true);
        converted.commit(() -> bridge().mutator().append(element, converted.array()));
    }

    private void prepend(List<JsValue> arguments) {
        JsDomBridge.ConvertedNodes converted = bridge().convertNodes(arguments, true);
        converted.commit(() -> bridge().mutator().prepend(element, converted.array()));
    }

    private JsValue removeChild(List<JsValue> arguments) {
        if (arguments.isEmpty()) {
            throw JsRuntimeFault.typeError("removeChild expects a DOM node");
        }
        // The argument is unwrapped to its UI node before removal, and the result is the bridge's
        // wrapping of that node.
        UiNode child = bridge().unwrap(arguments.get(0));
        bridge().mutator().removeChild(element, child);
        return bridge().wrap(child);
    }

    private void replaceChildren(List<JsValue> arguments) {
        JsDomBridge.ConvertedNodes converted = bridge().convertNodes(arguments, true);
        converted.commit(() -> bridge().mutator().replaceChildren(element, converted.array()));
    }

    private JsValue getAttribute(String name) {
        // An absent attribute gives null, while a present but empty one gives an empty string, so
        // attributes set by toggleAttribute stay distinguishable.
        return element.hasAttribute(name) ? heap.string(element.attribute(name)) : JsNull.INSTANCE;
    }

    private JsValue toggleAttribute(List<JsValue> arguments) {
        String name = stringArgument(arguments, 0);
        boolean present = element.hasAttribute(name);
        // Without a second argument the attribute flips; with one, truthiness forces it. For
        // example, if the attribute is absent and there is no second argument, it is set to "" and
        // the call returns true; if it is present and the force is true, it stays set and the call
        // returns true.
        boolean enabled = arguments.size() > 1 ? JsValues.truthy(arguments.get(1)) : !present;
        if (enabled) bridge().mutator().setAttribute(element, name, "");
        else bridge().mutator().removeAttribute(element, name);
        return JsBoolean.of(enabled);
    }

    private void setBooleanAttribute(String name, boolean enabled) {
        // Uses the same presence mapping as toggleAttribute: set to an empty string or removed.
        if (enabled) bridge().mutator().setAttribute(element, name, "");
        else bridge().mutator().removeAttribute(element, name);
    }

    private JsDomTokenList classList() {
        // Created once per wrapper and reused, so repeated reads of classList return the same
        // object.
        if (classList == null) classList = new JsDomTokenList(bridge(), element);
        return classList;
    }

    private JsDomDataset dataset() {
        if (dataset == null) dataset = new JsDomDataset(bridge(), element);
        return dataset;
    }

    private JsDomStyle style() {
        if (style == null) style = new JsDomStyle(bridge(), element);
        return style;
    }

    private JsTemplateContent templateContent() {
        if (templateContent == null) templateContent = new JsTemplateContent(bridge(), element);
        return templateContent;
    }

    private static String stringArgument(List<JsValue> arguments, int index) {
        // A missing argument is converted as undefined rather than failing.
        return JsValues.toJavaString(index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE);
    }

    private static int integerValue(JsValue value) {
        double numeric = JsValues.toNumber(value);
        // Non-finite values map to 0 before any clamping, so Infinity gives 0, not
        // Integer.MAX_VALUE.
        if (!Double.isFinite(numeric) || numeric == 0d) return 0;
        if (numeric >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (numeric <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        // The cast truncates toward zero: 2.9 becomes 2, -1.5 becomes -1, and 3e10 was already
        // clamped to Integer.MAX_VALUE above.
        return (int) numeric;
    }
}
