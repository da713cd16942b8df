// Stand-in for the game's ShulkerBoxBlockEntity (Minecraft 1.20.1, intermediary name class_2627).
package net.minecraft;

public class class_2627 extends class_2621 {
    public class_2627(class_1767 color, class_2338 pos, class_2680 state) { super(class_2591.SHULKER_BOX, pos, state, 27); }
    public class_2627(class_2338 pos, class_2680 state) { this(null, pos, state); }
}
