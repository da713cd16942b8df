// Stand-in for the game's WorldGenerationProgressListener (Minecraft 1.20.1, intermediary name class_3949).
package net.minecraft;

public interface class_3949 {
}
