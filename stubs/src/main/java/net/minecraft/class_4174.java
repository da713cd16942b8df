// Stand-in for the game's FoodComponent (Minecraft 1.20.1, intermediary name class_4174).
package net.minecraft;

import java.util.List;

public class class_4174 {
    private final int hunger;
    private final float saturationModifier;
    private final boolean meat;
    private final boolean alwaysEdible;
    private final boolean snack;

    public class_4174(int hunger, float saturationModifier, boolean meat, boolean alwaysEdible, boolean snack, List<?> statusEffects) {
        this.hunger = hunger; this.saturationModifier = saturationModifier; this.meat = meat; this.alwaysEdible = alwaysEdible; this.snack = snack;
    }

    public int method_19230() { return hunger; }
    public float method_19231() { return saturationModifier; }
    public boolean method_19233() { return alwaysEdible; }
    public boolean method_19234() { return snack; }

    public static class class_4175 {
        private int hunger;
        private float saturationModifier;
        private boolean alwaysEdible;

        public class_4175() {}
        public class_4174.class_4175 method_19238(int hunger) { this.hunger = hunger; return this; }
        public class_4174.class_4175 method_19237(float saturationModifier) { this.saturationModifier = saturationModifier; return this; }
        public class_4174.class_4175 method_19240() { this.alwaysEdible = true; return this; }
        /**
         * Meat and snack are always false and the effect list is always empty in this stub, while
         * the game's builder passes on whatever its meat, snack and status effect setters
         * recorded.
         */
        public class_4174 method_19242() { return new class_4174(hunger, saturationModifier, false, alwaysEdible, false, List.of()); }
    }
}
