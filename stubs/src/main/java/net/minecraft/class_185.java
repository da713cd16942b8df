// Stand-in for the game's AdvancementDisplay (Minecraft 1.20.1, intermediary name class_185).
package net.minecraft;

public class class_185 {
    public class_185() {}
}
