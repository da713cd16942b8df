// Stand-in for the game's BlockEntity (Minecraft 1.20.1, intermediary name class_2586).
package net.minecraft;

/**
 * Block entity holding its type, position, world and cached block state, saved to and loaded from
 * NBT through overridable read and write hooks.
 */
public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 cachedState;
    protected boolean field_11865;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    /** A block entity of the type its NBT's "id" names, filled from that NBT; null for an unknown id. */
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt) {
        class_2591<?> type = class_7923.field_41181.method_10223(class_2960.method_12829(nbt.method_10558("id")));
        if (type == null) return null;
        class_2586 blockEntity = type.method_11032(pos, state);
        blockEntity.method_11014(nbt);
        return blockEntity;
    }

    public class_2591<?> method_11017() { return type; }
    public class_1937 method_10997() { return field_11863; }
    public void method_31662(class_1937 world) { this.field_11863 = world; }
    public class_2338 method_11016() { return field_11867; }
    public class_2680 method_11010() { return cachedState; }
    public void method_31664(class_2680 state) { this.cachedState = state; }
    public boolean method_11015() { return field_11865; }
    public void method_11012() { this.field_11865 = true; }
    /**
     * Empty here; the game's version marks the chunk for saving.
     */
    public void method_5431() {}

    public void method_11014(class_2487 nbt) {}
    protected void method_11007(class_2487 nbt) {}
    public final class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        method_11007(nbt);
        return nbt;
    }
    public final class_2487 method_38243() {
        class_2487 nbt = method_38244();
        nbt.method_10582("id", String.valueOf(class_7923.field_41181.method_10221(type)));
        return nbt;
    }
    public class_2487 method_16887() { return new class_2487(); }
    public class_2596<class_2602> method_38235() { return null; }
}
