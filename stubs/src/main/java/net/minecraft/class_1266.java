// Stand-in for the game's LocalDifficulty (Minecraft 1.20.1, intermediary name class_1266).
package net.minecraft;

public class class_1266 {
    private final class_1267 globalDifficulty;

    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) { this.globalDifficulty = difficulty; }

}
