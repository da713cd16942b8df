// Stand-in for the game's BrewingStandBlockEntity (Minecraft 1.20.1, intermediary name class_2589).
package net.minecraft;

public class class_2589 extends class_2586 {
    public int field_11878;
    protected class_2589() {}
    public class_2589(class_2338 arg0, class_2680 arg1) {}
}
