/*
 * Keeps a JavaScript array's elements in a Java list, apart from the inherited property map, and
 * charges the owning heap per slot. The string-keyed get, set, hasOwn and delete send "length" and
 * canonical index names to the element list, and pass every other name to the JsObject property
 * map. Each length change goes through setLength, which checks the heap's limit and adjusts the
 * charge before resizing, so setIndex, push and pop all share that accounting. Holes are null
 * slots: reads turn them into undefined, while hasOwn, key listing and tracing skip them.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Dense array whose index properties and length live outside the property map. A null slot is a
 * hole: it reads as undefined but is not an own property.
 */
public final class JsArray extends JsObject {
    // Charged per slot, holes included, so a long sparse length still costs.
    private static final long SLOT_BYTES = 16L;

    private final List<JsValue> elements = new ArrayList<>();

    JsArray(JsHeap heap) {
        super(heap);
    }

    public int length() {
        requireAlive();
        return elements.size();
    }

    public JsValue getIndex(int index) {
        requireAlive();
        if (index < 0 || index >= elements.size()) return JsUndefined.INSTANCE;
        // A hole reads as undefined, the same as an index past the end.
        return Objects.requireNonNullElse(elements.get(index), JsUndefined.INSTANCE);
    }

    public void setIndex(int index, JsValue value) {
        requireAlive();
        if (index < 0) throw JsRuntimeFault.rangeError("Invalid array index");
        // Writing past the end grows through setLength first, so the limit and the charge apply.
        // For example, setIndex(5, v) on a length-2 array adds slots 2 to 5 as holes (4 × 16 = 64
        // bytes), then fills slot 5.
        if (index >= elements.size()) setLength(index + 1);
        // A null value is stored as undefined, so it cannot be mistaken for a hole.
        elements.set(index, Objects.requireNonNullElse(value, JsUndefined.INSTANCE));
    }

    /** Turns the slot into a hole; the length is unchanged. */
    public void deleteIndex(int index) {
        requireAlive();
        if (index >= 0 && index < elements.size()) elements.set(index, null);
    }

    /** Appends the values in order and returns the new length. */
    public JsValue push(List<JsValue> values) {
        requireAlive();
        // Each value goes through setIndex at the current size, so each slot is limit-checked and
        // charged on its own. A failure partway leaves the earlier values appended.
        for (JsValue value : values) setIndex(elements.size(), value);
        return new JsNumber(elements.size());
    }

    /** Removes and returns the last element, or undefined when empty. */
    public JsValue pop() {
        requireAlive();
        if (elements.isEmpty()) return JsUndefined.INSTANCE;
        // Reading through getIndex makes a trailing hole pop as undefined.
        JsValue last = getIndex(elements.size() - 1);
        setLength(elements.size() - 1);
        return last;
    }

    /** Grows with holes or truncates; the slot charge follows the new length. */
    public void setLength(int length) {
        requireAlive();
        if (length < 0) throw JsRuntimeFault.rangeError("Invalid array length");
        // The limit is checked before the heap is touched, so an oversized length changes nothing.
        if (length > heap.maxArrayLength()) throw JsRuntimeFault.rangeError("Array exceeds the length limit");
        int previous = elements.size();
        // An unchanged length returns here, so the heap never sees a zero adjustment.
        if (length == previous) return;
        // Charged before growing, so a rejected growth leaves the array unchanged.
        heap.adjust(this, (length - previous) * SLOT_BYTES);
        if (length > previous) {
            while (elements.size() < length) elements.add(null);
        } else {
            // Truncation drops every slot from the new length up, holes included, and the negative
            // delta above refunds them.
            elements.subList(length, previous).clear();
        }
    }

    @Override
    public JsValue get(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        if ("length".equals(key)) return new JsNumber(elements.size());
        int index = index(key);
        return index >= 0 ? getIndex(index) : super.get(key);
    }

    @Override
    public boolean hasOwn(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        if ("length".equals(key)) return true;
        int index = index(key);
        return index >= 0 ? index < elements.size() && elements.get(index) != null : super.hasOwn(key);
    }

    @Override
    public void set(String name, JsValue value) {
        requireAlive();
        String key = requirePropertyName(name);
        if ("length".equals(key)) {
            double length = JsValues.toNumber(value);
            // The length must be a whole number from 0 to Integer.MAX_VALUE. NaN fails because it
            // never equals its own rint, and 2.5 or -1 throw too.
            if (length != Math.rint(length) || length < 0 || length > Integer.MAX_VALUE) {
                throw JsRuntimeFault.rangeError("Invalid array length");
            }
            setLength((int) length);
            return;
        }
        int index = index(key);
        if (index >= 0) setIndex(index, value);
        else super.set(key, value);
    }

    @Override
    public boolean delete(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        // "length" cannot be deleted, so this reports false and leaves the array as it is.
        if ("length".equals(key)) return false;
        int index = index(key);
        if (index < 0) return super.delete(key);
        // Deleting any canonical index reports true, even one past the end, where deleteIndex does
        // nothing.
        deleteIndex(index);
        return true;
    }

    @Override
    public List<String> ownKeys() {
        // Keys come in this order: present indexes ascending, then "length", then the map's keys.
        // enumerableKeys leaves "length" out.
        List<String> keys = new ArrayList<>(indexKeys());
        keys.add("length");
        keys.addAll(super.ownKeys());
        return List.copyOf(keys);
    }

    @Override
    public List<String> enumerableKeys() {
        List<String> keys = new ArrayList<>(indexKeys());
        keys.addAll(super.enumerableKeys());
        return List.copyOf(keys);
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        super.traceHeap(visitor);
        for (JsValue element : elements) {
            // Holes are skipped, so the visitor never receives null from the elements.
            if (element != null) visitor.accept(element);
        }
    }

    @Override
    public void invalidateHeapCell() {
        // Clearing the elements drops the references a collected array held.
        elements.clear();
        super.invalidateHeapCell();
    }

    private List<String> indexKeys() {
        requireAlive();
        List<String> keys = new ArrayList<>();
        for (int index = 0; index < elements.size(); index++) {
            if (elements.get(index) != null) keys.add(Integer.toString(index));
        }
        return keys;
    }

    /**
     * Canonical array index, or -1 for any other name. "01", "-1" and "1.0" are ordinary keys.
     */
    private static int index(String key) {
        // Names of more than 10 characters cannot fit in an int and are ordinary keys.
        if (key.isEmpty() || key.length() > 10) return -1;
        if (key.length() > 1 && key.charAt(0) == '0') return -1;
        for (int i = 0; i < key.length(); i++) {
            char character = key.charAt(i);
            if (character < '0' || character > '9') return -1;
        }
        long value = Long.parseLong(key);
        // The largest accepted index is 2147483646, so "2147483647" is stored as an ordinary
        // property.
        return value > Integer.MAX_VALUE - 1 ? -1 : (int) value;
    }
}
