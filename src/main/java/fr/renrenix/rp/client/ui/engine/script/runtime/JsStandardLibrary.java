/*
 * Builds the global Math, JSON, Object, Array and String values a script sees, creating every
 * object, array, string and native function through the shared JsHeap. Loops inside natives call
 * heap.chargeWork once per element, key or JSON node, and JSON output and input are held to
 * heap.maxStringCharacters(). JSON.stringify walks values recursively through appendJson, using an
 * identity set to catch cycles. JSON.parse hands the text to JsonReader, a recursive-descent
 * parser that moves a single cursor forward. Each globals() call builds fresh objects, but every
 * Math.random in them draws on the same randomState.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

/** Allocation-bounded Math, JSON, Object, Array and String primitives. */
public final class JsStandardLibrary {
    /**
     * Shared nesting cap for both directions: stringify throws once depth passes 128, and parse
     * adds one level per object or array it opens.
     */
    private static final int MAX_JSON_DEPTH = 128;

    /**
     * Supplies every allocation, the work budget and the string length limit; it is non-null from
     * construction on.
     */
    private final JsHeap heap;
    /**
     * Fixed nonzero seed for the xorshift generator, so each library instance yields the same
     * random sequence from its first call.
     */
    private long randomState = 0x4d595df4d0f33173L;

    public JsStandardLibrary(JsHeap heap) {
        this.heap = Objects.requireNonNull(heap, "heap");
    }

    /**
     * Insertion order is kept, so names come out as Math, JSON, Object, Array, String; the map
     * cannot be changed, but the objects in it can.
     */
    public Map<String, JsValue> globals() {
        Map<String, JsValue> values = new LinkedHashMap<>();
        values.put("Math", math());
        values.put("JSON", json());
        values.put("Object", objectConstructor());
        values.put("Array", arrayConstructor());
        values.put("String", stringConstructor());
        return Collections.unmodifiableMap(values);
    }

    /**
     * Constants, single-argument functions and the variadic min and max all become properties on
     * one heap object.
     */
    private JsObject math() {
        JsObject math = heap.object();
        // Constants go through defineProperty with all three JsProperty flags false, rather than
        // through set like the functions.
        constant(math, "E", Math.E);
        constant(math, "LN2", Math.log(2.0));
        constant(math, "LN10", Math.log(10.0));
        constant(math, "PI", Math.PI);
        constant(math, "SQRT1_2", Math.sqrt(0.5));
        constant(math, "SQRT2", Math.sqrt(2.0));

        unaryMath(math, "abs", Math::abs);
        unaryMath(math, "ceil", Math::ceil);
        unaryMath(math, "floor", Math::floor);
        // Rounds half up toward positive infinity: 2.5 has floor 2 and distance 0.5, so it gives
        // 3; -2.5 has floor -3 and distance 0.5, so it gives -2. NaN and infinities come back
        // unchanged.
        unaryMath(math, "round", value -> {
            if (!Double.isFinite(value)) {
                return value;
            }
            double floor = Math.floor(value);
            return value - floor >= 0.5 ? floor + 1.0 : floor;
        });
        // Rounds toward zero: -1.7 uses ceil and gives -1, and 1.7 uses floor and gives 1.
        unaryMath(math, "trunc", value -> value < 0.0 ? Math.ceil(value) : Math.floor(value));
        unaryMath(math, "sqrt", Math::sqrt);
        unaryMath(math, "sin", Math::sin);
        unaryMath(math, "cos", Math::cos);
        unaryMath(math, "tan", Math::tan);
        unaryMath(math, "log", Math::log);
        unaryMath(math, "exp", Math::exp);

        // A missing argument becomes undefined before numeric conversion, so pow() and pow(2)
        // still run.
        math.set("pow", heap.nativeFunction("pow", 2,
                (ignored, arguments) -> new JsNumber(Math.pow(
                        numberArgument(arguments, 0), numberArgument(arguments, 1)))));
        // With no arguments min returns +Infinity and max returns -Infinity; otherwise the fold
        // starts from that identity value, and a NaN argument carries through Java's Math.min and
        // Math.max.
        math.set("min", heap.nativeFunction("min", 2,
                (ignored, arguments) -> {
                    if (arguments.isEmpty()) {
                        return JsNumber.POSITIVE_INFINITY;
                    }
                    double value = Double.POSITIVE_INFINITY;
                    for (JsValue argument : arguments) {
                        // One work unit per argument keeps a very long argument list under the
                        // heap's budget.
                        heap.chargeWork(1L);
                        value = Math.min(value, JsValues.toNumber(argument));
                    }
                    return new JsNumber(value);
                }));
        math.set("max", heap.nativeFunction("max", 2,
                (ignored, arguments) -> {
                    if (arguments.isEmpty()) {
                        return JsNumber.NEGATIVE_INFINITY;
                    }
                    double value = Double.NEGATIVE_INFINITY;
                    for (JsValue argument : arguments) {
                        heap.chargeWork(1L);
                        value = Math.max(value, JsValues.toNumber(argument));
                    }
                    return new JsNumber(value);
                }));
        math.set("random", heap.nativeFunction("random", 0,
                (ignored, arguments) -> {
                    // xorshift64* step, top 53 bits scaled into [0, 1)
                    long value = randomState;
                    value ^= value >>> 12;
                    value ^= value << 25;
                    value ^= value >>> 27;
                    randomState = value;
                    // The multiply scrambles the state, and the shift leaves 53 bits; 2^53 - 1
                    // times 2^-53 is just below 1, so the result lies in [0, 1).
                    long bits = (value * 0x2545f4914f6cdd1dL) >>> 11;
                    return new JsNumber(bits * 0x1.0p-53);
                }));
        return math;
    }

