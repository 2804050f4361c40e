/*
 * Single shared undefined value, which other code compares by identity against INSTANCE.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

public enum JsUndefined implements JsValue {
    INSTANCE;

    @Override
    public JsType type() {
        return JsType.UNDEFINED;
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
