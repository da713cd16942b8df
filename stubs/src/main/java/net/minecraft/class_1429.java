// Stand-in for the game's AnimalEntity (Minecraft 1.20.1, intermediary name class_1429).
package net.minecraft;

public abstract class class_1429 extends class_1296 {
    protected class_1429() {}
    public class_3222 method_6478() { return null; }
}
