/*
 * Holds the single JavaScript null value, which reports the NULL type and prints as "null".
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

public enum JsNull implements JsValue {
    INSTANCE;

    @Override
    public JsType type() {
        return JsType.NULL;
    }

    @Override
    public String toString() {
        return "null";
    }
}
