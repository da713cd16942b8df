// Stand-in for the game's LootPoolEntry (Minecraft 1.20.1, intermediary name class_79).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class class_79 {
    protected final class_5341[] field_988;

    protected class_79(class_5341[] conditions) { this.field_988 = conditions; }

    protected final boolean test(class_5819 random) {
        for (class_5341 condition : field_988) if (!condition.test(random)) return false;
        return true;
    }
    /** Gives this entry's stacks when its conditions pass; false when they do not. */
    public abstract boolean expand(class_5819 random, Consumer<class_1799> out);

    public static abstract class class_80<T extends class_79.class_80<T>> {
        private final List<class_5341> conditions = new ArrayList<>();

        protected abstract T method_418();
        public T method_421(class_5341.class_210 condition) { conditions.add(condition.method_893()); return method_418(); }
        protected class_5341[] method_420() { return conditions.toArray(new class_5341[0]); }
        public abstract class_79 method_419();
    }
}
