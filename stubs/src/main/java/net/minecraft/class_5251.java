// Stand-in for the game's TextColor (Minecraft 1.20.1, intermediary name class_5251).
package net.minecraft;

public class class_5251 {
    protected class_5251() {}
}
