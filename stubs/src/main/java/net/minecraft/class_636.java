// Stand-in for the game's ClientPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_636).
package net.minecraft;

public class class_636 {
    protected class_636() {}
    public class_636(class_310 arg0, class_634 arg1) {}
    public float method_2904() { return 0; }
    public void method_2925() {  }
}
