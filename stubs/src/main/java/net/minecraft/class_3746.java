// Stand-in for the game's class_3746 (Minecraft 1.20.1, intermediary name class_3746).
package net.minecraft;

public interface class_3746 {
    default class_2338 method_8598(class_2902.class_2903 arg0, class_2338 arg1) { return null; }
}
