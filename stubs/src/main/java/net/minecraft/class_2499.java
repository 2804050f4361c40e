// Stand-in for the game (Yarn: nbt.NbtList), written from the mod's callers.
package net.minecraft;

/** A list of tags that all have one type (fixed by the first one added). */
public class class_2499 extends class_2483<class_2520> {
    private final java.util.List<class_2520> value = new java.util.ArrayList<>();
    private byte type;

    public class_2499() {}

    @Override public byte method_10711() { return 9; }
    @Override public byte method_10601() { return type; } // getHeldType

    @Override
    public class_2520 method_10707() { return method_10612(); } // copy

    public class_2499 method_10612() { // copy
        class_2499 copy = new class_2499();
        for (class_2520 e : value) copy.add(e.method_10707());
        return copy;
    }

    @Override
    public java.lang.String method_10714() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < value.size(); i++) out.append(i == 0 ? "" : ",").append(class_2522.write(value.get(i)));
        return out.append(']').toString();
    }

    private void accept(class_2520 e) {
        byte t = e.method_10711();
        // An end tag fails here with its own message, while the game's list rejects it through the
        // same check as a type mismatch and throws "Trying to add tag of type 0 to list of …".
        if (t == 0) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == 0 || value.isEmpty()) type = t;
        else if (type != t) throw new UnsupportedOperationException("Trying to add tag of type " + t + " to list of " + type);
    }

    @Override public class_2520 get(int i) { return value.get(i); }
    @Override public int size() { return value.size(); }
    @Override public void add(int i, class_2520 e) { accept(e); value.add(i, e); }
    @Override public class_2520 set(int i, class_2520 e) { accept(e); return value.set(i, e); }

    @Override
    public class_2520 remove(int i) {
        class_2520 old = value.remove(i);
        if (value.isEmpty()) type = 0;
        return old;
    }

    public class_2487 method_10602(int i) { // getCompound
        return i >= 0 && i < value.size() && value.get(i) instanceof class_2487 c ? c : new class_2487();
    }

    public java.lang.String method_10608(int i) { // getString
        if (i < 0 || i >= value.size()) return "";
        class_2520 e = value.get(i);
        return e.method_10711() == 8 ? e.method_10714() : e.toString();
    }

    public int method_10600(int i) { // getInt
        return i >= 0 && i < value.size() && value.get(i) instanceof class_2497 n ? n.method_10701() : 0;
    }

    private class_2514 number(int i) {
        return i >= 0 && i < value.size() && value.get(i) instanceof class_2514 n ? n : null;
    }

    public short method_10609(int i) { class_2514 n = number(i); return n instanceof class_2516 ? n.method_10696() : 0; } // getShort
    public float method_10604(int i) { class_2514 n = number(i); return n instanceof class_2494 ? n.method_10700() : 0.0F; } // getFloat
    public double method_10611(int i) { class_2514 n = number(i); return n instanceof class_2489 ? n.method_10697() : 0.0D; } // getDouble

    public class_2499 method_10603(int i) { // getList
        return i >= 0 && i < value.size() && value.get(i) instanceof class_2499 l ? l : new class_2499();
    }

    @Override public boolean equals(Object o) { return o instanceof class_2499 l && l.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public java.lang.String toString() { return method_10714(); }
}
