// Stand-in for the game's ResourceFactory (Minecraft 1.20.1, intermediary name class_5912).
package net.minecraft;

public interface class_5912 {
    default java.util.Optional method_14486(class_2960 arg0) { return null; }
}
