// Stand-in for the game's LootNumberProvider (Minecraft 1.20.1, intermediary name class_5658).
package net.minecraft;

public interface class_5658 {
    float roll(class_5819 random);
}
