// Stand-in for the game's LootCondition (Minecraft 1.20.1, intermediary name class_5341).
package net.minecraft;

public interface class_5341 {
    boolean test(class_5819 random);

    @FunctionalInterface
    public static interface class_210 {
        class_5341 method_893();
    }
}
