// Stand-in for the game's GuardianEntity (Minecraft 1.20.1, intermediary name class_1577).
package net.minecraft;

public class class_1577 extends class_1588 {
    protected class_1577() {}
}
