// Stand-in for the game's GenericContainerScreenHandler (Minecraft 1.20.1, intermediary name class_1707).
package net.minecraft;

public class class_1707 extends class_1703 {
    protected class_1707() {}
    public class_1707(class_3917 arg0, int arg1, class_1661 arg2, class_1263 arg3, int arg4) {}
    public class_1707(class_3917 arg0, int arg1, class_1661 arg2, int arg3) {}
    public static class_1707 method_19245(int arg0, class_1661 arg1, class_1263 arg2) { return null; }
}
