/*
 * Stores an object's named properties in insertion order and charges their estimated size to the
 * owning heap, which decides lifetime by reachability. Every public accessor first checks that the
 * handle is still live, both locally and with the heap, so a collected object fails instead of
 * returning leftover data. New keys arrive through set for plain assignment or defineProperty for
 * full descriptors, and both enforce the heap's per-object property limit and charge bytes before
 * inserting. traceHeap reports each property value so the heap can mark what is reachable, and
 * invalidateHeapCell marks the object dead and drops its properties.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Property bag with deterministic insertion order and reachability-driven lifetime. */
public non-sealed class JsObject implements JsValue, JsHeapCell {
    // Fixed cost registered once at construction, before any property bytes are added.
    private static final long BASE_BYTES = 64L;

    protected final JsHeap heap;
    // Replacing the descriptor of an existing key keeps its original position, so key order only
    // reflects first insertion.
    private final Map<String, JsProperty> properties = new LinkedHashMap<>();
    private boolean extensible = true;
    private boolean alive = true;

    protected JsObject(JsHeap heap) {
        this.heap = Objects.requireNonNull(heap, "heap");
        heap.register(this, BASE_BYTES);
    }

    @Override
    public JsType type() {
        return JsType.OBJECT;
    }

    /** Looks up an own property, returning {@link JsUndefined#INSTANCE} when absent. */
    public JsValue get(String name) {
        requireAlive();
        JsProperty property = properties.get(requirePropertyName(name));
        return property == null ? JsUndefined.INSTANCE : property.value();
    }

    public boolean hasOwn(String name) {
        requireAlive();
        return properties.containsKey(requirePropertyName(name));
    }

    public void set(String name, JsValue value) {
        // Null becomes undefined, so a stored property never holds a null value.
        defineOrSet(requirePropertyName(name), Objects.requireNonNullElse(value, JsUndefined.INSTANCE));
    }

    public void defineProperty(String name, JsProperty descriptor) {
        requireAlive();
        String key = requirePropertyName(name);
        JsProperty safeDescriptor = Objects.requireNonNull(descriptor, "descriptor");
        JsProperty previous = properties.get(key);
        // A non-configurable property may only be redefined with an equal descriptor (record
        // equality compares the value and all three flags); anything else is a TypeError.
        if (previous != null && !previous.configurable() && !previous.equals(safeDescriptor)) {
            throw JsRuntimeFault.typeError("Cannot redefine non-configurable property " + key);
        }
        // Only a new key is charged; replacing an existing key keeps its earlier reservation.
        if (previous == null) reserveProperty(key);
        properties.put(key, safeDescriptor);
    }

    public boolean delete(String name) {
        requireAlive();
        String key = requirePropertyName(name);
        JsProperty property = properties.get(key);
        // Deleting an absent key counts as success, while a non-configurable key is kept and
        // reported as false.
        if (property == null) return true;
        if (!property.configurable()) return false;
        properties.remove(key);
        // Refunds exactly what reserveProperty charged for this key, since both use propertyBytes.
        heap.adjust(this, -propertyBytes(key));
        return true;
    }

    public List<String> ownKeys() {
        requireAlive();
        // Snapshot copy, so later additions or deletions do not show up in the returned list.
        return List.copyOf(properties.keySet());
    }

    public List<String> enumerableKeys() {
        requireAlive();
        List<String> keys = new java.util.ArrayList<>();
        properties.forEach((name, property) -> {
            if (property.enumerable()) keys.add(name);
        });
        return List.copyOf(keys);
    }

    public Map<String, JsProperty> ownProperties() {
        requireAlive();
        return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    public boolean extensible() {
        requireAlive();
        return extensible;
    }

    public void preventExtensions() {
        requireAlive();
        extensible = false;
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        requireAlive();
        Objects.requireNonNull(visitor, "visitor");
        for (JsProperty property : properties.values()) visitor.accept(property.value());
    }

    @Override
    public void invalidateHeapCell() {
        // Does not call requireAlive, so the heap can invalidate the cell while tearing it down;
        // every later access then throws.
        alive = false;
        properties.clear();
    }

    protected final void requireAlive() {
        if (!alive) throw new IllegalStateException("JavaScript object handle is stale");
        // Second check asks the heap, which can reject the handle even while the local flag is
        // still set.
        heap.requireAlive(this);
    }

    protected String requirePropertyName(String name) {
        String key = Objects.requireNonNull(name, "name");
        // Applies to reads as well as writes, so an over-long name fails with a RangeError before
        // any lookup.
        if (key.length() > heap.maxStringCharacters()) {
            throw JsRuntimeFault.rangeError("Property name exceeds the runtime character limit");
        }
        return key;
    }

    private void defineOrSet(String key, JsValue value) {
        requireAlive();
        JsProperty previous = properties.get(key);
        if (previous == null) {
            // A new key on a non-extensible object is a TypeError, but existing writable keys can
            // still be updated.
            if (!extensible) throw JsRuntimeFault.typeError("Object is not extensible");
            reserveProperty(key);
            properties.put(key, JsProperty.ordinary(value));
            return;
        }
        if (!previous.writable()) throw JsRuntimeFault.typeError("Property is read-only: " + key);
        // Assignment keeps the enumerable and configurable flags; writable stays true because only
        // writable properties reach this line.
        properties.put(key, new JsProperty(value, true, previous.enumerable(), previous.configurable()));
    }

    private void reserveProperty(String key) {
        // With a limit of 3, adding a fourth distinct key throws here, before any bytes are
        // charged or the map changes.
        if (properties.size() >= heap.maxObjectProperties()) {
            throw JsRuntimeFault.rangeError("Object exceeds the property limit");
        }
        heap.adjust(this, propertyBytes(key));
    }

    private static long propertyBytes(String key) {
        // Example: the key "name" costs 32 + 4 × 2 = 40 bytes.
        return 32L + (long) key.length() * Character.BYTES;
    }
}
