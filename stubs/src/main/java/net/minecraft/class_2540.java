// Stand-in for the game's PacketByteBuf (Minecraft 1.20.1, intermediary name class_2540).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The game's packet buffer: its own encodings over a wrapped Netty buffer, to which every ByteBuf method goes. */
public class class_2540 extends ByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    private ByteBuf self(ByteBuf result) { return result == parent ? this : result; }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            parent.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }
    public int method_10816() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = parent.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    public class_2540 method_10814(String string) { return method_10788(string, DEFAULT_MAX_STRING_LENGTH); }
    public class_2540 method_10788(String string, int maxLength) {
        // The game throws Netty's EncoderException here instead of IllegalArgumentException.
        if (string.length() > maxLength) throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }
    public String method_19772() { return method_10800(DEFAULT_MAX_STRING_LENGTH); }
    public String method_10800(int maxLength) {
        int length = method_10816();
        // For this check and the two below, the game throws Netty's DecoderException instead.
        if (length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String string = parent.toString(parent.readerIndex(), length, StandardCharsets.UTF_8);
        parent.readerIndex(parent.readerIndex() + length);
        if (string.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        return string;
    }

    public class_2540 method_10812(class_2960 id) { return method_10814(id.toString()); }
    public class_2960 method_10810() { return new class_2960(method_10800(DEFAULT_MAX_STRING_LENGTH)); }

    public class_2540 method_10807(class_2338 pos) { parent.writeLong(pos.method_10063()); return this; }
    public class_2338 method_10811() { return class_2338.method_10092(parent.readLong()); }

    public class_2540 method_10797(UUID uuid) {
        parent.writeLong(uuid.getMostSignificantBits());
        parent.writeLong(uuid.getLeastSignificantBits());
        return this;
    }
    public UUID method_10790() { return new UUID(parent.readLong(), parent.readLong()); }

    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); }
    public <T extends Enum<T>> T method_10818(Class<T> enumClass) { return enumClass.getEnumConstants()[method_10816()]; }

    /** A compound as the game sends it (type byte, empty name, payload), or a single 0 byte for null. */
    public class_2540 method_10794(class_2487 compound) {
        // The game wraps write failures in Netty's EncoderException rather than
        // UncheckedIOException.
        try (DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(parent))) {
            if (compound == null) {
                out.writeByte(0);
            } else {
                out.writeByte(10);
                out.writeUTF("");
                class_2487.write(out, compound);
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return this;
    }
    public class_2487 method_10798() {
        // The game's reader caps the read at 2,097,152 bytes and nesting depth 512, while no limit
        // applies here.
        try (DataInputStream in = new DataInputStream(new ByteBufInputStream(parent))) {
            byte type = in.readByte();
            if (type == 0) return null;
            if (type != 10) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (class_2487) class_2487.read(in, type);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // Every ByteBuf method goes to the wrapped buffer.
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return self(parent.asReadOnly()); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return parent.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int a0) { return self(parent.capacity(a0)); }
    @Override public io.netty.buffer.ByteBuf clear() { return self(parent.clear()); }
    @Override public int compareTo(io.netty.buffer.ByteBuf a0) { return parent.compareTo(a0); }
    @Override public io.netty.buffer.ByteBuf copy() { return self(parent.copy()); }
    @Override public io.netty.buffer.ByteBuf copy(int a0, int a1) { return self(parent.copy(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { return self(parent.discardReadBytes()); }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { return self(parent.discardSomeReadBytes()); }
    @Override public io.netty.buffer.ByteBuf duplicate() { return self(parent.duplicate()); }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int a0) { return self(parent.ensureWritable(a0)); }
    @Override public boolean equals(java.lang.Object a0) { return parent.equals(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return self(parent.getBytes(a0, a1, a2, a3)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { return self(parent.getBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { return self(parent.getBytes(a0, a1, a2, a3)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { return self(parent.getBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { return self(parent.getBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return self(parent.getBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return self(parent.getBytes(a0, a1)); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { return self(parent.markReaderIndex()); }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { return self(parent.markWriterIndex()); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { return self(parent.order(a0)); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { return self(parent.readBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0) { return self(parent.readBytes(a0)); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { return self(parent.readBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { return self(parent.readBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { return self(parent.readBytes(a0)); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return self(parent.readBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { return self(parent.readBytes(a0)); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.readBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf readBytes(int a0) { return self(parent.readBytes(a0)); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { return self(parent.readRetainedSlice(a0)); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public io.netty.buffer.ByteBuf readSlice(int a0) { return self(parent.readSlice(a0)); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int a0) { return self(parent.readerIndex(a0)); }
    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int a0) { return parent.release(a0); }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { return self(parent.resetReaderIndex()); }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { return self(parent.resetWriterIndex()); }
    @Override public io.netty.buffer.ByteBuf retain() { return self(parent.retain()); }
    @Override public io.netty.buffer.ByteBuf retain(int a0) { return self(parent.retain(a0)); }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { return self(parent.retainedDuplicate()); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { return self(parent.retainedSlice()); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { return self(parent.retainedSlice(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { return self(parent.setBoolean(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setByte(int a0, int a1) { return self(parent.setByte(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return self(parent.setBytes(a0, a1, a2, a3)); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { return self(parent.setBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { return self(parent.setBytes(a0, a1, a2, a3)); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { return self(parent.setBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { return self(parent.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return self(parent.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setChar(int a0, int a1) { return self(parent.setChar(a0, a1)); }
    @Override public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { return self(parent.setDouble(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { return self(parent.setFloat(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { return self(parent.setIndex(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setInt(int a0, int a1) { return self(parent.setInt(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { return self(parent.setIntLE(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setLong(int a0, long a1) { return self(parent.setLong(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { return self(parent.setLongLE(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { return self(parent.setMedium(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { return self(parent.setMediumLE(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setShort(int a0, int a1) { return self(parent.setShort(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { return self(parent.setShortLE(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf setZero(int a0, int a1) { return self(parent.setZero(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int a0) { return self(parent.skipBytes(a0)); }
    @Override public io.netty.buffer.ByteBuf slice() { return self(parent.slice()); }
    @Override public io.netty.buffer.ByteBuf slice(int a0, int a1) { return self(parent.slice(a0, a1)); }
    @Override public java.lang.String toString() { return parent.toString(); }
    @Override public java.lang.String toString(java.nio.charset.Charset a0) { return parent.toString(a0); }
    @Override public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf touch() { return self(parent.touch()); }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object a0) { return self(parent.touch(a0)); }
    @Override public io.netty.buffer.ByteBuf unwrap() { return self(parent.unwrap()); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { return self(parent.writeBoolean(a0)); }
    @Override public io.netty.buffer.ByteBuf writeByte(int a0) { return self(parent.writeByte(a0)); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { return self(parent.writeBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { return self(parent.writeBytes(a0)); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { return self(parent.writeBytes(a0, a1, a2)); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { return self(parent.writeBytes(a0, a1)); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { return self(parent.writeBytes(a0)); }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { return self(parent.writeBytes(a0)); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeChar(int a0) { return self(parent.writeChar(a0)); }
    @Override public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double a0) { return self(parent.writeDouble(a0)); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float a0) { return self(parent.writeFloat(a0)); }
    @Override public io.netty.buffer.ByteBuf writeInt(int a0) { return self(parent.writeInt(a0)); }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int a0) { return self(parent.writeIntLE(a0)); }
    @Override public io.netty.buffer.ByteBuf writeLong(long a0) { return self(parent.writeLong(a0)); }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long a0) { return self(parent.writeLongLE(a0)); }
    @Override public io.netty.buffer.ByteBuf writeMedium(int a0) { return self(parent.writeMedium(a0)); }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int a0) { return self(parent.writeMediumLE(a0)); }
    @Override public io.netty.buffer.ByteBuf writeShort(int a0) { return self(parent.writeShort(a0)); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int a0) { return self(parent.writeShortLE(a0)); }
    @Override public io.netty.buffer.ByteBuf writeZero(int a0) { return self(parent.writeZero(a0)); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int a0) { return self(parent.writerIndex(a0)); }
}
