// Stand-in for the game's AlternativeEntry (Minecraft 1.20.1, intermediary name class_65).
package net.minecraft;

import java.util.function.Consumer;

/** The first child whose conditions pass is the one that drops. */
public class class_65 extends class_79 {
    private final class_79[] children;

    class_65(class_79[] children, class_5341[] conditions) {
        super(conditions);
        this.children = children;
    }

    public static class_65.class_66 method_386(class_79.class_80<?>... children) { return new class_66(children); }

    /**
     * Takes only a random and hands item stacks straight to out; the game's entry gets a loot
     * context and passes on weighted choices.
     */
    @Override public boolean expand(class_5819 random, Consumer<class_1799> out) {
        if (!test(random)) return false;
        for (class_79 child : children) if (child.expand(random, out)) return true;
        return false;
    }

    public static class class_66 extends class_79.class_80<class_65.class_66> {
        private final class_79.class_80<?>[] children;

        class_66(class_79.class_80<?>[] children) { this.children = children; }

        @Override protected class_65.class_66 method_418() { return this; }
        @Override public class_79 method_419() {
            class_79[] built = new class_79[children.length];
            for (int i = 0; i < children.length; i++) built[i] = children[i].method_419();
            return new class_65(built, method_420());
        }
    }
}
