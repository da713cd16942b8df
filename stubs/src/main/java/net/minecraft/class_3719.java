// Stand-in for the game's BarrelBlockEntity (Minecraft 1.20.1, intermediary name class_3719).
package net.minecraft;

public class class_3719 extends class_2621 {
    public class_3719(class_2338 pos, class_2680 state) { super(class_2591.BARREL, pos, state, 27); }
}
