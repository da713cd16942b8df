// Stand-in for the game's Enchantment (Minecraft 1.20.1, intermediary name class_1887).
package net.minecraft;

public class class_1887 {
    protected class_1887() {}
}
