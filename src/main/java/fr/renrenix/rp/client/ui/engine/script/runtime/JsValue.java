/*
 * Closed set of script value kinds, each reporting its JsType.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

public sealed interface JsValue permits
        JsUndefined,
        JsNull,
        JsBoolean,
        JsNumber,
        JsString,
        JsObject {
    JsType type();
}
