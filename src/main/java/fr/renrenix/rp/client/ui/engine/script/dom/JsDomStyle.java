/*
 * Presents an element's inline style attribute to scripts as a style object. No declarations are
 * cached: every read parses the attribute into an ordered map, and every change edits that map and
 * writes it back through the mutator, removing the attribute when nothing is left. cssText stands
 * for the whole attribute, and any other name that is not an own property is treated as a CSS
 * property name. The getPropertyValue, setProperty and removeProperty methods share the same
 * parse, normalize and write helpers, so property access and method calls behave alike.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class JsDomStyle extends JsObject {
    /**
     * A name starts with a lowercase letter, or with "--" followed by a lowercase letter or
     * underscore, and is followed by at most 127 of [a-z0-9_-]. Names are only lower-cased, never
     * de-camel-cased, so "backgroundColor" becomes "backgroundcolor".
     */
    private static final Pattern PROPERTY = Pattern.compile("(?:--[a-z_]|[a-z])[a-z0-9_-]{0,127}");
    private final JsDomBridge bridge;
    private final UiElement element;

    JsDomStyle(JsDomBridge bridge, UiElement element) {
        super(bridge.heap());
        this.bridge = bridge;
        this.element = element;
        method("getPropertyValue", 1, arguments -> heap.string(propertyValue(stringArgument(arguments, 0))));
        method("setProperty", 2, arguments -> {
            // Any non-blank third argument (the priority) is rejected with a TypeError.
            String priority = arguments.size() > 2 ? JsValues.toJavaString(arguments.get(2)).trim() : "";
            if (!priority.isEmpty()) throw JsRuntimeFault.typeError("Inline !important is not supported");
            setProperty(stringArgument(arguments, 0), stringArgument(arguments, 1));
            return JsUndefined.INSTANCE;
        });
        method("removeProperty", 1, arguments -> heap.string(removeProperty(stringArgument(arguments, 0))));
    }

    /**
     * Own properties such as the installed methods take precedence. Any other name is read as a
     * declaration and gives "" when it is absent, but an invalid name throws a SyntaxError.
     */
    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        if ("cssText".equals(key)) return heap.string(element.attribute("style"));
        if (super.hasOwn(key)) return super.get(key);
        return heap.string(propertyValue(key));
    }

    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        // Names not present as declarations fall through to ordinary own properties; an invalid
        // name throws instead of answering false.
        return "cssText".equals(key) || declarations().containsKey(normalizeProperty(key)) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        // Assigning cssText parses and rewrites it, so entries are dropped and reformatted, e.g.
        // "color:red;;bad" is stored as "color: red;".
        if ("cssText".equals(key)) {
            write(parse(JsValues.toJavaString(value)));
            return;
        }
        if (super.hasOwn(key)) {
            super.set(key, value);
            return;
        }
        setProperty(key, JsValues.toJavaString(value));
    }

    /**
     * cssText removes the whole attribute. Any name that is not an own property removes that
     * declaration and reports true even if it was absent.
     */
    @Override
    public boolean delete(String name) {
        String key = requirePropertyName(name);
        if ("cssText".equals(key)) {
            bridge.mutator().removeAttribute(element, "style");
            return true;
        }
        if (!super.hasOwn(key)) {
            removeProperty(key);
            return true;
        }
        return super.delete(key);
    }

    @Override
    public List<String> ownKeys() {
        // Order is own keys first, then cssText, then declared properties not already listed.
        List<String> keys = new ArrayList<>(super.ownKeys());
        keys.add("cssText");
        for (String property : declarations().keySet()) {
            if (!keys.contains(property)) keys.add(property);
        }
        return List.copyOf(keys);
    }

    private String propertyValue(String name) {
        return declarations().getOrDefault(normalizeProperty(name), "");
    }

    /**
     * The value is bounded and trimmed, and must form a single top-level segment, so "red; color:
     * blue" is rejected. After that check an empty value removes the property instead of storing
     * it.
     */
    private void setProperty(String name, String value) {
        String property = normalizeProperty(name);
        String safeValue = bridge.mutator().boundedString(value).trim();
        if (CssParser.splitTopLevel(safeValue, ';').size() != 1)
            throw JsRuntimeFault.syntaxError("CSS property value contains multiple declarations");
        LinkedHashMap<String, String> declarations = declarations();
        if (safeValue.isEmpty()) declarations.remove(property);
        else declarations.put(property, safeValue);
        write(declarations);
    }

    /**
     * Returns the removed value, or "" with no write when the property was not declared.
     */
    private String removeProperty(String name) {
        String property = normalizeProperty(name);
        LinkedHashMap<String, String> declarations = declarations();
        String previous = declarations.remove(property);
        if (previous == null) return "";
        write(declarations);
        return previous;
    }

    private LinkedHashMap<String, String> declarations() {
        return parse(element.attribute("style"));
    }

    /**
     * Each segment is split at its first colon; segments with no colon or a leading colon are
     * skipped, and invalid names or empty values are dropped. Duplicates keep the first position
     * with the last value, e.g. "color: red; COLOR: blue" gives {color=blue}.
     */
    private LinkedHashMap<String, String> parse(String cssText) {
        LinkedHashMap<String, String> declarations = new LinkedHashMap<>();
        for (String declaration : CssParser.splitTopLevel(bridge.mutator().boundedString(cssText), ';')) {
            int colon = declaration.indexOf(':');
            if (colon <= 0) continue;
            String property = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = declaration.substring(colon + 1).trim();
            if (PROPERTY.matcher(property).matches() && !value.isEmpty()) declarations.put(property, value);
        }
        return declarations;
    }

    /**
     * Serializes as "name: value;" pairs joined by single spaces, e.g. {color=red, margin=0}
     * becomes "color: red; margin: 0;". An empty map removes the attribute instead of writing an
     * empty string.
     */
    private void write(Map<String, String> declarations) {
        if (declarations.isEmpty()) {
            bridge.mutator().removeAttribute(element, "style");
            return;
        }
        StringBuilder cssText = new StringBuilder();
        declarations.forEach((property, value) -> {
            if (!cssText.isEmpty()) cssText.append(' ');
            cssText.append(property).append(": ").append(value).append(';');
        });
        bridge.mutator().setAttribute(element, "style", cssText.toString());
    }

    private static String normalizeProperty(String name) {
        // A null name becomes "", which fails the pattern and raises a SyntaxError.
        String property = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!PROPERTY.matcher(property).matches())
            throw JsRuntimeFault.syntaxError("Invalid CSS property name: " + property);
        return property;
    }

    private void method(String name, int arity, StyleMethod body) {
        defineProperty(name, new JsProperty(heap.nativeFunction(
                name, arity, List.of(this), (ignored, arguments) -> body.call(arguments)), false, false, false));
    }

    private static String stringArgument(List<JsValue> arguments, int index) {
        return JsValues.toJavaString(index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE);
    }

    @FunctionalInterface
    private interface StyleMethod {
        JsValue call(List<JsValue> arguments);
    }
}
