// Stand-in for the game's JsonEffectShaderProgram (Minecraft 1.20.1, intermediary name class_280).
package net.minecraft;

public class class_280 {
    protected class_280() {}
    public class_284 method_1271(String arg0) { return null; }
}
