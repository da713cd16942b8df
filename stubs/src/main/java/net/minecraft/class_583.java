// Stand-in for the game's EntityModel (Minecraft 1.20.1, intermediary name class_583).
package net.minecraft;

public abstract class class_583<T extends class_1297> extends class_3879 {
    public boolean field_3448;
    protected class_583() {}
    public void method_2819(class_1297 arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {  }
}
