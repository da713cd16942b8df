// Stand-in for the game's FlyingEntity (Minecraft 1.20.1, intermediary name class_1307).
package net.minecraft;

public abstract class class_1307 extends class_1308 {
    protected class_1307() {}
}
