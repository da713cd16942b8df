// Stand-in for the game's ItemGroup (Minecraft 1.20.1, intermediary name class_1761).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_1761.class_7914 entryCollector;

    /**
     * Row, column and type are dropped here, unlike the game's group, which keeps them.
     */
    public class_1761(class_1761.class_7915 row, int column, class_1761.class_7916 type, class_2561 displayName, Supplier<class_1799> iconSupplier, class_1761.class_7914 entryCollector) {
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public class_2561 getDisplayName() { return displayName; }

    /** The stacks the group shows, as its entry collector adds them. */
    public List<class_1799> method_47313() {
        // Runs the collector anew on each call; the game instead returns the stacks gathered at
        // its last entry update, and none before that.
        List<class_1799> stacks = new ArrayList<>();
        entryCollector.accept(new class_8128(), stacks::add);
        return stacks;
    }

    public static final class class_8128 {
        class_8128() {}
    }

    @FunctionalInterface
    public static interface class_7704 {
        void method_45420(class_1799 stack);
        default void method_45421(class_1935 item) { method_45420(new class_1799(item)); }
    }

    public static class class_7913 {
        private final class_1761.class_7915 row;
        private final int column;
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_1761.class_7914 entryCollector = (context, entries) -> {};

        public class_7913(class_1761.class_7915 row, int column) { this.row = row; this.column = column; }

        public class_1761.class_7913 method_47321(class_2561 displayName) { this.displayName = displayName; return this; }
        public class_1761.class_7913 method_47320(Supplier<class_1799> iconSupplier) { this.iconSupplier = iconSupplier; return this; }
        public class_1761.class_7913 method_47317(class_1761.class_7914 entryCollector) { this.entryCollector = entryCollector; return this; }
        public class_1761 method_47324() { return new class_1761(row, column, null, displayName, iconSupplier, entryCollector); }
    }

    @FunctionalInterface
    public static interface class_7914 {
        void accept(class_1761.class_8128 displayContext, class_1761.class_7704 entries);
    }

    public static enum class_7915 {
        ;
    }

    public static enum class_7916 {
        ;
    }
}
