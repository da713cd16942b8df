// Stand-in for the game's BlockRenderManager (Minecraft 1.20.1, intermediary name class_776).
package net.minecraft;

public class class_776 {
    protected class_776() {}
    public class_773 method_3351() { return null; }
    public void method_3353(class_2680 arg0, class_4587 arg1, class_4597 arg2, int arg3, int arg4) {  }
}
