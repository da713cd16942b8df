// Stand-in for the game's FireworkRocketItem (Minecraft 1.20.1, intermediary name class_1781).
package net.minecraft;

public class class_1781 extends class_1792 {
    public class_1781(class_1792.class_1793 settings) { super(settings); }
}
