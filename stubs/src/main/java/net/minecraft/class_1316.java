// Stand-in for the game's JumpingMount (Minecraft 1.20.1, intermediary name class_1316).
package net.minecraft;

public interface class_1316 {
    void method_6154(int strength);
    boolean method_6153();
    void method_6155(int height);
    void method_6156();

    default int method_45327() { return 0; }
}
