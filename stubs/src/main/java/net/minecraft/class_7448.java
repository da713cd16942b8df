// Stand-in for the game's SignedCommandArguments (Minecraft 1.20.1, intermediary name class_7448).
package net.minecraft;

public interface class_7448 {
}
