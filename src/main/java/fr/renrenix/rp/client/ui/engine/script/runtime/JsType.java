/*
 * Names the kind of value each JsValue reports through type().
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

public enum JsType {
    UNDEFINED,
    NULL,
    BOOLEAN,
    NUMBER,
    STRING,
    OBJECT,
    FUNCTION
}
