// Stand-in for the game's BlockState (Minecraft 1.20.1, intermediary name class_2680).
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
    protected class_2680() {}
}
