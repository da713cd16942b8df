// Stand-in for the game's Clearable (Minecraft 1.20.1, intermediary name class_3829).
package net.minecraft;

public interface class_3829 {
    void method_5448();
}
