// Stand-in for the game's NbtCompound (Minecraft 1.20.1, intermediary name class_2487).
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries;

    /**
     * The game stores entries in a hash map, while this linked map keeps insertion order, so key
     * order in writes and copies can differ.
     */
    public class_2487() { this(new LinkedHashMap<>()); }
    public class_2487(Map<String, class_2520> entries) { this.entries = entries; }

    public Set<String> method_10541() { return entries.keySet(); }
    public boolean method_33133() { return entries.isEmpty(); }
    public boolean method_10545(String key) { return entries.containsKey(key); }
    /** Whether the key holds an element of the type; 99 matches any number. */
    public boolean method_10573(String key, int type) {
        class_2520 e = entries.get(key);
        if (e == null) return false;
        return e.method_10711() == type || type == 99 && e instanceof Num;
    }
    public class_2520 method_10580(String key) { return entries.get(key); }
    public class_2520 method_10566(String key, class_2520 element) { return entries.put(key, element); }
    public void method_10551(String key) { entries.remove(key); }

    public void method_10567(String key, byte value) { entries.put(key, new Num((byte) 1, value)); }
    public void method_10569(String key, int value) { entries.put(key, new Num((byte) 3, value)); }
    public void method_10544(String key, long value) { entries.put(key, new Num((byte) 4, value)); }
    public void method_10548(String key, float value) { entries.put(key, new Num((byte) 5, value)); }
    public void method_10549(String key, double value) { entries.put(key, new Num((byte) 6, value)); }
    public void method_10556(String key, boolean value) { method_10567(key, (byte) (value ? 1 : 0)); }
    public void method_10582(String key, String value) { entries.put(key, class_2519.method_23256(value)); }
    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        entries.put(key, new IntArray(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    private Number number(String key) { return entries.get(key) instanceof Num n ? n.value : 0; }
    public byte method_10571(String key) { return number(key).byteValue(); }
    public int method_10550(String key) { return number(key).intValue(); }
    public long method_10537(String key) { return number(key).longValue(); }
    public float method_10583(String key) { return number(key).floatValue(); }
    public double method_10574(String key) { return number(key).doubleValue(); }
    public boolean method_10577(String key) { return method_10571(key) != 0; }
    public String method_10558(String key) { return method_10573(key, 8) ? entries.get(key).method_10714() : ""; }
    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); }
    /** The list under the key if its elements are of the type (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.elementType() == type)) return list;
        return new class_2499();
    }
    public boolean method_25928(String key) { return entries.get(key) instanceof IntArray a && a.values.length == 4; }
    public UUID method_25926(String key) {
        if (!(entries.get(key) instanceof IntArray a) || a.values.length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] v = a.values;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public class_2487 method_10553() {
        Map<String, class_2520> copy = new LinkedHashMap<>();
        entries.forEach((k, v) -> copy.put(k, v.method_10707()));
        return new class_2487(copy);
    }
    @Override public class_2520 method_10707() { return method_10553(); }
    @Override public byte method_10711() { return 10; }
    @Override public String method_10714() { return toString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof class_2487 c && entries.equals(c.entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    /**
     * The game's text form sorts keys and quotes names that hold characters other than letters,
     * digits and ._+-, while here keys print in map order and unquoted.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        entries.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }

    /** Writes an element's payload in the game's binary NBT layout. */
    static void write(DataOutput out, class_2520 e) throws IOException {
        switch (e.method_10711()) {
            case 1 -> out.writeByte(((Num) e).value.byteValue());
            case 3 -> out.writeInt(((Num) e).value.intValue());
            case 4 -> out.writeLong(((Num) e).value.longValue());
            case 5 -> out.writeFloat(((Num) e).value.floatValue());
            case 6 -> out.writeDouble(((Num) e).value.doubleValue());
            case 8 -> out.writeUTF(e.method_10714());
            case 9 -> {
                class_2499 list = (class_2499) e;
                out.writeByte(list.elementType());
                out.writeInt(list.size());
                for (class_2520 child : list) write(out, child);
            }
            case 10 -> {
                for (Map.Entry<String, class_2520> en : ((class_2487) e).entries.entrySet()) {
                    out.writeByte(en.getValue().method_10711());
                    out.writeUTF(en.getKey());
                    write(out, en.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] v = ((IntArray) e).values;
                out.writeInt(v.length);
                for (int i : v) out.writeInt(i);
            }
            // Short, byte array and long array tags (types 2, 7, 12), which the game writes, fail
            // here.
            default -> throw new IOException("Unsupported NBT type " + e.method_10711());
        }
    }

    /** Reads an element's payload of the given type, as {@link #write} wrote it. */
    static class_2520 read(DataInput in, byte type) throws IOException {
        switch (type) {
            case 1: return new Num(type, in.readByte());
            case 3: return new Num(type, in.readInt());
            case 4: return new Num(type, in.readLong());
            case 5: return new Num(type, in.readFloat());
            case 6: return new Num(type, in.readDouble());
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add(read(in, elementType));
                return list;
            }
            // No nesting depth limit applies here, while the game's reader fails past depth 512.
            case 10: {
                class_2487 c = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    c.entries.put(key, read(in, t));
                }
                return c;
            }
            case 11: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArray(v);
            }
            // Types 2, 7 and 12 fail here, though the game reads them.
            default: throw new IOException("Unsupported NBT type " + type);
        }
    }

    /** The game's numeric tags (byte, int, long, float, double), kept as one small class. */
    private static final class Num implements class_2520 {
        final byte type;
        final Number value;
        Num(byte type, Number value) { this.type = type; this.value = value; }
        @Override public byte method_10711() { return type; }
        @Override public String method_10714() { return String.valueOf(value); }
        @Override public class_2520 method_10707() { return this; }
        @Override public boolean equals(Object o) { return o instanceof Num n && n.type == type && n.value.equals(value); }
        @Override public int hashCode() { return value.hashCode() * 31 + type; }
        @Override public String toString() { return value + switch (type) { case 1 -> "b"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; }; }
    }

    /** The game's int array tag, used for UUIDs. */
    private static final class IntArray implements class_2520 {
        final int[] values;
        IntArray(int[] values) { this.values = values; }
        @Override public byte method_10711() { return 11; }
        @Override public String method_10714() { return toString(); }
        @Override public class_2520 method_10707() { return new IntArray(values.clone()); }
        @Override public boolean equals(Object o) { return o instanceof IntArray a && java.util.Arrays.equals(a.values, values); }
        @Override public int hashCode() { return java.util.Arrays.hashCode(values); }
        @Override public String toString() { return "[I;" + java.util.Arrays.toString(values).replaceAll("[\\[\\] ]", "") + "]"; }
    }
}
