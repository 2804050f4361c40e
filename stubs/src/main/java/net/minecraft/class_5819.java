// Stand-in for the game (Yarn: util.math.random.Random), written from the mod's callers.
package net.minecraft;

/** A seeded random source (backed by java.util.Random). */
public interface class_5819 {
    static class_5819 method_43047() { return new Simple(System.nanoTime()); } // create
    static class_5819 method_43049(long seed) { return new Simple(seed); } // create

    void method_43052(long seed); // setSeed
    int method_43054(); // nextInt
    int method_43048(int bound); // nextInt
    long method_43055(); // nextLong
    boolean method_43056(); // nextBoolean
    float method_43057(); // nextFloat
    double method_43058(); // nextDouble
    double method_43059(); // nextGaussian

    /** The plain implementation. */
    final class Simple implements class_5819 {
        private final java.util.Random random;

        Simple(long seed) { this.random = new java.util.Random(seed); }

        @Override public void method_43052(long seed) { random.setSeed(seed); }
        @Override public int method_43054() { return random.nextInt(); }
        @Override public int method_43048(int bound) { return random.nextInt(bound); }
        @Override public long method_43055() { return random.nextLong(); }
        @Override public boolean method_43056() { return random.nextBoolean(); }
        @Override public float method_43057() { return random.nextFloat(); }
        @Override public double method_43058() { return random.nextDouble(); }
        @Override public double method_43059() { return random.nextGaussian(); }
    }
}
