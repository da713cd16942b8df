// Stand-in for the game's AbstractFurnaceBlockEntity (Minecraft 1.20.1, intermediary name class_2609).
package net.minecraft;

public abstract class class_2609 extends class_2586 {
    public int field_11981;
    public int field_11988;
    public int field_11989;
    protected class_2609() {}
    public class_2609(class_2591 arg0, class_2338 arg1, class_2680 arg2, class_3956 arg3) {}
}
