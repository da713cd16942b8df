// Stand-in for the game's StatusEffect (Minecraft 1.20.1, intermediary name class_1291).
package net.minecraft;

public class class_1291 {
    protected class_1291() {}
    public class_1291(class_4081 arg0, int arg1) {}
}
