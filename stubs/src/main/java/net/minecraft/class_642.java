// Stand-in for the game's ServerInfo (Minecraft 1.20.1, intermediary name class_642).
package net.minecraft;

public class class_642 {
    public class_642() {}
}
