// Stand-in for the game's ItemColors (Minecraft 1.20.1, intermediary name class_325).
package net.minecraft;

public class class_325 {
    public class_325() {}
}