    private JsObject json() {
        JsObject json = heap.object();
        json.set("parse", heap.nativeFunction("parse", 1,
                (ignored, arguments) -> {
                    // Any argument, including a missing one, is turned into a Java string before
                    // parsing; the reader then checks its length against the limit.
                    String source = JsValues.toJavaString(argument(arguments, 0));
                    return new JsonReader(source).parse();
                }));
        // Returns undefined rather than a string when the top-level value is undefined or a
        // function.
        json.set("stringify", heap.nativeFunction("stringify", 1,
                (ignored, arguments) -> stringify(argument(arguments, 0))));
        return json;
    }

    /**
     * Object(x) returns x itself when it is already an object and otherwise a new empty object;
     * primitives are not wrapped.
     */
    private JsFunction objectConstructor() {
        StandardConstructor object = new StandardConstructor("Object", 1,
                arguments -> {
                    JsValue value = argument(arguments, 0);
                    return value instanceof JsObject ? value : heap.object();
                });
        object.set("keys", heap.nativeFunction("keys", 1,
                (ignored, arguments) -> {
                    JsObject value = requireObject(argument(arguments, 0), "Object.keys");
                    JsArray result = heap.array();
                    // keys, values and entries all follow the order enumerableKeys() yields, and
                    // each throws a TypeError when given a non-object.
                    for (String key : value.enumerableKeys()) {
                        result.push(List.of(heap.string(key)));
                    }
                    return result;
                }));
        object.set("values", heap.nativeFunction("values", 1,
                (ignored, arguments) -> {
                    JsObject value = requireObject(argument(arguments, 0), "Object.values");
                    JsArray result = heap.array();
                    for (String key : value.enumerableKeys()) {
                        result.push(List.of(value.get(key)));
                    }
                    return result;
                }));
        object.set("entries", heap.nativeFunction("entries", 1,
                (ignored, arguments) -> {
                    JsObject value = requireObject(argument(arguments, 0), "Object.entries");
                    JsArray result = heap.array();
                    for (String key : value.enumerableKeys()) {
                        JsArray entry = heap.array();
                        entry.push(List.of(heap.string(key), value.get(key)));
                        result.push(List.of(entry));
                    }
                    return result;
                }));
        // Copies enumerable keys from each later argument into the first one, left to right, so a
        // later source wins on a shared key.
        object.set("assign", heap.nativeFunction("assign", 2,
                (ignored, arguments) -> {
                    JsObject target = requireObject(argument(arguments, 0), "Object.assign");
                    for (int index = 1; index < arguments.size(); index++) {
                        JsValue raw = arguments.get(index);
                        // Null, undefined and primitive sources are skipped without error.
                        if (raw == JsNull.INSTANCE || raw == JsUndefined.INSTANCE
                                || !(raw instanceof JsObject source)) {
                            continue;
                        }
                        for (String key : source.enumerableKeys()) {
                            heap.chargeWork(1L);
                            target.set(key, source.get(key));
                        }
                    }
                    return target;
                }));
        return object;
    }

