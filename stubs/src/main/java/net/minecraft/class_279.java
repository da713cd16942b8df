// Stand-in for the game's PostEffectProcessor (Minecraft 1.20.1, intermediary name class_279).
package net.minecraft;

public class class_279 {
    protected class_279() {}
    public class_279(class_1060 arg0, class_3300 arg1, class_276 arg2, class_2960 arg3) {}
    public void method_1258(float arg0) {  }
    public void method_1259(int arg0, int arg1) {  }
    public class_276 method_1264(String arg0) { return null; }
}
