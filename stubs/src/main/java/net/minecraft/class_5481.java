// Stand-in for the game's OrderedText (Minecraft 1.20.1, intermediary name class_5481).
package net.minecraft;

public interface class_5481 {
}