    /**
     * With a single number argument this builds an empty array of that length; any other argument
     * list becomes the array's elements.
     */
    private JsFunction arrayConstructor() {
        StandardConstructor array = new StandardConstructor("Array", 1,
                arguments -> {
                    JsArray value = heap.array();
                    if (arguments.size() == 1 && arguments.get(0) instanceof JsNumber number) {
                        double length = number.value();
                        // Only whole numbers from 0 to Integer.MAX_VALUE are accepted: 3 gives
                        // length 3, while 1.5, -1 or NaN raise a RangeError.
                        if (Double.isFinite(length) && length >= 0.0
                                && length == Math.rint(length)
                                && length <= Integer.MAX_VALUE) {
                            value.setLength((int) length);
                            return value;
                        }
                        throw JsRuntimeFault.rangeError("Invalid array length");
                    }
                    // A lone non-number falls through here as well, so Array("3") gives a
                    // one-element array holding "3".
                    value.push(arguments);
                    return value;
                });
        array.set("isArray", heap.nativeFunction("isArray", 1,
                (ignored, arguments) -> JsBoolean.of(argument(arguments, 0) instanceof JsArray)));
        // Copies arrays element by element and splits strings into code points, so a surrogate
        // pair stays one element.
        array.set("from", heap.nativeFunction("from", 1,
                (ignored, arguments) -> {
                    JsValue input = argument(arguments, 0);
                    JsArray result = heap.array();
                    if (input instanceof JsArray source) {
                        for (int index = 0; index < source.length(); index++) {
                            heap.chargeWork(1L);
                            result.push(List.of(source.getIndex(index)));
                        }
                        return result;
                    }
                    if (input instanceof JsString text) {
                        text.value().codePoints().forEach(codePoint ->
                                result.push(List.of(heap.string(new String(Character.toChars(codePoint))))));
                        return result;
                    }
                    throw JsRuntimeFault.typeError("Array.from requires an array or string");
                }));
        return array;
    }

    /**
     * Calling String() with no arguments gives the empty string; otherwise the first argument is
     * converted and any others are ignored.
     */
    private JsFunction stringConstructor() {
        StandardConstructor string = new StandardConstructor("String", 1,
                arguments -> heap.string(arguments.isEmpty()
                        ? "" : JsValues.toJavaString(arguments.get(0))));
        string.set("fromCharCode", heap.nativeFunction("fromCharCode", 1,
                (ignored, arguments) -> {
                    StringBuilder value = new StringBuilder(arguments.size());
                    for (JsValue argument : arguments) {
                        // The Java cast truncates toward zero and the mask keeps the low 16 bits,
                        // so 65601 (65536 + 65) becomes 'A'.
                        int unit = ((int) JsValues.toNumber(argument)) & 0xffff;
                        value.append((char) unit);
                    }
                    return heap.string(value.toString());
                }));
        return string;
    }

    /**
     * A null Java reference is treated as undefined, and false from appendJson means the top-level
     * value has no JSON form.
     */
    private JsValue stringify(JsValue value) {
        StringBuilder output = new StringBuilder();
        // Compares by identity, not equals, so only the exact objects on the current path count as
        // cycles.
        Set<JsObject> active = Collections.newSetFromMap(
                new IdentityHashMap<>());
        if (!appendJson(output, Objects.requireNonNullElse(value, JsUndefined.INSTANCE),
                active, 0, false)) {
            return JsUndefined.INSTANCE;
        }
        return heap.string(output.toString());
    }

