// Stand-in for the game (Yarn: screen.Property), written from the mod's callers.
package net.minecraft;

/** An int that a screen handler keeps in sync. */
public abstract class class_3915 {
    private int oldValue;

    public static class_3915 method_17403() { // create
        return new class_3915() {
            private int value;

            @Override public int method_17407() { return value; }
            @Override public void method_17404(int value) { this.value = value; }
        };
    }

    public abstract int method_17407(); // get

    public abstract void method_17404(int value); // set

    public boolean method_17408() { // hasChanged
        int value = method_17407();
        boolean changed = value != oldValue;
        oldValue = value;
        return changed;
    }
}
