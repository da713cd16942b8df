// Stand-in for the game's class_3879 (Minecraft 1.20.1, intermediary name class_3879).
package net.minecraft;

public abstract class class_3879 {
    protected class_3879() {}
    public void method_2828(class_4587 arg0, class_4588 arg1, int arg2, int arg3, float arg4, float arg5, float arg6, float arg7) {  }
}
