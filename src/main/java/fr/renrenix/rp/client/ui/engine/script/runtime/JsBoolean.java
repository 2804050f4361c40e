/*
 * Wraps a Java boolean as a JavaScript value through two constants, and of picks one of them, so
 * each boolean value has exactly one instance.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

/**
 * Two shared instances, so booleans compare by ==.
 */
public enum JsBoolean implements JsValue {
    TRUE(true),
    FALSE(false);

    private final boolean value;

    JsBoolean(boolean value) {
        this.value = value;
    }

    public static JsBoolean of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean value() {
        return value;
    }

    @Override
    public JsType type() {
        return JsType.BOOLEAN;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
