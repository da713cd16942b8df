// Stand-in for the game's Resource (Minecraft 1.20.1, intermediary name class_3298).
package net.minecraft;

public class class_3298 {
    protected class_3298() {}
    public class_3298(class_3262 arg0, class_7367 arg1) {}
    public class_3298(class_3262 arg0, class_7367 arg1, class_7367 arg2) {}
    public java.io.InputStream method_14482() { return null; }
}
