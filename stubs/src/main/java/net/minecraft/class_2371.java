// Stand-in for the game's DefaultedList (Minecraft 1.20.1, intermediary name class_2371).
package net.minecraft;

public class class_2371<E> extends java.util.AbstractList<E> {
    protected class_2371() {}
    public class_2371(java.util.List arg0, Object arg1) {}
    public static class_2371 method_10211() { return null; }
    public static class_2371 method_10213(int arg0, Object arg1) { return null; }
}
