// Stand-in for the game's SpriteContents (Minecraft 1.20.1, intermediary name class_7764).
package net.minecraft;

public class class_7764 {
    protected class_7764() {}
}
