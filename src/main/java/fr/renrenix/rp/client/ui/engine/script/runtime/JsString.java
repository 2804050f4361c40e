/*
 * Heap-owned script string whose Java text stays readable only while the heap keeps the cell
 * alive. It holds no references, and once invalidated it drops its text and throws on every later
 * read.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.Objects;
import java.util.function.Consumer;

public final class JsString implements JsValue, JsHeapCell {
    private final JsHeap heap;
    private String value;
    private boolean alive = true;

    JsString(JsHeap heap, String value) {
        this.heap = Objects.requireNonNull(heap, "heap");
        this.value = Objects.requireNonNull(value, "value");
        // Reports an estimated size to the heap: 24 plus two per char, so "abc" counts as 30.
        heap.register(this, 24L + (long) value.length() * 2L);
    }

    public String value() {
        requireAlive();
        return value;
    }

    @Override
    public JsType type() {
        return JsType.STRING;
    }

    @Override
    public String toString() {
        return value();
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        Objects.requireNonNull(visitor, "visitor");
    }

    @Override
    public void invalidateHeapCell() {
        alive = false;
        value = "";
    }

    private void requireAlive() {
        if (!alive) {
            throw new IllegalStateException("JavaScript string handle is stale");
        }
        heap.requireAlive(this);
    }
}
