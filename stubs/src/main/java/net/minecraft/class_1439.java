// Stand-in for the game's IronGolemEntity (Minecraft 1.20.1, intermediary name class_1439).
package net.minecraft;

public class class_1439 extends class_1314 implements class_5354 {
    protected class_1439() {}
}
