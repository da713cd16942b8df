// Stand-in for the game's ConsumeItemCriterion (Minecraft 1.20.1, intermediary name class_2010).
package net.minecraft;

public class class_2010 {
    public class_2010() {}

    /** The stand-in loads no advancement conditions, so eating an item completes no criterion. */
    public void method_8821(class_3222 player, class_1799 stack) { }
}
