// Stand-in for the game's PistonExtensionBlock (Minecraft 1.20.1, intermediary name class_2667).
package net.minecraft;

public class class_2667 extends class_2248 {
    protected class_2667() {}
}
