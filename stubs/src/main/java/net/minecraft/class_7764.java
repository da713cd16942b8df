// Stand-in for the game's SpriteContents (Minecraft 1.20.1, intermediary name class_7764): a sprite's id and pixel size.
package net.minecraft;

public class class_7764 {
    final class_2960 id;
    final int width;
    final int height;

    public class_7764(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }
}
