// Stand-in for the game's TextureDimensions (Minecraft 1.20.1, intermediary name class_5608).
package net.minecraft;

public class class_5608 {
    final int width;
    final int height;

    public class_5608(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
