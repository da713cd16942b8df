// Stand-in for the game's SlotActionType (Minecraft 1.20.1, intermediary name class_1713).
package net.minecraft;

public enum class_1713 {
    ;
}
