// Stand-in for the game's SliderWidget (Minecraft 1.20.1, intermediary name class_357).
package net.minecraft;

public abstract class class_357 extends class_339 {
    public double field_22753;
    protected class_357() {}
    public class_357(int arg0, int arg1, int arg2, int arg3, class_2561 arg4, double arg5) {}
    public void method_25344() {  }
    public void method_25346() {  }
}