    /**
     * Returns whether anything was written; with arrayEntry set, undefined and functions write
     * null instead of being dropped, since an array cannot leave a hole.
     */
    private boolean appendJson(
            StringBuilder output,
            JsValue value,
            Set<JsObject> active,
            int depth,
            boolean arrayEntry
    ) {
        // Checked before any output, so a deeply nested structure fails without writing past the
        // cap.
        if (depth > MAX_JSON_DEPTH) {
            throw JsRuntimeFault.rangeError("JSON nesting exceeds " + MAX_JSON_DEPTH);
        }
        heap.chargeWork(1L);
        if (value == JsNull.INSTANCE) {
            appendBounded(output, "null");
            return true;
        }
        // In an object such values are already filtered out by the key loop; at top level false
        // makes stringify return undefined.
        if (value == JsUndefined.INSTANCE || value instanceof JsFunction) {
            if (arrayEntry) {
                appendBounded(output, "null");
                return true;
            }
            return false;
        }
        if (value instanceof JsBoolean bool) {
            appendBounded(output, Boolean.toString(bool.value()));
            return true;
        }
        if (value instanceof JsNumber number) {
            // NaN and infinities become null, matching JSON's lack of a form for them.
            appendBounded(output, Double.isFinite(number.value())
                    ? JsValues.toJavaString(number) : "null");
            return true;
        }
        if (value instanceof JsString string) {
            appendQuoted(output, string.value());
            return true;
        }
        if (!(value instanceof JsObject object)) {
            return false;
        }
        // add returns false when the object is already on the current path, e.g. an object that
        // holds itself.
        if (!active.add(object)) {
            throw JsRuntimeFault.typeError("Converting circular structure to JSON");
        }
        try {
            if (object instanceof JsArray array) {
                appendBounded(output, "[");
                for (int index = 0; index < array.length(); index++) {
                    if (index > 0) {
                        appendBounded(output, ",");
                    }
                    // The return value is not needed here because array entries always write
                    // something.
                    appendJson(output, array.getIndex(index), active, depth + 1, true);
                }
                appendBounded(output, "]");
                return true;
            }
            appendBounded(output, "{");
            boolean first = true;
            // Keys whose value is undefined or a function are skipped before the comma, so the
            // separators stay correct.
            for (String key : object.enumerableKeys()) {
                JsValue property = object.get(key);
                if (property == JsUndefined.INSTANCE || property instanceof JsFunction) {
                    continue;
                }
                if (!first) {
                    appendBounded(output, ",");
                }
                first = false;
                appendQuoted(output, key);
                appendBounded(output, ":");
                appendJson(output, property, active, depth + 1, false);
            }
            appendBounded(output, "}");
            return true;
        } finally {
            active.remove(object);
        }
    }

    /**
     * Escapes quote, backslash and the named control characters; other chars pass through one
     * UTF-16 unit at a time.
     */
    private void appendQuoted(StringBuilder output, String raw) {
        appendBounded(output, "\"");
        int index = 0;
        while (index < raw.length()) {
            char character = raw.charAt(index++);
            String escaped = switch (character) {
                case '"' -> "\\\"";
                case '\\' -> "\\\\";
                case '\b' -> "\\b";
                case '\f' -> "\\f";
                case '\n' -> "\\n";
                case '\r' -> "\\r";
                case '\t' -> "\\t";
                default -> character < 0x20
                        ? String.format(Locale.ROOT, "\\u%04x", (int) character)
                        : String.valueOf(character);
            };
            appendBounded(output, escaped);
        }
        appendBounded(output, "\"");
    }

    /**
     * Every piece of JSON output goes through here, so the limit is checked before each append
     * rather than once at the end.
     */
    private void appendBounded(StringBuilder output, String text) {
        // Adding in long keeps the sum from overflowing int when the builder is already near its
        // maximum.
        if ((long) output.length() + text.length() > heap.maxStringCharacters()) {
            throw JsRuntimeFault.rangeError("JSON output exceeds the string limit");
        }
        output.append(text);
    }

    private void constant(JsObject object, String name, double value) {
        object.defineProperty(name,
                new JsProperty(new JsNumber(value), false, false, false));
    }

    /**
     * Wraps a double-to-double Java function as a one-argument native that converts its first
     * argument to a number.
     */
    private void unaryMath(
            JsObject object,
            String name,
            DoubleUnaryOperator operation
    ) {
        object.set(name, heap.nativeFunction(name, 1,
                (ignored, arguments) ->
                        new JsNumber(operation.applyAsDouble(numberArgument(arguments, 0)))));
    }

