// Stand-in for the game's BlockSetType (Minecraft 1.20.1, intermediary name class_8177).
package net.minecraft;

public class class_8177 {
    protected class_8177() {}
}
