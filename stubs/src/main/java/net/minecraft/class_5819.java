// Stand-in for the game's Random (Minecraft 1.20.1, intermediary name class_5819).
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43047() { return null; }
    default int method_43048(int arg0) { return 0; }
    static class_5819 method_43049(long arg0) { return null; }
    default int method_43054() { return 0; }
    default long method_43055() { return 0; }
    default boolean method_43056() { return false; }
    default float method_43057() { return 0; }
    default double method_43058() { return 0; }
    default double method_43059() { return 0; }
}
