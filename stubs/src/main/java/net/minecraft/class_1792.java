// Stand-in for the game's Item (Minecraft 1.20.1, intermediary name class_1792).
package net.minecraft;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1792 implements class_1935 {
    /** Each block's item, filled as block items are created. */
    static final Map<class_2248, class_1792> field_8003 = new HashMap<>();
    private final int maxCount;
    private final int maxDamage;
    private final class_1814 rarity;
    private final class_4174 foodComponent;
    private final class_1792 recipeRemainder;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.rarity = settings.rarity;
        this.foodComponent = settings.foodComponent;
        this.recipeRemainder = settings.recipeRemainder;
    }

    public static class_1792 method_7867(class_2248 block) { return field_8003.getOrDefault(block, class_1802.field_8162); }

    @Override public class_1792 method_8389() { return this; }
    public int method_7882() { return maxCount; }
    public int method_7841() { return maxDamage; }
    public boolean method_7846() { return maxDamage > 0; }
    public class_1814 method_7862(class_1799 stack) {
        if (!stack.method_7942()) return rarity;
        return switch (rarity) { case field_8906, field_8907 -> class_1814.field_8903; case field_8903 -> class_1814.field_8904; default -> rarity; };
    }
    public boolean method_19263() { return foodComponent != null; }
    public class_4174 method_19264() { return foodComponent; }
    public class_1792 method_7857() { return recipeRemainder; }
    public int method_7837() { return 0; }
    public class_1799 method_7854() { return new class_1799(this); }
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    public String method_7866(class_1799 stack) { return method_7876(); }
    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(method_7866(stack)); }
    public boolean method_7886(class_1799 stack) { return stack.method_7942(); }
    public float method_7865(class_1799 stack, class_2680 state) { return 1.0F; }
    public Multimap<class_1320, class_1322> method_7844(class_1304 slot) { return ImmutableMultimap.of(); }

    /** Food is eaten if the player may eat; anything else passes. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (!method_19263()) return class_1271.method_22430(stack);
        if (user.method_7332(foodComponent.method_19233())) {
            user.method_6019(hand);
            return class_1271.method_22428(stack);
        }
        return class_1271.method_22431(stack);
    }
    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; }
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) { return class_1269.field_5811; }
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) { return method_19263() ? user.method_18866(world, stack) : stack; }
    public class_1839 method_7853(class_1799 stack) { return method_19263() ? class_1839.field_8950 : class_1839.field_8952; }
    public int method_7881(class_1799 stack) { return method_19263() ? (foodComponent.method_19234() ? 16 : 32) : 0; }
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {}
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {}
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {}

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this).method_12832()); }

    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1814 rarity = class_1814.field_8906;
        class_4174 foodComponent;
        class_1792 recipeRemainder;

        public class_1793() {}
        /**
         * The game throws here when a max damage is already set, since a damageable item can't
         * stack; this stub takes the count without complaint.
         */
        public class_1792.class_1793 method_7889(int maxCount) { this.maxCount = maxCount; return this; }
        public class_1792.class_1793 method_7895(int maxDamage) { this.maxDamage = maxDamage; this.maxCount = 1; return this; }
        public class_1792.class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; }
        public class_1792.class_1793 method_19265(class_4174 food) { this.foodComponent = food; return this; }
        public class_1792.class_1793 method_7896(class_1792 remainder) { this.recipeRemainder = remainder; return this; }
    }
}
