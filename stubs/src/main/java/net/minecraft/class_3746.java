// Stand-in for the game's TestableWorld (Minecraft 1.20.1, intermediary name class_3746).
package net.minecraft;

public interface class_3746 {
}
