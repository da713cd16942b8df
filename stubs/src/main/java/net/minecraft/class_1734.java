// Stand-in for the game's CraftingResultSlot (Minecraft 1.20.1, intermediary name class_1734).
package net.minecraft;

public class class_1734 {
    private final class_8566 input;
    private final class_1657 player;
    public final class_1263 field_7871;
    private final int index;

    public class_1734(class_1657 player, class_8566 input, class_1263 inventory, int index, int x, int y) {
        this.player = player;
        this.input = input;
        this.field_7871 = inventory;
        this.index = index;
    }

    public class_1799 method_7677() { return field_7871.method_5438(index); }

    /** Taking the result uses up one of each input stack. */
    public void method_7667(class_1657 player, class_1799 stack) {
        for (int i = 0; i < input.method_5439(); i++) {
            if (!input.method_5438(i).method_7960()) input.method_5434(i, 1);
        }
    }
}
