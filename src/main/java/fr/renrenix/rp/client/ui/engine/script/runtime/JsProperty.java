package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.Objects;

/** ECMAScript data-property descriptor. */
public record JsProperty(JsValue value, boolean writable, boolean enumerable, boolean configurable) {
    /**
     * Null is stored as undefined, so value() is never null.
     */
    public JsProperty { value = Objects.requireNonNullElse(value, JsUndefined.INSTANCE); }

    /** Standard property for object literals and assignments: writable, enumerable, configurable. */
    public static JsProperty ordinary(JsValue value) { return new JsProperty(value, true, true, true); }
}
