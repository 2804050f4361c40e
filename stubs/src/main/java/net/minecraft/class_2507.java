// Stand-in for the game (Yarn: nbt.NbtIo), written from the mod's callers.
package net.minecraft;

/** The binary tag format (big-endian, as the game's files): a root compound with an empty name, optionally gzipped. */
public class class_2507 {
    public static class_2487 method_30613(java.io.File file) throws java.io.IOException { // readCompressed
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.util.zip.GZIPInputStream(new java.io.FileInputStream(file))))) {
            return method_10627(in);
        }
    }

    public static void method_30614(class_2487 nbt, java.io.File file) throws java.io.IOException { // writeCompressed
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(file))))) {
            method_10628(nbt, out);
        }
    }

    public static class_2487 method_10629(java.io.InputStream stream) throws java.io.IOException { // readCompressed
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.util.zip.GZIPInputStream(stream)))) {
            return method_10627(in);
        }
    }

    public static void method_10634(class_2487 nbt, java.io.OutputStream stream) throws java.io.IOException { // writeCompressed
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.util.zip.GZIPOutputStream(stream)))) {
            method_10628(nbt, out);
        }
    }

    /** Same as method_30614 (kept for callers that pass a file here). */
    public static void method_10634(class_2487 nbt, java.io.File file) throws java.io.IOException { method_30614(nbt, file); } // writeCompressed

    /** An uncompressed file, or null when it does not exist. */
    public static class_2487 method_10633(java.io.File file) throws java.io.IOException { // read
        if (!file.exists()) return null;
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
            return method_10627(in);
        }
    }

    public static void method_10630(class_2487 nbt, java.io.File file) throws java.io.IOException { // write
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(file)))) {
            method_10628(nbt, out);
        }
    }

    public static class_2487 method_10627(java.io.DataInput in) throws java.io.IOException { // read
        byte type = in.readByte();
        // A leading end byte gives null here, while the game reads it as an end tag and throws the
        // same "Root tag must be a named compound tag" IOException as for any other non-compound
        // root.
        if (type == 0) return null;
        in.readUTF();
        if (!(readElement(in, type, 0) instanceof class_2487 c)) throw new java.io.IOException("Root tag must be a named compound tag");
        return c;
    }

    public static void method_10628(class_2487 nbt, java.io.DataOutput out) throws java.io.IOException { // write
        out.writeByte(10);
        out.writeUTF("");
        writeElement(out, nbt);
    }

    static void writeElement(java.io.DataOutput out, class_2520 e) throws java.io.IOException {
        switch (e.method_10711()) {
            case 1 -> out.writeByte(((class_2514) e).method_10698());
            case 2 -> out.writeShort(((class_2514) e).method_10696());
            case 3 -> out.writeInt(((class_2514) e).method_10701());
            case 4 -> out.writeLong(((class_2514) e).method_10699());
            case 5 -> out.writeFloat(((class_2514) e).method_10700());
            case 6 -> out.writeDouble(((class_2514) e).method_10697());
            case 7 -> { byte[] a = ((class_2479) e).method_10521(); out.writeInt(a.length); out.write(a); }
            case 8 -> out.writeUTF(e.method_10714());
            case 9 -> {
                class_2499 list = (class_2499) e;
                out.writeByte(list.isEmpty() ? 0 : list.method_10601());
                out.writeInt(list.size());
                for (class_2520 child : list) writeElement(out, child);
            }
            case 10 -> {
                class_2487 c = (class_2487) e;
                for (java.lang.String key : c.method_10541()) {
                    class_2520 child = c.method_10580(key);
                    out.writeByte(child.method_10711());
                    out.writeUTF(key);
                    writeElement(out, child);
                }
                out.writeByte(0);
            }
            case 11 -> { int[] a = ((class_2495) e).method_10588(); out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case 12 -> { long[] a = ((class_2501) e).method_10615(); out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new java.io.IOException("Unknown tag type " + e.method_10711());
        }
    }

    static class_2520 readElement(java.io.DataInput in, byte type, int depth) throws java.io.IOException {
        if (depth > 512) throw new java.io.IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return class_2481.method_23233(in.readByte());
            case 2: return class_2516.method_23254(in.readShort());
            case 3: return class_2497.method_23247(in.readInt());
            case 4: return class_2503.method_23251(in.readLong());
            case 5: return class_2494.method_23244(in.readFloat());
            case 6: return class_2489.method_23241(in.readDouble());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new class_2479(a); }
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                byte held = in.readByte();
                int size = in.readInt();
                class_2499 list = new class_2499();
                // A list whose element type is 0 but whose size is above zero fails here through
                // the default branch as an "Unknown tag type 0" IOException, while the game throws
                // a runtime exception saying the list tag is missing its type.
                for (int i = 0; i < size; i++) list.add(readElement(in, held, depth + 1));
                return list;
            }
            case 10: {
                class_2487 c = new class_2487();
                byte t;
                while ((t = in.readByte()) != 0) {
                    java.lang.String key = in.readUTF();
                    c.method_10566(key, readElement(in, t, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new class_2495(a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new class_2501(a); }
            default: throw new java.io.IOException("Unknown tag type " + type);
        }
    }
}
