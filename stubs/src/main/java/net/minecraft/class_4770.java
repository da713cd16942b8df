// Stand-in for the game's AbstractFireBlock (Minecraft 1.20.1, intermediary name class_4770).
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    protected class_4770() {}
    public class_4770(class_4970.class_2251 arg0, float arg1) {}
    public static class_2680 method_24416(class_1922 arg0, class_2338 arg1) { return null; }
}
