// Stand-in for the game's ModelPartData (Minecraft 1.20.1, intermediary name class_5610).
package net.minecraft;

public class class_5610 {
    protected class_5610() {}
    public class_5610(java.util.List arg0, class_5603 arg1) {}
    public class_5610 method_32117(String arg0, class_5606 arg1, class_5603 arg2) { return null; }
}
