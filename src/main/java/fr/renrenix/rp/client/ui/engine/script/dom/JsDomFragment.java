/*
 * Wraps an ordered list of UI nodes as a script-side document fragment bound to one bridge. The
 * constructor copies the list and rejects nodes the bridge's mutator does not own, then installs
 * cloneNode, querySelector and querySelectorAll as native functions. Read-only properties such as
 * children and textContent are recomputed from the held list on every read. Other bridge code
 * reads the nodes through nodes() and then calls consumed(), which empties the list in place, so
 * afterwards the fragment reads as empty. The static selector and element helpers take any list of
 * roots, so they work outside a fragment too.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.List;

public final class JsDomFragment extends JsObject {
    private final JsDomBridge bridge;
    /**
     * Private mutable copy of the held nodes in order; consumed() clears it without touching the
     * caller's list.
     */
    private final List<UiNode> nodes;

    JsDomFragment(JsDomBridge bridge, List<UiNode> nodes) {
        super(bridge.heap());
        this.bridge = bridge;
        // A null list becomes an empty fragment.
        this.nodes = new ArrayList<>(nodes == null ? List.of() : nodes);
        // Ownership is checked before any method is installed, so a node from another mutator
        // makes construction fail with a TypeError.
        for (UiNode node : this.nodes) {
            if (!bridge.mutator().owns(node)) throw JsRuntimeFault.typeError("DocumentFragment node belongs to another runtime");
        }
        // With no argument or a falsy first argument the clone is shallow, which here means an
        // empty fragment.
        method("cloneNode", 1, arguments -> cloneFragment(!arguments.isEmpty() && JsValues.truthy(arguments.get(0))));
        // The lambdas read the field itself, so after consumed() they search an empty list.
        method("querySelector", 1, arguments -> bridge.wrapNullable(querySelector(bridge, this.nodes, stringArgument(arguments, 0))));
        method("querySelectorAll", 1, arguments -> bridge.wrapElements(querySelectorAll(bridge, this.nodes, stringArgument(arguments, 0))));
    }

    JsDomBridge bridge() {
        return bridge;
    }

    /**
     * Returns an immutable snapshot, so callers cannot change the fragment's list through it.
     */
    List<UiNode> nodes() {
        requireAlive();
        return List.copyOf(nodes);
    }

    /**
     * Clears the list in place; the installed methods and every computed property then see no
     * nodes.
     */
    void consumed() {
        requireAlive();
        nodes.clear();
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        // Each value is derived from the current list, e.g. for [text, div] children holds only
        // div, childNodes holds both, childElementCount is 1 and firstElementChild is div.
        return switch (key) {
            case "children" -> bridge.wrapElements(elements(nodes));
            case "childNodes" -> bridge.wrapNodes(nodes);
            case "firstElementChild" -> bridge.wrapNullable(firstElement(nodes));
            case "childElementCount" -> new JsNumber(elements(nodes).size());
            case "textContent" -> heap.string(bridge.mutator().textContent(nodes));
            default -> super.get(key);
        };
    }

    /**
     * Unlike get, this does not call requireAlive before answering.
     */
    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        return "children".equals(key) || "childNodes".equals(key) || "firstElementChild".equals(key)
                || "childElementCount".equals(key) || "textContent".equals(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        // The five computed names can never be assigned; all other names are stored as ordinary
        // properties.
        if ("children".equals(key) || "childNodes".equals(key) || "firstElementChild".equals(key)
                || "childElementCount".equals(key) || "textContent".equals(key)) {
            throw JsRuntimeFault.typeError("Property is read-only: " + key);
        }
        super.set(key, value);
    }

    private JsDomFragment cloneFragment(boolean deep) {
        if (!deep) return bridge.fragment(List.of());
        return bridge.cloneFragment(nodes);
    }

    /**
     * The selector is validated before the loop, so a bad selector fails even when there are no
     * roots. Each element root is tested before its own descendants, and earlier roots before
     * later ones, so the first match in that order wins; text roots are skipped.
     */
    static UiElement querySelector(JsDomBridge bridge, List<UiNode> roots, String selector) {
        bridge.mutator().validateSelector(selector);
        for (UiNode root : roots) {
            if (!(root instanceof UiElement element)) continue;
            if (bridge.mutator().matches(element, selector)) return element;
            UiElement nested = bridge.mutator().querySelector(element, selector);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Visits matches in the same order as querySelector: each element root first, then its
     * descendants as found by the mutator, then the next root.
     */
    static List<UiElement> querySelectorAll(JsDomBridge bridge, List<UiNode> roots, String selector) {
        bridge.mutator().validateSelector(selector);
        List<UiElement> matches = new ArrayList<>();
        for (UiNode root : roots) {
            if (!(root instanceof UiElement element)) continue;
            if (bridge.mutator().matches(element, selector)) matches.add(element);
            matches.addAll(bridge.mutator().querySelectorAll(element, selector));
        }
        return List.copyOf(matches);
    }

    /**
     * Keeps only element nodes, in order, as an immutable list.
     */
    static List<UiElement> elements(List<UiNode> nodes) {
        List<UiElement> elements = new ArrayList<>();
        for (UiNode node : nodes) if (node instanceof UiElement element) elements.add(element);
        return List.copyOf(elements);
    }

    static UiElement firstElement(List<UiNode> nodes) {
        for (UiNode node : nodes) if (node instanceof UiElement element) return element;
        return null;
    }

    /**
     * Installs a native function with all three property flags false; the body receives only the
     * arguments, never the receiver.
     */
    private void method(String name, int arity, FragmentMethod body) {
        defineProperty(name, new JsProperty(heap.nativeFunction(
                name, arity, List.of(this), (ignored, arguments) -> body.call(arguments)), false, false, false));
    }

    private static String stringArgument(List<JsValue> arguments, int index) {
        // A missing argument is converted as undefined, the same way an explicit undefined would
        // be.
        return JsValues.toJavaString(index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE);
    }

    @FunctionalInterface
    private interface FragmentMethod {
        JsValue call(List<JsValue> arguments);
    }
}
