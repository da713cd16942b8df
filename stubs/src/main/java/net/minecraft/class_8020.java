// Stand-in for the game's LogoDrawer (Minecraft 1.20.1, intermediary name class_8020).
package net.minecraft;

public class class_8020 {
    protected class_8020() {}
}
