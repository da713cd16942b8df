// Stand-in for the game's TexturedModelData (Minecraft 1.20.1, intermediary name class_5607).
package net.minecraft;

public class class_5607 {
    protected class_5607() {}
    public class_5607(class_5609 arg0, class_5608 arg1) {}
    public class_630 method_32109() { return null; }
    public static class_5607 method_32110(class_5609 arg0, int arg1, int arg2) { return null; }
}