    private static double numberArgument(List<JsValue> arguments, int index) {
        return JsValues.toNumber(argument(arguments, index));
    }

    /**
     * Reads past the end as undefined, so natives never index out of range.
     */
    private static JsValue argument(List<JsValue> arguments, int index) {
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }

    private static JsObject requireObject(JsValue value, String method) {
        if (value instanceof JsObject object) {
            return object;
        }
        throw JsRuntimeFault.typeError(method + " called on non-object value");
    }

    /**
     * Native function whose call and construct run the same body, so Array(3) and new Array(3)
     * behave alike; the this value is ignored.
     */
    private final class StandardConstructor extends JsFunction {
        private final Function<List<JsValue>, JsValue> body;

        private StandardConstructor(
                String name,
                int arity,
                Function<List<JsValue>, JsValue> body
        ) {
            super(JsStandardLibrary.this.heap, name, arity);
            this.body = Objects.requireNonNull(body, "body");
        }

        @Override
        public JsValue call(JsValue thisValue, List<JsValue> arguments) {
            return body.apply(arguments);
        }

        @Override
        public JsValue construct(List<JsValue> arguments) {
            return body.apply(arguments);
        }
    }

    /**
     * Holds the source text and a cursor; each method reads from the cursor and leaves it just
     * past what it consumed.
     */
    private final class JsonReader {
        private final String source;
        private int current;

        /**
         * Rejects text longer than the heap's string limit before any parsing starts.
         */
        private JsonReader(String source) {
            if (source.length() > heap.maxStringCharacters()) {
                throw JsRuntimeFault.rangeError("JSON input exceeds the string limit");
            }
            this.source = source;
        }

        /**
         * After one value and trailing whitespace the cursor must sit at the end, so "1 2" fails
         * at the second value.
         */
        private JsValue parse() {
            skipWhitespace();
            JsValue result = value(0);
            skipWhitespace();
            if (current != source.length()) {
                syntax("Unexpected trailing JSON input");
            }
            return result;
        }

        /**
         * One work unit is charged per value, and the next character alone picks the branch;
         * anything unknown is left to number() to reject.
         */
        private JsValue value(int depth) {
            if (depth > MAX_JSON_DEPTH) {
                throw JsRuntimeFault.rangeError("JSON nesting exceeds " + MAX_JSON_DEPTH);
            }
            heap.chargeWork(1L);
            skipWhitespace();
            if (current >= source.length()) {
                syntax("Unexpected end of JSON input");
            }
            return switch (source.charAt(current)) {
                case '{' -> object(depth + 1);
                case '[' -> array(depth + 1);
                case '"' -> heap.string(string());
                case 't' -> keyword("true", JsBoolean.TRUE);
                case 'f' -> keyword("false", JsBoolean.FALSE);
                case 'n' -> keyword("null", JsNull.INSTANCE);
                default -> number();
            };
        }

        /**
         * Only the first letter was checked by value(), so the whole word must match here: "tru"
         * fails.
         */
        private JsValue keyword(String keyword, JsValue value) {
            if (!source.startsWith(keyword, current)) {
                syntax("Invalid JSON token");
            }
            current += keyword.length();
            return value;
        }

        /**
         * Entered with the cursor on the opening bracket; the early ']' check accepts [] while a
         * trailing comma, as in [1,], fails inside value().
         */
        private JsArray array(int depth) {
            current++;
            JsArray result = heap.array();
            skipWhitespace();
            if (take(']')) {
                return result;
            }
            while (true) {
                result.push(List.of(value(depth)));
                skipWhitespace();
                if (take(']')) {
                    return result;
                }
                expect(',');
            }
        }

        /**
         * Keys must be quoted strings; each value is stored with result.set as it is read.
         */
        private JsObject object(int depth) {
            current++;
            JsObject result = heap.object();
            skipWhitespace();
            if (take('}')) {
                return result;
            }
            while (true) {
                skipWhitespace();
                if (current >= source.length() || source.charAt(current) != '"') {
                    syntax("Expected a quoted JSON object key");
                }
                String key = string();
                skipWhitespace();
                expect(':');
                result.set(key, value(depth));
                skipWhitespace();
                if (take('}')) {
                    return result;
                }
                expect(',');
            }
        }

