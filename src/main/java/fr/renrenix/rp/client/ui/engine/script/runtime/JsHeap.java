/*
 * Records every live heap cell with its byte charge in an identity map, and mirrors those bytes in
 * the budget's HEAP_BYTES pool. Cells register when created and adjust when they resize, and
 * requireAlive treats a cell missing from the map as collected. collect marks whatever the roots
 * reach by tracing, invalidates the rest and refunds their bytes, then resets the pressure counter
 * that reserve raises. close invalidates all cells and refunds their total once, after which
 * register, adjust and collect throw.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Owns every object and string of one interpreter. Bytes are reserved against the budget's
 * HEAP_BYTES pool; collect reclaims whatever the given roots no longer reach.
 */
public final class JsHeap implements AutoCloseable {
    private final ScriptBudget budget;
    /** Live cells with their current byte charge. */
    private final Map<JsHeapCell, Long> cells = new IdentityHashMap<>();
    /** Bytes charged since the last collection; drives when the runtime collects. */
    private long pressureBytes;
    private long collections;
    private boolean closed;

    public JsHeap(ScriptBudget budget) {
        this.budget = Objects.requireNonNull(budget, "budget");
    }

    public JsObject object() {
        return new JsObject(this);
    }

    public JsArray array() {
        return new JsArray(this);
    }

    public JsString string(String value) {
        String safe = Objects.requireNonNull(value, "value");
        // The character limit is checked before a JsString is built.
        if (safe.length() > maxStringCharacters()) {
            throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
        }
        return new JsString(this, safe);
    }

    public JsNativeFunction nativeFunction(String name, int arity, JsNativeFunction.Body body) {
        return new JsNativeFunction(this, name, arity, List.of(), body);
    }

    public JsNativeFunction nativeFunction(String name, int arity, List<? extends JsValue> roots, JsNativeFunction.Body body) {
        return new JsNativeFunction(this, name, arity, roots, body);
    }

    public int maxStringCharacters() {
        return budget.limits().collections().maxStringCharacters();
    }

    public int maxObjectProperties() {
        return budget.limits().collections().maxObjectProperties();
    }

    public int maxArrayLength() {
        return budget.limits().collections().maxArrayLength();
    }

    /** Charges work to the open turn; outside a turn (host-side reads) nothing is charged. */
    public void chargeWork(long operations) {
        if (budget.snapshot().activeTurn() != null) budget.charge(operations);
    }

    void register(JsHeapCell cell, long bytes) {
        requireOpen();
        Objects.requireNonNull(cell, "cell");
        // The budget is reserved before the cell is recorded, so if the reservation throws, the
        // cell never enters the map.
        reserve(bytes);
        cells.put(cell, bytes);
    }

    void adjust(JsHeapCell cell, long delta) {
        requireAlive(cell);
        if (delta > 0L) reserve(delta);
        else if (delta < 0L) budget.release(ScriptBudget.Resource.HEAP_BYTES, Math.min(-delta, cells.get(cell)));
        // The charge is clamped at zero, matching the capped refund above.
        cells.put(cell, Math.max(0L, cells.get(cell) + delta));
    }

    void requireAlive(JsHeapCell cell) {
        if (closed) throw new IllegalStateException("JavaScript heap is closed");
        // Identity lookup, so a cell removed by collect fails here even if another cell is equal
        // to it.
        if (!cells.containsKey(cell)) throw new IllegalStateException("JavaScript value was collected");
    }

    public int cellCount() {
        return cells.size();
    }

    /** Number of completed collections. */
    public long collectionCount() {
        return collections;
    }

    public long collectionPressureBytes() {
        return pressureBytes;
    }

    /** Marks from the roots, then invalidates and refunds every unreached cell. */
    public void collect(Collection<? extends JsValue> roots) {
        requireOpen();
        Set<JsHeapCell> marked = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<JsValue> pending = new ArrayDeque<>();
        for (JsValue root : roots) {
            // Null roots are skipped, so the walk never starts from one.
            if (root != null) pending.push(root);
        }
        while (!pending.isEmpty()) {
            // Values that are not cells, or that are cells this heap doesn't hold, are dropped.
            // marked.add returns false for a cell already seen, so cycles are traced once.
            if (pending.pop() instanceof JsHeapCell cell && cells.containsKey(cell) && marked.add(cell)) {
                cell.traceHeap(value -> {
                    if (value != null) pending.push(value);
                });
            }
        }
        // The unreached cells are copied to a list first, so removing them from the map does not
        // disturb the iteration over its keys.
        List<JsHeapCell> unreached = cells.keySet().stream().filter(cell -> !marked.contains(cell)).toList();
        for (JsHeapCell cell : unreached) {
            cell.invalidateHeapCell();
            long bytes = cells.remove(cell);
            budget.release(ScriptBudget.Resource.HEAP_BYTES, bytes);
        }
        // Pressure resets after every collection, even one that freed nothing.
        pressureBytes = 0L;
        collections++;
    }

    @Override
    public void close() {
        // A second close returns here, so the total is refunded only once.
        if (closed) return;
        List<JsHeapCell> all = List.copyOf(cells.keySet());
        for (JsHeapCell cell : all) cell.invalidateHeapCell();
        // The total is summed before the map is cleared, since clearing loses the charges.
        long total = cells.values().stream().mapToLong(Long::longValue).sum();
        cells.clear();
        closed = true;
        // The budget may already be closed, in which case it dropped its counters itself.
        if (!budget.snapshot().closed()) budget.release(ScriptBudget.Resource.HEAP_BYTES, total);
    }

    private void reserve(long bytes) {
        budget.reserve(ScriptBudget.Resource.HEAP_BYTES, bytes);
        // Pressure rises only on reservations; refunds and collections below the reset never lower
        // it in between.
        pressureBytes += bytes;
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("JavaScript heap is closed");
    }
}
