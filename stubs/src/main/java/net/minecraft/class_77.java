// Stand-in for the game's ItemEntry (Minecraft 1.20.1, intermediary name class_77).
package net.minecraft;

import java.util.function.Consumer;

public class class_77 extends class_85 {
    private final class_1792 item;

    /**
     * Weight, quality and functions are ignored in this stub, unlike the game, where the entry
     * keeps them and applies its functions to the stack.
     */
    public class_77(class_1792 item, int weight, int quality, class_5341[] conditions, class_117[] functions) {
        super(conditions);
        this.item = item;
    }

    public static class_85.class_86<?> method_411(class_1935 drop) { return new Builder(drop.method_8389()); }

    @Override public boolean expand(class_5819 random, Consumer<class_1799> out) {
        if (!test(random)) return false;
        out.accept(new class_1799(item));
        return true;
    }

    private static final class Builder extends class_85.class_86<Builder> {
        private final class_1792 item;
        Builder(class_1792 item) { this.item = item; }
        @Override protected Builder method_418() { return this; }
        @Override public class_79 method_419() { return new class_77(item, 1, 0, method_420(), new class_117[0]); }
    }
}
