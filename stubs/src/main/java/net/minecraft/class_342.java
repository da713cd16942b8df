// Stand-in for the game's TextFieldWidget (Minecraft 1.20.1, intermediary name class_342).
package net.minecraft;

public class class_342 extends class_339 {
    protected class_342() {}
    public class_342(class_327 arg0, int arg1, int arg2, int arg3, int arg4, class_2561 arg5) {}
    public class_342(class_327 arg0, int arg1, int arg2, int arg3, int arg4, class_342 arg5, class_2561 arg6) {}
    public void method_1852(String arg0) {  }
    public void method_1863(java.util.function.Consumer arg0) {  }
    public void method_1880(int arg0) {  }
    public String method_1882() { return null; }
}
