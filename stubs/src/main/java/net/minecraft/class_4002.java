// Stand-in for the game's SpriteProvider (Minecraft 1.20.1, intermediary name class_4002).
package net.minecraft;

public interface class_4002 {
    class_1058 method_18138(int age, int maxAge);

    class_1058 method_18139(class_5819 random);
}
