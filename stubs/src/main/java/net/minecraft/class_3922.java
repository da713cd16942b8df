// Stand-in for the game's CampfireBlock (Minecraft 1.20.1, intermediary name class_3922).
package net.minecraft;

public class class_3922 extends class_2237 {
    public static class_2746 field_17352;
    protected class_3922() {}
    public class_3922(boolean arg0, int arg1, class_4970.class_2251 arg2) {}
}
