// Stand-in for the game (Yarn: network.PacketByteBuf), written from the mod's callers.
package net.minecraft;

/**
 * A netty buffer (delegating to a real ByteBuf) with the game's encodings: VarInt/VarLong, UTF-8 strings with a VarInt
 * length, ids as strings, NBT in the binary tag format, item stacks, texts as JSON. What is written reads back.
 */
public class class_2540 extends io.netty.buffer.ByteBuf {
    private final io.netty.buffer.ByteBuf parent;

    public class_2540(io.netty.buffer.ByteBuf parent) { this.parent = parent; }

    // network.PacketByteBuf$PacketReader
    @FunctionalInterface
    public interface class_7461<T> extends java.util.function.Function<class_2540, T> {
    }

    // network.PacketByteBuf$PacketWriter
    @FunctionalInterface
    public interface class_7462<T> extends java.util.function.BiConsumer<class_2540, T> {
    }

    // ---- VarInt / VarLong

    public class_2540 method_10804(int value) { // writeVarInt
        while ((value & ~0x7F) != 0) {
            parent.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }

    public int method_10816() { // readVarInt
        int value = 0, shift = 0;
        byte b;
        do {
            b = parent.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public class_2540 method_10791(long value) { // writeVarLong
        while ((value & ~0x7FL) != 0L) {
            parent.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        parent.writeByte((int) value);
        return this;
    }

    public long method_10792() { // readVarLong
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = parent.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // ---- strings, ids, texts

    public class_2540 method_10814(java.lang.String s) { return method_10788(s, 32767); } // writeString

    public class_2540 method_10788(java.lang.String s, int maxLength) { // writeString
        if (s.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new io.netty.handler.codec.EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public java.lang.String method_19772() { return method_10800(32767); } // readString

    public java.lang.String method_10800(int maxLength) { // readString
        int length = method_10816();
        if (length > maxLength * 3) throw new io.netty.handler.codec.DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new io.netty.handler.codec.DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        java.lang.String s = parent.toString(parent.readerIndex(), length, java.nio.charset.StandardCharsets.UTF_8);
        parent.readerIndex(parent.readerIndex() + length);
        if (s.length() > maxLength) throw new io.netty.handler.codec.DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public class_2540 method_10812(class_2960 id) { return method_10814(id.toString()); } // writeIdentifier
    public class_2960 method_10810() { return new class_2960(method_10800(32767)); } // readIdentifier

    public class_2540 method_10805(class_2561 text) { return method_10788(class_2561.class_2562.method_10867(text), 262144); } // writeText
    public class_2561 method_10808() { return class_2561.class_2562.method_10877(method_10800(262144)); } // readText

    // ---- arrays

    public class_2540 method_10813(byte[] bytes) { // writeByteArray
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() { return method_10803(parent.readableBytes()); } // readByteArray

    public byte[] method_10803(int maxSize) { // readByteArray
        int length = method_10816();
        if (length > maxSize) throw new io.netty.handler.codec.DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        byte[] bytes = new byte[length];
        parent.readBytes(bytes);
        return bytes;
    }

    public class_2540 method_10806(int[] values) { // writeIntArray
        method_10804(values.length);
        for (int v : values) method_10804(v);
        return this;
    }

    public int[] method_10787() { return method_10799(parent.readableBytes()); } // readIntArray

    public int[] method_10799(int maxSize) { // readIntArray
        int length = method_10816();
        if (length > maxSize) throw new io.netty.handler.codec.DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxSize);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = method_10816();
        return values;
    }

    // ---- uuids, positions, enums

    public class_2540 method_10797(java.util.UUID uuid) { // writeUuid
        parent.writeLong(uuid.getMostSignificantBits());
        parent.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public java.util.UUID method_10790() { return new java.util.UUID(parent.readLong(), parent.readLong()); } // readUuid

    public class_2540 method_10807(class_2338 pos) { parent.writeLong(pos.method_10063()); return this; } // writeBlockPos
    public class_2338 method_10811() { return class_2338.method_10092(parent.readLong()); } // readBlockPos

    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); } // writeEnumConstant
    public <T extends Enum<T>> T method_10818(Class<T> type) { return type.getEnumConstants()[method_10816()]; } // readEnumConstant

    // ---- NBT and item stacks

    /** A compound in the binary tag format, or a single end byte for null. */
    public class_2540 method_10794(class_2487 nbt) { // writeNbt
        if (nbt == null) {
            parent.writeByte(0);
            return this;
        }
        try {
            class_2507.method_10628(nbt, new io.netty.buffer.ByteBufOutputStream(parent));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
        return this;
    }

    public class_2487 method_10798() { // readNbt
        int start = parent.readerIndex();
        if (parent.readByte() == 0) return null;
        parent.readerIndex(start);
        try {
            // Reads with no limit on the tag's total size, while the game's readNbt without
            // arguments caps a received tag at 2 MiB by its size accounting and fails beyond that.
            return class_2507.method_10627(new io.netty.buffer.ByteBufInputStream(parent));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.DecoderException(e);
        }
    }

    /** Present flag, raw item id, count, then the stack's NBT. */
    public class_2540 method_10793(class_1799 stack) { // writeItemStack
        if (stack.method_7960()) {
            parent.writeBoolean(false);
            return this;
        }
        parent.writeBoolean(true);
        method_10804(class_7923.field_41178.method_10206(stack.method_7909()));
        parent.writeByte(stack.method_7947());
        method_10794(stack.method_7969());
        return this;
    }

    public class_1799 method_10819() { // readItemStack
        if (!parent.readBoolean()) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10200(method_10816());
        int count = parent.readByte();
        class_1799 stack = new class_1799(item == null ? class_1802.field_8162 : item, count);
        stack.method_7980(method_10798());
        return stack;
    }

    // ---- collections

    public <T> void method_34062(java.util.Collection<T> values, class_2540.class_7462<T> writer) { // writeCollection
        method_10804(values.size());
        for (T v : values) writer.accept(this, v);
    }

    public <T, C extends java.util.Collection<T>> C method_34068(java.util.function.IntFunction<C> factory, class_2540.class_7461<T> reader) { // readCollection
        int size = method_10816();
        C out = factory.apply(size);
        for (int i = 0; i < size; i++) out.add(reader.apply(this));
        return out;
    }

    public <T> java.util.List<T> method_34066(class_2540.class_7461<T> reader) { return method_34068(java.util.ArrayList::new, reader); } // readList

    public <K, V> void method_34063(java.util.Map<K, V> map, class_2540.class_7462<K> keyWriter, class_2540.class_7462<V> valueWriter) { // writeMap
        method_10804(map.size());
        map.forEach((k, v) -> {
            keyWriter.accept(this, k);
            valueWriter.accept(this, v);
        });
    }

    public <K, V> java.util.Map<K, V> method_34067(class_2540.class_7461<K> keyReader, class_2540.class_7461<V> valueReader) { // readMap
        int size = method_10816();
        java.util.Map<K, V> map = new java.util.HashMap<>();
        for (int i = 0; i < size; i++) {
            K k = keyReader.apply(this);
            map.put(k, valueReader.apply(this));
        }
        return map;
    }

    public <T> void method_37435(java.util.Optional<T> value, class_2540.class_7462<T> writer) { // writeOptional
        parent.writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> java.util.Optional<T> method_37436(class_2540.class_7461<T> reader) { // readOptional
        return parent.readBoolean() ? java.util.Optional.of(reader.apply(this)) : java.util.Optional.empty();
    }

    public <T> void method_43826(T value, class_2540.class_7462<T> writer) { // writeNullable
        parent.writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T method_43827(class_2540.class_7461<T> reader) { return parent.readBoolean() ? reader.apply(this) : null; } // readNullable

    // ---- netty ByteBuf, delegated to the parent buffer

    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int n) { return parent.release(n); }
    @Override public int capacity() { return parent.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int p0) { return parent.capacity(p0); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder p0) { return parent.order(p0); }
    @Override public io.netty.buffer.ByteBuf unwrap() { return parent.unwrap(); }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return parent.asReadOnly(); }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int p0) { return parent.readerIndex(p0); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int p0) { return parent.writerIndex(p0); }
    @Override public io.netty.buffer.ByteBuf setIndex(int p0, int p1) { return parent.setIndex(p0, p1); }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int p0) { return parent.isReadable(p0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int p0) { return parent.isWritable(p0); }
    @Override public io.netty.buffer.ByteBuf clear() { return parent.clear(); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { return parent.markReaderIndex(); }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { return parent.resetReaderIndex(); }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { return parent.markWriterIndex(); }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { return parent.resetWriterIndex(); }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { return parent.discardReadBytes(); }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { return parent.discardSomeReadBytes(); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int p0) { return parent.ensureWritable(p0); }
    @Override public int ensureWritable(int p0, boolean p1) { return parent.ensureWritable(p0, p1); }
    @Override public boolean getBoolean(int p0) { return parent.getBoolean(p0); }
    @Override public byte getByte(int p0) { return parent.getByte(p0); }
    @Override public short getUnsignedByte(int p0) { return parent.getUnsignedByte(p0); }
    @Override public short getShort(int p0) { return parent.getShort(p0); }
    @Override public short getShortLE(int p0) { return parent.getShortLE(p0); }
    @Override public int getUnsignedShort(int p0) { return parent.getUnsignedShort(p0); }
    @Override public int getUnsignedShortLE(int p0) { return parent.getUnsignedShortLE(p0); }
    @Override public int getMedium(int p0) { return parent.getMedium(p0); }
    @Override public int getMediumLE(int p0) { return parent.getMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return parent.getUnsignedMedium(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return parent.getUnsignedMediumLE(p0); }
    @Override public int getInt(int p0) { return parent.getInt(p0); }
    @Override public int getIntLE(int p0) { return parent.getIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return parent.getUnsignedInt(p0); }
    @Override public long getUnsignedIntLE(int p0) { return parent.getUnsignedIntLE(p0); }
    @Override public long getLong(int p0) { return parent.getLong(p0); }
    @Override public long getLongLE(int p0) { return parent.getLongLE(p0); }
    @Override public char getChar(int p0) { return parent.getChar(p0); }
    @Override public float getFloat(int p0) { return parent.getFloat(p0); }
    @Override public double getDouble(int p0) { return parent.getDouble(p0); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1) { return parent.getBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { return parent.getBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { return parent.getBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1) { return parent.getBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { return parent.getBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) { return parent.getBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException { return parent.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException { return parent.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return parent.getBytes(p0, p1, p2, p3); }
    @Override public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) { return parent.getCharSequence(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int p0, boolean p1) { return parent.setBoolean(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setByte(int p0, int p1) { return parent.setByte(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setShort(int p0, int p1) { return parent.setShort(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int p0, int p1) { return parent.setShortLE(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setMedium(int p0, int p1) { return parent.setMedium(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int p0, int p1) { return parent.setMediumLE(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setInt(int p0, int p1) { return parent.setInt(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setIntLE(int p0, int p1) { return parent.setIntLE(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setLong(int p0, long p1) { return parent.setLong(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setLongLE(int p0, long p1) { return parent.setLongLE(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setChar(int p0, int p1) { return parent.setChar(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setFloat(int p0, float p1) { return parent.setFloat(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setDouble(int p0, double p1) { return parent.setDouble(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1) { return parent.setBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { return parent.setBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { return parent.setBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1) { return parent.setBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { return parent.setBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) { return parent.setBytes(p0, p1); }
    @Override public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException { return parent.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException { return parent.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return parent.setBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf setZero(int p0, int p1) { return parent.setZero(p0, p1); }
    @Override public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) { return parent.setCharSequence(p0, p1, p2); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public io.netty.buffer.ByteBuf readBytes(int p0) { return parent.readBytes(p0); }
    @Override public io.netty.buffer.ByteBuf readSlice(int p0) { return parent.readSlice(p0); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int p0) { return parent.readRetainedSlice(p0); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0) { return parent.readBytes(p0); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1) { return parent.readBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { return parent.readBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0) { return parent.readBytes(p0); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0, int p1, int p2) { return parent.readBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer p0) { return parent.readBytes(p0); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException { return parent.readBytes(p0, p1); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException { return parent.readBytes(p0, p1); }
    @Override public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) { return parent.readCharSequence(p0, p1); }
    @Override public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return parent.readBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int p0) { return parent.skipBytes(p0); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean p0) { return parent.writeBoolean(p0); }
    @Override public io.netty.buffer.ByteBuf writeByte(int p0) { return parent.writeByte(p0); }
    @Override public io.netty.buffer.ByteBuf writeShort(int p0) { return parent.writeShort(p0); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int p0) { return parent.writeShortLE(p0); }
    @Override public io.netty.buffer.ByteBuf writeMedium(int p0) { return parent.writeMedium(p0); }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int p0) { return parent.writeMediumLE(p0); }
    @Override public io.netty.buffer.ByteBuf writeInt(int p0) { return parent.writeInt(p0); }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int p0) { return parent.writeIntLE(p0); }
    @Override public io.netty.buffer.ByteBuf writeLong(long p0) { return parent.writeLong(p0); }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long p0) { return parent.writeLongLE(p0); }
    @Override public io.netty.buffer.ByteBuf writeChar(int p0) { return parent.writeChar(p0); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float p0) { return parent.writeFloat(p0); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double p0) { return parent.writeDouble(p0); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0) { return parent.writeBytes(p0); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1) { return parent.writeBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { return parent.writeBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0) { return parent.writeBytes(p0); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0, int p1, int p2) { return parent.writeBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer p0) { return parent.writeBytes(p0); }
    @Override public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException { return parent.writeBytes(p0, p1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException { return parent.writeBytes(p0, p1); }
    @Override public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return parent.writeBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeZero(int p0) { return parent.writeZero(p0); }
    @Override public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) { return parent.writeCharSequence(p0, p1); }
    @Override public int indexOf(int p0, int p1, byte p2) { return parent.indexOf(p0, p1, p2); }
    @Override public int bytesBefore(byte p0) { return parent.bytesBefore(p0); }
    @Override public int bytesBefore(int p0, byte p1) { return parent.bytesBefore(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return parent.bytesBefore(p0, p1, p2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor p0) { return parent.forEachByte(p0); }
    @Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return parent.forEachByte(p0, p1, p2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return parent.forEachByteDesc(p0); }
    @Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return parent.forEachByteDesc(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf copy() { return parent.copy(); }
    @Override public io.netty.buffer.ByteBuf copy(int p0, int p1) { return parent.copy(p0, p1); }
    @Override public io.netty.buffer.ByteBuf slice() { return parent.slice(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { return parent.retainedSlice(); }
    @Override public io.netty.buffer.ByteBuf slice(int p0, int p1) { return parent.slice(p0, p1); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int p0, int p1) { return parent.retainedSlice(p0, p1); }
    @Override public io.netty.buffer.ByteBuf duplicate() { return parent.duplicate(); }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { return parent.retainedDuplicate(); }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int p0, int p1) { return parent.nioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) { return parent.internalNioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) { return parent.nioBuffers(p0, p1); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public java.lang.String toString(java.nio.charset.Charset p0) { return parent.toString(p0); }
    @Override public java.lang.String toString(int p0, int p1, java.nio.charset.Charset p2) { return parent.toString(p0, p1, p2); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public boolean equals(java.lang.Object p0) { return parent.equals(p0); }
    @Override public int compareTo(io.netty.buffer.ByteBuf p0) { return parent.compareTo(p0); }
    @Override public java.lang.String toString() { return parent.toString(); }
    @Override public io.netty.buffer.ByteBuf retain(int p0) { return parent.retain(p0); }
    @Override public io.netty.buffer.ByteBuf retain() { return parent.retain(); }
    @Override public io.netty.buffer.ByteBuf touch() { return parent.touch(); }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object p0) { return parent.touch(p0); }
}
