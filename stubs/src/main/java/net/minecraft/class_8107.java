// Stand-in for the game's DamageEffects (Minecraft 1.20.1, intermediary name class_8107).
package net.minecraft;

public enum class_8107 {
    ;
}
