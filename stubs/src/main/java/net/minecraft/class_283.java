// Stand-in for the game's PostEffectPass (Minecraft 1.20.1, intermediary name class_283).
package net.minecraft;

public class class_283 {
    protected class_283() {}
    public class_283(class_3300 arg0, String arg1, class_276 arg2, class_276 arg3) {}
    public class_280 method_1295() { return null; }
    public String method_35777() { return null; }
}
