// Stand-in for the game's ConsumeItemCriterion (Minecraft 1.20.1, intermediary name class_2010).
package net.minecraft;

public class class_2010 {
    protected class_2010() {}
    public void method_8821(class_3222 arg0, class_1799 arg1) {  }
}
