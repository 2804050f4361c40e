// Stand-in for the game (Yarn: util.collection.PackedIntegerArray), written from the mod's callers.
package net.minecraft;

/** Fixed-width values packed into longs, no value spanning two longs (the chunk format's layout). */
public class class_3508 implements class_6490 {
    private final long[] data;
    private final int elementBits;
    private final long maxValue;
    private final int size;
    private final int elementsPerLong;

    public class_3508(int elementBits, int size) { this(elementBits, size, (long[]) null); }

    public class_3508(int elementBits, int size, long[] data) {
        if (elementBits < 1 || elementBits > 32) throw new IllegalArgumentException("Invalid element bits " + elementBits);
        this.elementBits = elementBits;
        this.size = size;
        this.maxValue = (1L << elementBits) - 1L;
        this.elementsPerLong = 64 / elementBits;
        int expected = (size + elementsPerLong - 1) / elementsPerLong;
        if (data != null) {
            if (data.length != expected) throw new RuntimeException("Invalid length given for storage, got: " + data.length + " but expected: " + expected);
            this.data = data;
        } else {
            this.data = new long[expected];
        }
    }

    @Override
    public int method_15211(int index) { // get
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        long word = data[index / elementsPerLong];
        int shift = (index % elementsPerLong) * elementBits;
        return (int) (word >>> shift & maxValue);
    }

    @Override
    public void method_15210(int index, int value) { // set
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        int i = index / elementsPerLong, shift = (index % elementsPerLong) * elementBits;
        // A value wider than the element width is masked to its low bits here, whereas the game's
        // packed array rejects it with an exception.
        data[i] = data[i] & ~(maxValue << shift) | ((long) value & maxValue) << shift;
    }

    @Override public int method_15215() { return size; } // getSize
    @Override public long[] method_15212() { return data; } // getData
}
