// Stand-in for the game's NbtList (Minecraft 1.20.1, intermediary name class_2499).
package net.minecraft;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    protected class_2499() {}
    public class_2499(java.util.List arg0, byte arg1) {}
    public class_2487 method_10602(int arg0) { return null; }
    public String method_10608(int arg0) { return null; }
}
