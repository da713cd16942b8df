// Stand-in for the game's BlockView (Minecraft 1.20.1, intermediary name class_1922).
package net.minecraft;

public interface class_1922 {
    default class_3965 method_17742(class_3959 arg0) { return null; }
    static Object method_17744(class_243 arg0, class_243 arg1, Object arg2, java.util.function.BiFunction arg3, java.util.function.Function arg4) { return null; }
    default class_3965 method_17745(class_243 arg0, class_243 arg1, class_2338 arg2, class_265 arg3, class_2680 arg4) { return null; }
    default class_3610 method_8316(class_2338 arg0) { return null; }
    default class_2680 method_8320(class_2338 arg0) { return null; }
    default class_2586 method_8321(class_2338 arg0) { return null; }
}
