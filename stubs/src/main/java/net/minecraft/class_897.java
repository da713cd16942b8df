// Stand-in for the game's EntityRenderer (Minecraft 1.20.1, intermediary name class_897).
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    public float field_4672;
    public float field_4673;
    protected class_897() {}
    public class_897(class_5617.class_5618 arg0) {}
    public class_2960 method_3931(class_1297 arg0) { return null; }
    public boolean method_3933(class_1297 arg0, class_4604 arg1, double arg2, double arg3, double arg4) { return false; }
    public void method_3936(class_1297 arg0, float arg1, float arg2, class_4587 arg3, class_4597 arg4, int arg5) {  }
}
