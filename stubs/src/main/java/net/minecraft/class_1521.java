// Stand-in for the game's Phase (Minecraft 1.20.1, intermediary name class_1521).
package net.minecraft;

public interface class_1521 {
    class_1527<? extends class_1521> method_6849();

    default void method_6855() { }
}
