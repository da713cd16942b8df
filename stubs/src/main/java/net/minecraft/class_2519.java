// Stand-in for the game's NbtString (Minecraft 1.20.1, intermediary name class_2519).
package net.minecraft;

public class class_2519 implements class_2520 {
    private final String value;

    public class_2519(String value) { this.value = java.util.Objects.requireNonNull(value); }
    public static class_2519 method_23256(String value) { return new class_2519(value); }

    @Override public byte method_10711() { return 8; }
    @Override public String method_10714() { return value; }
    @Override public class_2520 method_10707() { return this; }
    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    /**
     * The game may use single quotes, depending on which quote appears first.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
