// Stand-in for the game's RunArgs (Minecraft 1.20.1, intermediary name class_542).
package net.minecraft;

public class class_542 {
    protected class_542() {}
}
