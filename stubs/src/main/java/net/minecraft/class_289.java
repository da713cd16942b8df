// Stand-in for the game's Tessellator (Minecraft 1.20.1, intermediary name class_289).
package net.minecraft;

public class class_289 {
    protected class_289() {}
    public class_289(int arg0) {}
    public static class_289 method_1348() { return null; }
    public class_287 method_1349() { return null; }
    public void method_1350() {  }
}
