// Stand-in for the game's TickableSoundInstance (Minecraft 1.20.1, intermediary name class_1117).
package net.minecraft;

public interface class_1117 extends class_1113 {
    boolean method_4793();

    void method_16896();
}
