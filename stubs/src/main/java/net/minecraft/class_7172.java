// Stand-in for the game (Yarn: client.option.SimpleOption), written from the mod's callers.
package net.minecraft;

public final class class_7172<T> {
    private final String key;
    private T value;

    /** Stand-in: an option with its key and its value, no validation or callbacks. */
    public class_7172(String key, T defaultValue) {
        this.key = key;
        this.value = defaultValue;
    }

    public T method_41753() { return value; } // getValue

    public void method_41748(T value) { this.value = value; } // setValue

    @Override
    public String toString() { return key; }
}
