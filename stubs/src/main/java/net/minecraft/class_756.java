// Stand-in for the game's BuiltinModelItemRenderer (Minecraft 1.20.1, intermediary name class_756).
package net.minecraft;

public class class_756 {
    public class_756() {}
}
