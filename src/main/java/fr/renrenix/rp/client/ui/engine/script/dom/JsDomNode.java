/*
 * Abstract script wrapper around one UI node, either an element or a text node, giving scripts
 * DOM-like node members. The constructor installs remove, replaceWith and cloneNode as native
 * functions, and get serves textContent, parentElement, nodeType, nodeName and isConnected from
 * the live node. All tree changes go through the bridge's mutator. textContent is the only
 * computed name that can be written; the other four reject writes. Subclasses add their own
 * methods through method().
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class JsDomNode extends JsObject {
    private final JsDomBridge bridge;
    private final UiNode node;

    JsDomNode(JsDomBridge bridge, UiNode node) {
        super(bridge.heap());
        this.bridge = bridge;
        this.node = node;
        method("remove", 0, arguments -> {
            bridge.mutator().remove(node);
            return JsUndefined.INSTANCE;
        });
        method("replaceWith", 1, arguments -> {
            replaceWith(arguments);
            return JsUndefined.INSTANCE;
        });
        // Shallow unless the first argument is truthy; the bridge wraps the mutator's copy in a
        // new script object.
        method("cloneNode", 1, arguments -> {
            boolean deep = !arguments.isEmpty() && JsValues.truthy(arguments.get(0));
            return bridge.wrap(bridge.mutator().cloneNode(node, deep));
        });
    }

    final JsDomBridge bridge() {
        return bridge;
    }

    final UiNode node() {
        return node;
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        // nodeType is 1 for elements and 3 for anything else; nodeName is the tag upper-cased with
        // the root locale, e.g. "div" gives "DIV", and "#text" for non-elements.
        return switch (requirePropertyName(name)) {
            case "textContent" -> heap.string(bridge.mutator().textContent(node));
            case "parentElement" -> bridge.wrapNullable(node.parent());
            case "nodeType" -> new JsNumber(node instanceof UiElement ? 1.0 : 3.0);
            case "nodeName" -> heap.string(node instanceof UiElement element ? element.tagName().toUpperCase(Locale.ROOT) : "#text");
            case "isConnected" -> JsBoolean.of(connected());
            default -> super.get(name);
        };
    }

    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        return "textContent".equals(key) || "parentElement".equals(key)
                || "nodeType".equals(key) || "nodeName".equals(key)
                || "isConnected".equals(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        // Text nodes are updated directly; any other node is treated as an element and its text is
        // replaced through the bridge.
        if ("textContent".equals(key)) {
            String text = JsValues.toJavaString(value);
            if (node instanceof UiTextNode textNode) bridge.mutator().setText(textNode, text);
            else bridge.writeTextContent((UiElement) node, text);
            return;
        }
        if ("parentElement".equals(key) || "nodeType".equals(key)
                || "nodeName".equals(key) || "isConnected".equals(key)) {
            throw JsRuntimeFault.typeError("Property is read-only: " + key);
        }
        super.set(key, value);
    }

    /**
     * Package-visible and final so subclasses install methods the same way, as native functions
     * whose property flags are all false.
     */
    final void method(String name, int arity, NodeMethod body) {
        defineProperty(name, new JsProperty(heap.nativeFunction(
                name, arity, List.of(this), (ignored, arguments) -> body.call(arguments)), false, false, false));
    }

    /**
     * The document root is rejected, and a node without a parent returns silently before any
     * argument is converted. Inside the commit callback the parent's child list is rebuilt: the
     * converted nodes take this node's slot, and any of them already under the same parent is
     * dropped from its old place. Example: children [a, b, c] and b.replaceWith(c, x) gives [a, c,
     * x].
     */
    private void replaceWith(List<JsValue> arguments) {
        if (node == bridge.mutator().document().root())
            throw JsRuntimeFault.typeError("The document root cannot be replaced");
        UiElement parent = node.parent();
        if (parent == null) return;
        JsDomBridge.ConvertedNodes converted = bridge.convertNodes(arguments, true);
        converted.commit(() -> {
            // Membership is decided by identity, not equals, so only the very nodes being moved
            // are skipped.
            Set<UiNode> moving = Collections.newSetFromMap(new IdentityHashMap<>());
            moving.addAll(converted.nodes());
            List<UiNode> replacementChildren = new ArrayList<>();
            for (UiNode child : parent.children()) {
                if (child == node) {
                    replacementChildren.addAll(converted.nodes());
                } else if (!moving.contains(child)) {
                    replacementChildren.add(child);
                }
            }
            // The whole new child list is applied in one replaceChildren call.
            bridge.mutator().replaceChildren(parent, replacementChildren.toArray(UiNode[]::new));
        });
    }

    /**
     * Follows parent links to the topmost ancestor; the node counts as connected only if that
     * ancestor is the document root, so any detached subtree reads false.
     */
    private boolean connected() {
        UiNode cursor = node;
        while (cursor.parent() != null) cursor = cursor.parent();
        return cursor == bridge.mutator().document().root();
    }

    @FunctionalInterface
    interface NodeMethod {
        JsValue call(List<JsValue> arguments);
    }
}
