// Stand-in for the game's DamageTracker (Minecraft 1.20.1, intermediary name class_1283).
package net.minecraft;

public class class_1283 {
    public class_1309 field_5877;
    protected class_1283() {}
    public class_1283(class_1309 arg0) {}
}
