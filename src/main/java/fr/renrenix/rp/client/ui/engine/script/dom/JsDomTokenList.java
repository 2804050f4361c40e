/*
 * Presents an element's class attribute to scripts as a classList-like ordered set of tokens. The
 * object keeps no tokens of its own: each operation copies element.classes() into a fresh
 * LinkedHashSet, changes the copy and writes it back through the mutator, joined with single
 * spaces, or removes the attribute when the set is empty. Arguments pass through token(), which
 * bounds, trims and lower-cases them and rejects empty or whitespace-bearing results. value and
 * length are computed on each read; length rejects writes, and a write to value stores the raw
 * string.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class JsDomTokenList extends JsObject {
    private final JsDomBridge bridge;
    private final UiElement element;

    JsDomTokenList(JsDomBridge bridge, UiElement element) {
        super(bridge.heap());
        this.bridge = bridge;
        this.element = element;
        // Every argument is validated inside the loop, before write, so one bad token fails the
        // call without changing the attribute. Existing tokens keep their order, new ones are
        // appended and duplicates collapse; even with no arguments the set is written back in
        // joined form.
        method("add", 1, arguments -> {
            LinkedHashSet<String> tokens = tokens();
            for (JsValue argument : arguments) tokens.add(token(argument));
            write(tokens);
            return JsUndefined.INSTANCE;
        });
        method("remove", 1, arguments -> {
            LinkedHashSet<String> tokens = tokens();
            // Tokens that are absent are ignored, but each argument must still be a valid token.
            for (JsValue argument : arguments) tokens.remove(token(argument));
            write(tokens);
            return JsUndefined.INSTANCE;
        });
        // An empty or whitespace-bearing argument throws instead of returning false.
        method("contains", 1, arguments -> JsBoolean.of(tokens().contains(token(argument(arguments, 0)))));
        method("toggle", 1, this::toggle);
        method("replace", 2, this::replace);
        method("item", 1, this::item);
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        return switch (key) {
            // The raw attribute is returned, not the normalized token list.
            case "value" -> heap.string(element.attribute("class"));
            case "length" -> new JsNumber(tokens().size());
            default -> super.get(key);
        };
    }

    @Override
    public boolean hasOwn(String name) {
        String key = requirePropertyName(name);
        return "value".equals(key) || "length".equals(key) || super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        String key = requirePropertyName(name);
        if ("value".equals(key)) {
            // Writes the string as given, without the checks token() applies.
            bridge.mutator().setAttribute(element, "class", JsValues.toJavaString(value));
            return;
        }
        if ("length".equals(key)) throw JsRuntimeFault.typeError("Property is read-only: length");
        super.set(key, value);
    }

    /**
     * With a second argument, truthy forces the token in and falsy forces it out; without one, its
     * presence is flipped. Returns whether the token is present afterwards, and always writes.
     */
    private JsValue toggle(List<JsValue> arguments) {
        String token = token(argument(arguments, 0));
        LinkedHashSet<String> tokens = tokens();
        boolean enabled = arguments.size() > 1 ? JsValues.truthy(arguments.get(1)) : !tokens.contains(token);
        if (enabled) tokens.add(token);
        else tokens.remove(token);
        write(tokens);
        return JsBoolean.of(enabled);
    }

    /**
     * Equal tokens only report presence, with no write; an absent previous token returns false
     * with no write. Otherwise the replacement takes the old token's slot, unless it is already
     * present, in which case the old token is simply dropped. Example: [a, b, c] with replace(a,
     * x) gives [x, b, c], and with replace(a, c) gives [b, c].
     */
    private JsValue replace(List<JsValue> arguments) {
        String previous = token(argument(arguments, 0));
        String replacement = token(argument(arguments, 1));
        LinkedHashSet<String> tokens = tokens();
        if (previous.equals(replacement)) return JsBoolean.of(tokens.contains(previous));
        if (!tokens.contains(previous)) return JsBoolean.FALSE;
        List<String> ordered = new ArrayList<>(tokens.size());
        for (String current : tokens) {
            if (current.equals(previous)) {
                if (!tokens.contains(replacement)) ordered.add(replacement);
            } else {
                ordered.add(current);
            }
        }
        write(new LinkedHashSet<>(ordered));
        return JsBoolean.TRUE;
    }

    /**
     * Non-finite values, fractions and values outside the int range give null, as do indexes below
     * 0 or at or past the size, e.g. item(1.5) is null, and item(1) on [a, b] gives "b".
     */
    private JsValue item(List<JsValue> arguments) {
        double numericIndex = JsValues.toNumber(argument(arguments, 0));
        if (!Double.isFinite(numericIndex) || numericIndex != Math.rint(numericIndex)
                || numericIndex < Integer.MIN_VALUE || numericIndex > Integer.MAX_VALUE)
            return JsNull.INSTANCE;
        int index = (int) numericIndex;
        List<String> tokens = List.copyOf(tokens());
        return index < 0 || index >= tokens.size() ? JsNull.INSTANCE : heap.string(tokens.get(index));
    }

    private LinkedHashSet<String> tokens() {
        // A fresh copy each time, so local edits reach the element only through write.
        return new LinkedHashSet<>(element.classes());
    }

    private void write(LinkedHashSet<String> tokens) {
        if (tokens.isEmpty()) bridge.mutator().removeAttribute(element, "class");
        else bridge.mutator().setAttribute(element, "class", String.join(" ", tokens));
    }

    /**
     * Example: "  Active " becomes "active", while "" or "a b" raises a SyntaxError.
     */
    private String token(JsValue value) {
        String token = bridge.mutator().boundedString(JsValues.toJavaString(value)).trim()
                .toLowerCase(Locale.ROOT);
        if (token.isEmpty() || token.codePoints().anyMatch(Character::isWhitespace))
            throw JsRuntimeFault.syntaxError("classList token must be non-empty and whitespace-free");
        return token;
    }

    private void method(String name, int arity, TokenMethod body) {
        defineProperty(name, new JsProperty(heap.nativeFunction(
                name, arity, List.of(this), (ignored, arguments) -> body.call(arguments)), false, false, false));
    }

    private static JsValue argument(List<JsValue> arguments, int index) {
        // A missing argument is treated as undefined.
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }

    @FunctionalInterface
    private interface TokenMethod {
        JsValue call(List<JsValue> arguments);
    }
}
