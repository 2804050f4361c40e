package fr.renrenix.rp.client.ui.engine.script.bridge;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;

/** Converts a Java value to and from the restricted JavaScript value model. */
public interface JsValueCodec<T> {
    JsValue encode(JsHeap heap, T value);

    /**
     * Decoders reject a value of the wrong type or range by throwing.
     */
    T decode(JsValue value);
}
