// Stand-in for the datafixers library (com.mojang.datafixers.util), written from the mod's callers.
package com.mojang.datafixers.util;

import java.util.Objects;

/** Two values. */
public class Pair<F, S> {
    /**
     * This stub only holds, compares and prints two values; the library's Pair also offers swap,
     * mapFirst and mapSecond, which are absent here.
     */
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> that && Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
