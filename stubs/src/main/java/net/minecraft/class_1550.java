// Stand-in for the game's ElderGuardianEntity (Minecraft 1.20.1, intermediary name class_1550).
package net.minecraft;

public class class_1550 extends class_1577 {
    protected class_1550() {}
}
