// Stand-in for the game's PistonBlock (Minecraft 1.20.1, intermediary name class_2665).
package net.minecraft;

public class class_2665 extends class_2248 {
    public class_2665(boolean sticky, class_4970.class_2251 settings) { super(settings); }
}
