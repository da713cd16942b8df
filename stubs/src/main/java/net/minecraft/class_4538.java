// Stand-in for the game's WorldView (Minecraft 1.20.1, intermediary name class_4538).
package net.minecraft;

public interface class_4538 extends class_1920, class_1941, class_3746, class_5539 {
    default boolean method_22340(class_2338 arg0) { return false; }
    default boolean method_22345(class_238 arg0) { return false; }
    default boolean method_22347(class_2338 arg0) { return false; }
    default class_2791 method_22350(class_2338 arg0) { return null; }
    default class_6880 method_23753(class_2338 arg0) { return null; }
    default class_5455 method_30349() { return null; }
    default boolean method_8393(int arg0, int arg1) { return false; }
    default class_2338 method_8598(class_2902.class_2903 arg0, class_2338 arg1) { return null; }
    default boolean method_8608() { return false; }
    default int method_8624(class_2902.class_2903 arg0, int arg1, int arg2) { return 0; }
}
