// Stand-in for the game (Yarn: util.collection.DefaultedList), written from the mod's callers.
package net.minecraft;

/** A list whose unset entries hold a default value; fixed-size ones (ofSize) cannot grow. */
public class class_2371<E> extends java.util.AbstractList<E> {
    private final java.util.List<E> delegate;
    private final E initialElement;

    protected class_2371(java.util.List<E> delegate, E initialElement) {
        this.delegate = delegate;
        this.initialElement = initialElement;
    }

    public static <E> class_2371<E> method_10211() { return new class_2371<>(new java.util.ArrayList<>(), null); } // of

    public static <E> class_2371<E> method_10213(int size, E defaultValue) { // ofSize
        java.util.Objects.requireNonNull(defaultValue);
        Object[] values = new Object[size];
        java.util.Arrays.fill(values, defaultValue);
        @SuppressWarnings("unchecked")
        java.util.List<E> list = (java.util.List<E>) java.util.Arrays.asList(values);
        return new class_2371<>(list, defaultValue);
    }

    @SafeVarargs
    public static <E> class_2371<E> method_10212(E defaultValue, E... values) { // copyOf
        return new class_2371<>(java.util.Arrays.asList(values), defaultValue);
    }

    @Override public E get(int index) { return delegate.get(index); }

    @Override
    public E set(int index, E element) {
        java.util.Objects.requireNonNull(element);
        return delegate.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        java.util.Objects.requireNonNull(element);
        delegate.add(index, element);
    }

    @Override public E remove(int index) { return delegate.remove(index); }
    @Override public int size() { return delegate.size(); }

    /** Fixed-size lists are reset to the default value; growable ones are emptied. */
    @Override
    public void clear() {
        if (initialElement == null) delegate.clear();
        else for (int i = 0; i < size(); i++) set(i, initialElement);
    }
}
