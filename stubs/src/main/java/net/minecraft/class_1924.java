// Stand-in for the game's class_1924 (Minecraft 1.20.1, intermediary name class_1924).
package net.minecraft;

public interface class_1924 {
    default java.util.List method_18456() { return null; }
    default class_1657 method_18470(java.util.UUID arg0) { return null; }
    default java.util.List method_8333(class_1297 arg0, class_238 arg1, java.util.function.Predicate arg2) { return null; }
    default java.util.List method_8390(Class arg0, class_238 arg1, java.util.function.Predicate arg2) { return null; }
}
