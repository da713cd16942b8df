// Stand-in for the game's WoodType (Minecraft 1.20.1, intermediary name class_4719).
package net.minecraft;

public class class_4719 {
    protected class_4719() {}
}
