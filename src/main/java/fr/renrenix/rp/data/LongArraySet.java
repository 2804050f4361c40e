/*
 * Stores a set of longs as a sorted, duplicate-free prefix of a primitive array and uses binary
 * search for lookup, insertion and removal. The Gson adapter reads values by appending them
 * unsorted and marking the set as not normalized. The first later call to size, add, remove,
 * removeIf or a write sorts and deduplicates them through normalize. contains works in either
 * state, scanning linearly until the set is normalized. normalize can also filter values with a
 * predicate, and removal shrinks or releases the array as the set empties.
 */
package fr.renrenix.rp.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.LongPredicate;

public final class LongArraySet {
    private static final long[] EMPTY = new long[0];

    /**
     * Only values[0, size) hold data; the slots beyond size are spare capacity.
     */
    private long[] values = EMPTY;
    private int size;
    /**
     * Becomes false only through appendSerialized; while false, the prefix may be unsorted and
     * hold duplicates.
     */
    private boolean normalized = true;

    public int size() {
        ensureNormalized();
        return size;
    }

    public boolean isEmpty() {
        // Needs no normalization, because ensureNormalized retains every value and deduplication
        // cannot empty a non-empty prefix.
        return size == 0;
    }

    public boolean contains(long value) {
        // An unnormalized prefix may be unsorted, which would break binary search, so a linear
        // scan answers without forcing a sort.
        if (!normalized) {
            for (int index = 0; index < size; index++) {
                if (values[index] == value) {
                    return true;
                }
            }
            return false;
        }
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }

    public boolean add(long value) {
        ensureNormalized();
        // A miss returns -(insertion point) - 1. For example, adding 7 to [2, 5, 9] gives -3, so
        // the insertion point is 2 and 9 shifts right to make room.
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index >= 0) {
            return false;
        }
        int insertion = -index - 1;
        ensureAppendCapacity();
        System.arraycopy(values, insertion, values, insertion + 1, size - insertion);
        values[insertion] = value;
        size++;
        return true;
    }

    public boolean remove(long value) {
        ensureNormalized();
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index < 0) {
            return false;
        }
        // The count of elements after index that shift left by one; it is zero when the last
        // element is removed.
        int moved = size - index - 1;
        if (moved > 0) {
            System.arraycopy(values, index + 1, values, index, moved);
        }
        size--;
        // An emptied set swaps its array for the shared EMPTY so no capacity is kept.
        if (size == 0) {
            values = EMPTY;
        }
        return true;
    }

    public boolean removeIf(LongPredicate predicate) {
        Objects.requireNonNull(predicate, "predicate");
        ensureNormalized();
        // Compacts in place: kept values are copied down to write, which preserves their sorted
        // order.
        int write = 0;
        for (int read = 0; read < size; read++) {
            long value = values[read];
            if (!predicate.test(value)) {
                values[write++] = value;
            }
        }
        boolean changed = write != size;
        size = write;
        if (size == 0) {
            values = EMPTY;
        } else if (size <= values.length / 4) {
            values = Arrays.copyOf(values, size);
        }
        return changed;
    }

    public void clear() {
        values = EMPTY;
        size = 0;
        // An empty set is sorted and duplicate-free by definition, so the flag is reset.
        normalized = true;
    }

    public void normalize(LongPredicate retain) {
        Objects.requireNonNull(retain, "retain");
        // Also covers an empty set that is flagged unnormalized, restoring EMPTY.
        if (size == 0) {
            clear();
            return;
        }
        Arrays.sort(values, 0, size);
        int write = 0;
        // first guards the comparison so that a leading 0 is not taken for a repeat of the initial
        // previous value.
        boolean first = true;
        long previous = 0L;
        for (int read = 0; read < size; read++) {
            long value = values[read];
            if (first || value != previous) {
                first = false;
                previous = value;
                // retain is consulted once per distinct value. For example, [5, 1, 5, 3] sorts to
                // [1, 3, 5, 5] and, keeping all values, becomes [1, 3, 5].
                if (retain.test(value)) {
                    values[write++] = value;
                }
            }
        }
        size = write;
        normalized = true;
        // Trims the array to the exact size, dropping spare capacity.
        values = size == 0 ? EMPTY : Arrays.copyOf(values, size);
    }

    public static TypeAdapter<LongArraySet> typeAdapter() {
        return Adapter.INSTANCE;
    }

    private void ensureNormalized() {
        if (!normalized) {
            normalize(ignored -> true);
        }
    }

    private void appendSerialized(long value) {
        ensureAppendCapacity();
        values[size++] = value;
        normalized = false;
    }

    private long getLong(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return values[index];
    }

    private void ensureCapacity(int minimum) {
        if (minimum <= values.length) {
            return;
        }
        // Grows by about half plus one, so a length of 0 becomes 1, 1 becomes 2, 2 becomes 4 and 4
        // becomes 7.
        int grown = values.length + (values.length >> 1) + 1;
        int capacity = Math.max(minimum, grown);
        // A negative capacity means the int sum overflowed.
        if (capacity < 0) {
            throw new OutOfMemoryError("Required primitive long array is too large");
        }
        values = Arrays.copyOf(values, capacity);
    }

    private void ensureAppendCapacity() {
        // size + 1 would overflow at Integer.MAX_VALUE, so that case is stopped first.
        if (size == Integer.MAX_VALUE) {
            throw new OutOfMemoryError("Primitive long array reached the JVM index limit");
        }
        ensureCapacity(size + 1);
    }

    private static final class Adapter extends TypeAdapter<LongArraySet> {
        private static final Adapter INSTANCE = new Adapter();

        @Override
        public void write(JsonWriter out, LongArraySet set) throws IOException {
            out.beginArray();
            // A null set is written as an empty JSON array.
            if (set != null) {
                // Normalizing before writing makes the output sorted and duplicate-free.
                set.ensureNormalized();
                for (int index = 0; index < set.size; index++) {
                    out.value(set.getLong(index));
                }
            }
            out.endArray();
        }

        @Override
        public LongArraySet read(JsonReader in) throws IOException {
            LongArraySet set = new LongArraySet();
            // A JSON null becomes an empty set, not null.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return set;
            }
            in.beginArray();
            while (in.hasNext()) {
                // Null elements inside the array are skipped.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                } else {
                    // Appending defers sorting, so a document with many values is sorted once on
                    // first use rather than on each insert.
                    set.appendSerialized(in.nextLong());
                }
            }
            in.endArray();
            return set;
        }
    }
}
