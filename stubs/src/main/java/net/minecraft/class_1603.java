// Stand-in for the game's RangedAttackMob (Minecraft 1.20.1, intermediary name class_1603).
package net.minecraft;

public interface class_1603 {
}
