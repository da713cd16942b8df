// Stand-in for the game's LightmapTextureManager (Minecraft 1.20.1, intermediary name class_765).
package net.minecraft;

public class class_765 {
    protected class_765() {}
    public class_765(class_757 arg0, class_310 arg1) {}
    public void method_3315() {  }
    public void method_3316() {  }
}
