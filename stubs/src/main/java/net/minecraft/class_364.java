// Stand-in for the game's Element (Minecraft 1.20.1, intermediary name class_364).
package net.minecraft;

public interface class_364 {
    default void method_16014(double arg0, double arg1) {  }
    default boolean method_16803(int arg0, int arg1, int arg2) { return false; }
    default void method_25365(boolean arg0) {  }
    default boolean method_25370() { return false; }
    default boolean method_25401(double arg0, double arg1, double arg2) { return false; }
    default boolean method_25402(double arg0, double arg1, int arg2) { return false; }
    default boolean method_25403(double arg0, double arg1, int arg2, double arg3, double arg4) { return false; }
    default boolean method_25404(int arg0, int arg1, int arg2) { return false; }
    default boolean method_25405(double arg0, double arg1) { return false; }
    default boolean method_25406(double arg0, double arg1, int arg2) { return false; }
}
