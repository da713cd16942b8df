// Stand-in for the game's ResourceManager (Minecraft 1.20.1, intermediary name class_3300).
package net.minecraft;

public interface class_3300 extends class_5912 {
    default java.util.Map method_14488(String arg0, java.util.function.Predicate arg1) { return null; }
}
