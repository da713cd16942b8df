// Stand-in for the game's ChestBlockEntity (Minecraft 1.20.1, intermediary name class_2595).
package net.minecraft;

public class class_2595 extends class_2621 {
    public class_2595(class_2338 pos, class_2680 state) { super(class_2591.CHEST, pos, state, 27); }
}
