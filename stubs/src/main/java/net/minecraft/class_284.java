// Stand-in for the game's GlUniform (Minecraft 1.20.1, intermediary name class_284).
package net.minecraft;

public class class_284 extends class_278 {
    protected class_284() {}
    public class_284(String arg0, int arg1, int arg2, class_3679 arg3) {}
}
