// Stand-in for the game's CraftingResultSlot (Minecraft 1.20.1, intermediary name class_1734).
package net.minecraft;

/** The crafting result: nothing goes in, and taking it uses up one of each input stack, leaving the recipe's remainders. */
public class class_1734 extends class_1735 {
    private final class_8566 input;

    public class_1734(class_1657 player, class_8566 input, class_1263 inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.input = input;
    }

    @Override
    public boolean method_7680(class_1799 stack) { return false; }

    /** A remainder goes where its input was if that is used up, else to the player. */
    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        class_1937 world = player.method_37908();
        class_2371<class_1799> remainders = world.method_8433().getRemainingStacks(class_3956.field_17545, input, world);
        for (int i = 0; i < remainders.size(); i++) {
            if (!input.method_5438(i).method_7960()) input.method_5434(i, 1);
            class_1799 remainder = remainders.get(i);
            if (remainder.method_7960()) continue;
            if (input.method_5438(i).method_7960()) input.method_5447(i, remainder);
            else player.method_31548().method_7398(remainder);
        }
    }
}
