package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.function.Consumer;

/** A value whose lifetime the {@link JsHeap} tracks by reachability. */
public interface JsHeapCell {
    /** Reports every value this cell references, so the collector can keep them alive. */
    void traceHeap(Consumer<JsValue> visitor);

    /** Called once when the heap reclaims the cell; later reads through it must fail. */
    void invalidateHeapCell();
}
