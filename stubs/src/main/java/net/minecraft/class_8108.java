// Stand-in for the game's DamageScaling (Minecraft 1.20.1, intermediary name class_8108).
package net.minecraft;

public enum class_8108 {
    ;
}
