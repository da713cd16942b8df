// Stand-in for the game's TrapdoorBlock (Minecraft 1.20.1, intermediary name class_2533).
package net.minecraft;

public class class_2533 extends class_2383 {
    public class_2533(class_4970.class_2251 settings, class_8177 blockSetType) { super(settings); }
}
