// Stand-in for the game's HungerManager (Minecraft 1.20.1, intermediary name class_1702).
package net.minecraft;

public class class_1702 {
    protected class_1702() {}
    public void method_35218(float arg0) {  }
    public void method_7580(int arg0) {  }
    public void method_7581(float arg0) {  }
    public int method_7586() { return 0; }
    public float method_7589() { return 0; }
}
