// Stand-in for the game's Registry (Minecraft 1.20.1, intermediary name class_2378).
package net.minecraft;

public interface class_2378<T> extends java.lang.Iterable<T> {
    default class_2960 method_10221(Object arg0) { return null; }
    default Object method_10223(class_2960 arg0) { return null; }
    static Object method_10230(class_2378 arg0, class_2960 arg1, Object arg2) { return null; }
    default boolean method_10250(class_2960 arg0) { return false; }
    default java.util.Optional method_17966(class_2960 arg0) { return null; }
    default class_6880.class_6883 method_40290(class_5321 arg0) { return null; }
}
