// Stand-in for the game's DolphinEntity (Minecraft 1.20.1, intermediary name class_1433).
package net.minecraft;

public class class_1433 extends class_1480 {
    protected class_1433() {}
}