        /**
         * Scans the JSON number grammar and then converts the scanned text; a lone "-" fails
         * because digits are required after it.
         */
        private JsNumber number() {
            int start = current;
            take('-');
            // A leading zero must stand alone, so "0.5" is accepted and "01" is a syntax error.
            if (take('0')) {
                if (current < source.length() && Character.isDigit(source.charAt(current))) {
                    syntax("Invalid JSON number");
                }
            } else {
                digits(true);
            }
            if (take('.')) {
                digits(true);
            }
            if (take('e') || take('E')) {
                if (!take('+')) {
                    take('-');
                }
                digits(true);
            }
            // Reached only with nothing consumed when the character matched no rule at all, e.g.
            // "x".
            if (start == current) {
                syntax("Invalid JSON token");
            }
            try {
                return new JsNumber(Double.parseDouble(source.substring(start, current)));
            } catch (NumberFormatException ignored) {
                // syntax always throws; the return only meets Java's rule that every path ends in
                // a return.
                syntax("Invalid JSON number");
                return JsNumber.NAN;
            }
        }

        private void digits(boolean required) {
            int start = current;
            while (current < source.length() && Character.isDigit(source.charAt(current))) {
                current++;
            }
            if (required && start == current) {
                syntax("Expected a JSON digit");
            }
        }

        /**
         * Decodes escapes as it goes, and the check at the end of each loop step keeps the decoded
         * text within the string limit.
         */
        private String string() {
            expect('"');
            StringBuilder value = new StringBuilder();
            while (current < source.length()) {
                char character = source.charAt(current++);
                if (character == '"') {
                    return value.toString();
                }
                // Raw control characters such as a literal newline are rejected, so they must be
                // written with escapes.
                if (character < 0x20) {
                    syntax("Unescaped control character in JSON string");
                }
                if (character != '\\') {
                    value.append(character);
                } else {
                    if (current >= source.length()) {
                        syntax("Unterminated JSON escape");
                    }
                    char escaped = source.charAt(current++);
                    switch (escaped) {
                        case '"', '\\', '/' -> value.append(escaped);
                        case 'b' -> value.append('\b');
                        case 'f' -> value.append('\f');
                        case 'n' -> value.append('\n');
                        case 'r' -> value.append('\r');
                        case 't' -> value.append('\t');
                        case 'u' -> value.append(unicodeEscape());
                        default -> syntax("Invalid JSON escape");
                    }
                }
                if (value.length() > heap.maxStringCharacters()) {
                    throw JsRuntimeFault.rangeError("JSON string exceeds the string limit");
                }
            }
            syntax("Unterminated JSON string");
            return "";
        }

        /**
         * Reads exactly four hex digits into one UTF-16 unit; a character outside the Basic Plane
         * arrives as two escapes appended in turn.
         */
        private char unicodeEscape() {
            if (current + 4 > source.length()) {
                syntax("Incomplete JSON unicode escape");
            }
            int value = 0;
            for (int index = 0; index < 4; index++) {
                int digit = Character.digit(source.charAt(current++), 16);
                if (digit < 0) {
                    syntax("Invalid JSON unicode escape");
                }
                value = value * 16 + digit;
            }
            return (char) value;
        }

        /**
         * Only space, newline, carriage return and tab are skipped, the four whitespace characters
         * JSON allows.
         */
        private void skipWhitespace() {
            while (current < source.length()) {
                char value = source.charAt(current);
                if (value == ' ' || value == '\n' || value == '\r' || value == '\t') {
                    current++;
                } else {
                    return;
                }
            }
        }

        /**
         * Moves past the expected character only when it is present; at end of input it returns
         * false.
         */
        private boolean take(char expected) {
            if (current < source.length() && source.charAt(current) == expected) {
                current++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!take(expected)) {
                syntax("Expected '" + expected + "' in JSON input");
            }
        }

        /**
         * Always throws, with the cursor offset appended to the message.
         */
        private void syntax(String message) {
            throw JsRuntimeFault.syntaxError(message + " at offset " + current);
        }
    }
}
