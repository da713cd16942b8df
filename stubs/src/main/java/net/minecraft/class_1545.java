// Stand-in for the game's BlazeEntity (Minecraft 1.20.1, intermediary name class_1545).
package net.minecraft;

public class class_1545 extends class_1588 {
    protected class_1545() {}
}
