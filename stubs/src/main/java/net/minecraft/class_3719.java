// Stand-in for the game's BarrelBlockEntity (Minecraft 1.20.1, intermediary name class_3719).
package net.minecraft;

public class class_3719 extends class_2621 {
    protected class_3719() {}
    public class_3719(class_2338 arg0, class_2680 arg1) {}
}
