/*
 * Builds JsValueCodec instances that move strings, booleans, bounded integers, bounded finite
 * doubles and enum constants between Java and the script value model, validating values in both
 * directions. Each factory checks its bounds once and throws IllegalArgumentException for bad
 * ones, then returns an anonymous codec that captures those bounds. Decoding rejects a value of
 * the wrong JavaScript kind with a type error and a value of the right kind but outside its limits
 * with a range error. The private validators apply the range rules when encoding and, for strings
 * and numbers, when decoding.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsString;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Built-in validating codecs for binding values. */
public final class JsCodecs {

    private JsCodecs() {
    }

    /**
     * Length bounds are inclusive and counted in UTF-16 units by String.length; for example
     * string(1, 3) accepts "ab" but rejects "" and "abcd" with a range error.
     */
    public static JsValueCodec<String> string(int minimumLength, int maximumLength) {
        if (minimumLength < 0 || maximumLength < minimumLength) {
            throw new IllegalArgumentException("Invalid string codec bounds");
        }
        return new JsValueCodec<>() {
            @Override
            public JsValue encode(JsHeap heap, String value) {
                // A null Java string is encoded as the empty string, so it passes only when
                // minimumLength is 0.
                return heap.string(validateString(value, minimumLength, maximumLength));
            }

            @Override
            public String decode(JsValue value) {
                // Only JsString is accepted; a number such as 5 is not converted to "5" but fails
                // below with a type error.
                if (value instanceof JsString string) {
                    return validateString(string.value(), minimumLength, maximumLength);
                }
                throw JsRuntimeFault.typeError("Expected a string binding value");
            }
        };
    }

    public static JsValueCodec<Boolean> bool() {
        return new JsValueCodec<>() {
            @Override
            public JsValue encode(JsHeap heap, Boolean value) {
                // The heap is not used for booleans, but a null heap is still rejected.
                Objects.requireNonNull(heap, "heap");
                return JsBoolean.of(Objects.requireNonNull(value, "value"));
            }

            @Override
            public Boolean decode(JsValue value) {
                if (value instanceof JsBoolean bool) {
                    return bool.value();
                }
                throw JsRuntimeFault.typeError("Expected a boolean binding value");
            }
        };
    }

    public static JsValueCodec<Integer> integer(int minimum, int maximum) {
        if (maximum < minimum) {
            throw new IllegalArgumentException("Invalid integer codec bounds");
        }
        return new JsValueCodec<>() {
            @Override
            public JsValue encode(JsHeap heap, Integer value) {
                Objects.requireNonNull(heap, "heap");
                int safe = validateInteger(value, minimum, maximum);
                return new JsNumber(safe);
            }

            @Override
            public Integer decode(JsValue value) {
                // Accepts only finite whole numbers: 4.0 passes, while 4.5, NaN and Infinity fall
                // through to the type error.
                if (value instanceof JsNumber number
                        && Double.isFinite(number.value())
                        && number.value() == Math.rint(number.value())) {
                    // The range check runs before the cast so an in-range value converts exactly;
                    // with bounds 0 to 10, 1e12 yields a range error instead of being clamped by
                    // the int cast.
                    if (number.value() < minimum || number.value() > maximum) {
                        throw JsRuntimeFault.rangeError("Integer binding value is out of range");
                    }
                    return (int) number.value();
                }
                throw JsRuntimeFault.typeError("Expected an integer binding value");
            }
        };
    }

    /**
     * Both bounds must be finite and ordered, so NaN or infinite limits are refused when the codec
     * is built.
     */
    public static JsValueCodec<Double> finiteNumber(double minimum, double maximum) {
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum < minimum) {
            throw new IllegalArgumentException("Invalid number codec bounds");
        }
        return new JsValueCodec<>() {
            @Override
            public JsValue encode(JsHeap heap, Double value) {
                Objects.requireNonNull(heap, "heap");
                return new JsNumber(validateNumber(value, minimum, maximum));
            }

            @Override
            public Double decode(JsValue value) {
                if (value instanceof JsNumber number) {
                    // NaN and infinite inputs are JsNumber values, so they reach validateNumber
                    // and fail with a range error rather than a type error.
                    return validateNumber(number.value(), minimum, maximum);
                }
                throw JsRuntimeFault.typeError("Expected a numeric binding value");
            }
        };
    }

    /**
     * Builds the string-to-constant table once from all constants of the enum; the encoder must
     * give each constant a distinct non-null string, else construction throws NullPointerException
     * or IllegalArgumentException.
     */
    public static <E extends Enum<E>> JsValueCodec<E> enumeration(Class<E> type, Function<E, String> encoder) {
        Class<E> safeType = Objects.requireNonNull(type, "type");
        Function<E, String> safeEncoder = Objects.requireNonNull(encoder, "encoder");
        Map<String, E> values = new LinkedHashMap<>();
        for (E value : safeType.getEnumConstants()) {
            String encoded = Objects.requireNonNull(safeEncoder.apply(value), "encoded enum value");
            if (values.putIfAbsent(encoded, value) != null) {
                throw new IllegalArgumentException("Duplicate encoded enum value: " + encoded);
            }
        }
        Map<String, E> immutableValues = Map.copyOf(values);
        return new JsValueCodec<>() {
            @Override
            public JsValue encode(JsHeap heap, E value) {
                E safeValue = Objects.requireNonNull(value, "value");
                // Encoding calls the encoder again instead of reading the table, so decode accepts
                // the result only while the encoder keeps returning the strings it returned at
                // construction.
                return heap.string(safeEncoder.apply(safeValue));
            }

            @Override
            public E decode(JsValue value) {
                if (!(value instanceof JsString string)) {
                    throw JsRuntimeFault.typeError("Expected an enum string binding value");
                }
                // Lookup is an exact, case-sensitive match against the encoded strings; anything
                // else is a range error naming the received text.
                E decoded = immutableValues.get(string.value());
                if (decoded == null) {
                    throw JsRuntimeFault.rangeError("Unknown enum binding value: " + string.value());
                }
                return decoded;
            }
        };
    }

    private static String validateString(String value, int minimum, int maximum) {
        String safe = Objects.requireNonNullElse(value, "");
        if (safe.length() < minimum || safe.length() > maximum) {
            throw JsRuntimeFault.rangeError("String binding value is outside its length bounds");
        }
        return safe;
    }

    private static int validateInteger(Integer value, int minimum, int maximum) {
        // Unboxing after requireNonNull means a null Integer fails with NullPointerException, not
        // a script fault.
        int safe = Objects.requireNonNull(value, "value");
        if (safe < minimum || safe > maximum) {
            throw JsRuntimeFault.rangeError("Integer binding value is out of range");
        }
        return safe;
    }

    private static double validateNumber(Double value, double minimum, double maximum) {
        // A null Double likewise fails with NullPointerException before the finiteness and range
        // checks.
        double safe = Objects.requireNonNull(value, "value");
        if (!Double.isFinite(safe)) {
            throw JsRuntimeFault.rangeError("Numeric binding value must be finite");
        }
        if (safe < minimum || safe > maximum) {
            throw JsRuntimeFault.rangeError("Numeric binding value is out of range");
        }
        return safe;
    }
}
