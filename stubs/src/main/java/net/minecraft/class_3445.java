// Stand-in for the game (Yarn: stat.Stat), written from the mod's callers.
package net.minecraft;

/** One statistic: a type and a value of its registry. */
public class class_3445<T> {
    private final class_3448<T> type;
    private final T value;

    protected class_3445(class_3448<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public class_3448<T> method_14949() { return type; } // getType

    public T method_14951() { return value; } // getValue

    @Override public String toString() { return "Stat{name=" + type + ":" + value + "}"; }
}
