// Stand-in for the game's BufferBuilder (Minecraft 1.20.1, intermediary name class_287).
package net.minecraft;

public class class_287 implements class_4588 {
    protected class_287() {}
    public class_287(int arg0) {}
    public class_287.class_7433 method_1326() { return null; }
    public void method_1328(class_293.class_5596 arg0, class_293 arg1) {  }
    public static class class_7433 {
        protected class_7433() {}
    }
}
