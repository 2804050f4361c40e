// Stand-in for the game (Yarn: stat.StatType), written from the mod's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic over values of one registry (items used, custom ids...); one stat per value. */
public class class_3448<T> {
    private final Map<T, class_3445<T>> stats = new HashMap<>();
    private final String name;

    public class_3448(String name) { this.name = name; }

    public class_3445<T> method_14956(T key) { return stats.computeIfAbsent(key, k -> new class_3445<>(this, k)); } // getOrCreateStat

    public boolean method_14958(T key) { return stats.containsKey(key); } // hasStat

    @Override public String toString() { return name; }
}
