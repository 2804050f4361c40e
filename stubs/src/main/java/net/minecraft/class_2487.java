// Stand-in for the game (Yarn: nbt.NbtCompound), written from the mod's callers.
package net.minecraft;

/** A map of named tags; the getters answer 0, "", or an empty value when a key is missing or of another type. */
public class class_2487 implements class_2520 {
    private final java.util.Map<java.lang.String, class_2520> entries = new java.util.HashMap<>();

    public class_2487() {}

    @Override public byte method_10711() { return 10; }

    @Override
    public class_2487 method_10707() { return method_10553(); } // copy

    public class_2487 method_10553() { // copy
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    @Override
    public java.lang.String method_10714() { // asString
        StringBuilder out = new StringBuilder("{");
        java.util.List<java.lang.String> keys = new java.util.ArrayList<>(entries.keySet());
        java.util.Collections.sort(keys);
        for (java.lang.String key : keys) {
            if (out.length() > 1) out.append(',');
            out.append(class_2522.key(key)).append(':').append(class_2522.write(entries.get(key)));
        }
        return out.append('}').toString();
    }

    public java.util.Set<java.lang.String> method_10541() { return entries.keySet(); } // getKeys
    public int method_10546() { return entries.size(); } // getSize
    public boolean method_33133() { return entries.isEmpty(); } // isEmpty
    public boolean method_10545(java.lang.String key) { return entries.containsKey(key); } // contains
    public class_2520 method_10580(java.lang.String key) { return entries.get(key); } // get
    public void method_10551(java.lang.String key) { entries.remove(key); } // remove

    public byte method_10540(java.lang.String key) { // getType
        class_2520 e = entries.get(key);
        return e == null ? 0 : e.method_10711();
    }

    public boolean method_10573(java.lang.String key, int type) { // contains
        byte t = method_10540(key);
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }

    public class_2520 method_10566(java.lang.String key, class_2520 element) { // put
        if (element == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return entries.put(key, element);
    }

    public void method_10567(java.lang.String key, byte v) { entries.put(key, class_2481.method_23233(v)); } // putByte
    public void method_10575(java.lang.String key, short v) { entries.put(key, class_2516.method_23254(v)); } // putShort
    public void method_10569(java.lang.String key, int v) { entries.put(key, class_2497.method_23247(v)); } // putInt
    public void method_10544(java.lang.String key, long v) { entries.put(key, class_2503.method_23251(v)); } // putLong
    public void method_10548(java.lang.String key, float v) { entries.put(key, class_2494.method_23244(v)); } // putFloat
    public void method_10549(java.lang.String key, double v) { entries.put(key, class_2489.method_23241(v)); } // putDouble
    public void method_10556(java.lang.String key, boolean v) { method_10567(key, (byte) (v ? 1 : 0)); } // putBoolean
    public void method_10582(java.lang.String key, java.lang.String v) { entries.put(key, class_2519.method_23256(v)); } // putString
    public void method_10570(java.lang.String key, byte[] v) { entries.put(key, new class_2479(v)); } // putByteArray
    public void method_10539(java.lang.String key, int[] v) { entries.put(key, new class_2495(v)); } // putIntArray
    public void method_10564(java.lang.String key, long[] v) { entries.put(key, new class_2501(v)); } // putLongArray

    public void method_25927(java.lang.String key, java.util.UUID uuid) { // putUuid
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean method_25928(java.lang.String key) { // containsUuid
        return entries.get(key) instanceof class_2495 a && a.method_10588().length == 4;
    }

    public java.util.UUID method_25926(java.lang.String key) { // getUuid
        int[] a = method_10561(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new java.util.UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    private class_2514 number(java.lang.String key) {
        return entries.get(key) instanceof class_2514 n ? n : null;
    }

    public byte method_10571(java.lang.String key) { class_2514 n = number(key); return n == null ? 0 : n.method_10698(); } // getByte
    public short method_10568(java.lang.String key) { class_2514 n = number(key); return n == null ? 0 : n.method_10696(); } // getShort
    public int method_10550(java.lang.String key) { class_2514 n = number(key); return n == null ? 0 : n.method_10701(); } // getInt
    public long method_10537(java.lang.String key) { class_2514 n = number(key); return n == null ? 0L : n.method_10699(); } // getLong
    public float method_10583(java.lang.String key) { class_2514 n = number(key); return n == null ? 0F : n.method_10700(); } // getFloat
    public double method_10574(java.lang.String key) { class_2514 n = number(key); return n == null ? 0D : n.method_10697(); } // getDouble
    public boolean method_10577(java.lang.String key) { return method_10571(key) != 0; } // getBoolean

    public java.lang.String method_10558(java.lang.String key) { // getString
        return entries.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public byte[] method_10547(java.lang.String key) { return entries.get(key) instanceof class_2479 a ? a.method_10521() : new byte[0]; } // getByteArray
    public int[] method_10561(java.lang.String key) { return entries.get(key) instanceof class_2495 a ? a.method_10588() : new int[0]; } // getIntArray
    public long[] method_10565(java.lang.String key) { return entries.get(key) instanceof class_2501 a ? a.method_10615() : new long[0]; } // getLongArray

    public class_2487 method_10562(java.lang.String key) { // getCompound
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public class_2499 method_10554(java.lang.String key, int type) { // getList
        if (entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type)) return l;
        return new class_2499();
    }

    /** Puts a copy of each of the other compound's entries into this one, merging nested compounds. */
    public class_2487 method_10543(class_2487 other) { // copyFrom
        for (java.lang.String key : other.entries.keySet()) {
            class_2520 v = other.entries.get(key);
            if (v instanceof class_2487 c && entries.get(key) instanceof class_2487 mine) mine.method_10543(c);
            else entries.put(key, v.method_10707());
        }
        return this;
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public java.lang.String toString() { return method_10714(); }
}
