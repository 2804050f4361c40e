/*
 * Validates a script-supplied action payload against a fixed set of typed fields and returns the
 * decoded Java values. A schema is an immutable map from field name to Field; decode first rejects
 * a non-object or any own key not in that map, then decodes each declared field through its Field,
 * which checks type, string length or numeric range. Bad payloads surface as script type or range
 * faults, while invalid schema definitions fail at construction with IllegalArgumentException.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsString;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Strict schema for plain JavaScript action payload objects. */
public final class PayloadSchema {

    /**
     * Names start with a letter followed by up to 63 letters, digits, underscores or hyphens, so 1
     * to 64 characters.
     */
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");

    private final Map<String, Field> fields;

    private PayloadSchema(Map<String, Field> fields) {
        // Map.copyOf does not keep insertion order, so decode visits fields, and reports the first
        // missing one, in this map's iteration order rather than declaration order.
        this.fields = Map.copyOf(fields);
    }

    /**
     * An empty schema accepts undefined, null, a Java null or an object with no own keys, all
     * decoding to an empty map.
     */
    public static PayloadSchema none() {
        return new PayloadSchema(Map.of());
    }

    public static PayloadSchema object(Field... fields) {
        Map<String, Field> result = new LinkedHashMap<>();
        // A null varargs array is treated like no fields, while a null element throws
        // NullPointerException and a repeated name throws IllegalArgumentException.
        if (fields != null) {
            for (Field field : fields) {
                Field safe = Objects.requireNonNull(field, "field");
                if (result.putIfAbsent(safe.name(), safe) != null) {
                    throw new IllegalArgumentException("Duplicate payload field: " + safe.name());
                }
            }
        }
        return new PayloadSchema(result);
    }

    public Map<String, Object> decode(JsValue payload) {
        JsValue safePayload = Objects.requireNonNullElse(payload, JsUndefined.INSTANCE);
        // The null and undefined shortcut applies only when no fields are declared; with any
        // field, even an optional one, they go on to the object check below.
        if (fields.isEmpty() && (safePayload == JsUndefined.INSTANCE || safePayload == JsNull.INSTANCE)) {
            return Map.of();
        }
        if (!(safePayload instanceof JsObject object)) {
            throw JsRuntimeFault.typeError("Action payload must be an object");
        }
        // Unknown keys are rejected before any field is decoded, so { extra: 1 } fails even if
        // every declared field is valid.
        for (String key : object.ownKeys()) {
            if (!fields.containsKey(key)) {
                throw JsRuntimeFault.typeError("Action payload field is not allowed: " + key);
            }
        }

        Map<String, Object> decoded = new LinkedHashMap<>();
        for (Field field : fields.values()) {
            // An absent optional field is left out of the result instead of mapping to null.
            if (!object.hasOwn(field.name())) {
                if (field.required()) {
                    throw JsRuntimeFault.typeError("Required action payload field is missing: " + field.name());
                }
                continue;
            }
            decoded.put(field.name(), field.decode(object.get(field.name())));
        }
        return Collections.unmodifiableMap(decoded);
    }

    public Map<String, Field> fields() {
        return fields;
    }

    public enum Kind {
        STRING,
        BOOLEAN,
        INTEGER,
        NUMBER
    }

    /**
     * Numeric bounds are inclusive and apply to INTEGER and NUMBER; maxStringLength applies only
     * to STRING, and the factories for other kinds pass 0 for unused limits.
     */
    public record Field(
            String name,
            Kind kind,
            boolean required,
            int maxStringLength,
            double minimum,
            double maximum
    ) {
        public Field {
            name = Objects.requireNonNull(name, "name");
            kind = Objects.requireNonNull(kind, "kind");
            if (!FIELD_NAME.matcher(name).matches()) {
                throw new IllegalArgumentException("Invalid action payload field: " + name);
            }
            // Bounds are checked for every kind, so NaN or reversed limits fail even where decode
            // never reads them.
            if (maxStringLength < 0
                    || !Double.isFinite(minimum)
                    || !Double.isFinite(maximum)
                    || maximum < minimum) {
                throw new IllegalArgumentException("Invalid constraints for payload field " + name);
            }
        }

        /**
         * There is no minimum length, so the empty string is always accepted; maximumLength 0
         * allows only the empty string.
         */
        public static Field string(String name, boolean required, int maximumLength) {
            return new Field(name, Kind.STRING, required, maximumLength, 0.0D, 0.0D);
        }

        public static Field bool(String name, boolean required) {
            return new Field(name, Kind.BOOLEAN, required, 0, 0.0D, 0.0D);
        }

        public static Field integer(String name, boolean required, int minimum, int maximum) {
            return new Field(name, Kind.INTEGER, required, 0, minimum, maximum);
        }

        public static Field number(String name, boolean required, double minimum, double maximum) {
            return new Field(name, Kind.NUMBER, required, 0, minimum, maximum);
        }

        private Object decode(JsValue value) {
            return switch (kind) {
                case STRING -> decodeString(value);
                case BOOLEAN -> decodeBoolean(value);
                case INTEGER -> decodeInteger(value);
                case NUMBER -> decodeNumber(value);
            };
        }

        private String decodeString(JsValue value) {
            if (!(value instanceof JsString string)) {
                throw JsRuntimeFault.typeError("Payload field " + name + " must be a string");
            }
            // Length is counted in UTF-16 units.
            if (string.value().length() > maxStringLength) {
                throw JsRuntimeFault.rangeError("Payload field " + name + " is too long");
            }
            return string.value();
        }

        private Boolean decodeBoolean(JsValue value) {
            if (!(value instanceof JsBoolean bool)) {
                throw JsRuntimeFault.typeError("Payload field " + name + " must be boolean");
            }
            return bool.value();
        }

        private Integer decodeInteger(JsValue value) {
            // Type, finiteness and range are checked before integrality, so with bounds 0 to 10
            // the value 2.5 is a type error and 20.5 a range error.
            double number = requireNumber(value);
            if (number != Math.rint(number)) {
                throw JsRuntimeFault.typeError("Payload field " + name + " must be an integer");
            }
            // Bounds from Field.integer are ints, so a value that passed them converts without
            // overflow.
            return (int) number;
        }

        private Double decodeNumber(JsValue value) {
            return requireNumber(value);
        }

        private double requireNumber(JsValue value) {
            // NaN and infinities count as a type error here, not a range error.
            if (!(value instanceof JsNumber number) || !Double.isFinite(number.value())) {
                throw JsRuntimeFault.typeError("Payload field " + name + " must be finite number");
            }
            if (number.value() < minimum || number.value() > maximum) {
                throw JsRuntimeFault.rangeError("Payload field " + name + " is out of range");
            }
            return number.value();
        }
    }
}
