// Stand-in for the game's FireBlock (Minecraft 1.20.1, intermediary name class_2358).
package net.minecraft;

public class class_2358 extends class_4770 {
    protected class_2358() {}
}
