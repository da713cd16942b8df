// Stand-in for the game's AbstractFurnaceBlockEntity (Minecraft 1.20.1, intermediary name class_2609).
package net.minecraft;

import java.util.Optional;

/** Slot 0 holds the input, 1 the fuel, 2 the output; each fuel item burns for 200 ticks. */
public abstract class class_2609 extends class_2624 {
    int field_11981;
    int field_11989;
    int field_11988;
    private final class_3956<class_3861> recipeType;

    @SuppressWarnings("unchecked")
    protected class_2609(class_2591<?> type, class_2338 pos, class_2680 state, class_3956<?> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = (class_3956<class_3861>) recipeType;
    }

    public static void method_31651(class_1937 world, class_2338 pos, class_2680 state, class_2609 furnace) {
        if (furnace.field_11981 > 0) furnace.field_11981--;
        Optional<class_3861> recipe = world.method_8433().method_8132(furnace.recipeType, (class_1263) furnace, world);
        class_1799 output = recipe.map(r -> r.method_8116(furnace, world.method_30349())).orElse(class_1799.field_8037);
        boolean fits = !output.method_7960() && (furnace.method_5438(2).method_7960()
                || class_1799.method_31577(furnace.method_5438(2), output) && furnace.method_5438(2).method_7947() + output.method_7947() <= output.method_7914());
        if (furnace.field_11981 == 0 && fits && !furnace.method_5438(1).method_7960()) {
            furnace.method_5438(1).method_7934(1);
            // The game uses each fuel's own burn time (coal 1600) and leaves a bucket behind a
            // lava bucket.
            furnace.field_11981 = 200;
        }
        if (furnace.field_11981 > 0 && fits) {
            // The game takes this from the recipe's cooking time.
            furnace.field_11988 = 200;
            if (++furnace.field_11989 >= furnace.field_11988) {
                furnace.field_11989 = 0;
                if (furnace.method_5438(2).method_7960()) furnace.method_5447(2, output);
                else furnace.method_5438(2).method_7933(output.method_7947());
                furnace.method_5438(0).method_7934(1);
            }
        } else {
            // The game resets progress only while lit; an unlit furnace loses 2 a tick.
            furnace.field_11989 = 0;
        }
    }
}
