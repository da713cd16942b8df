// Stand-in for the game's WorldSession (Minecraft 1.20.1, intermediary name class_7975).
package net.minecraft;

public class class_7975 {
    public class_7975() {}
}
