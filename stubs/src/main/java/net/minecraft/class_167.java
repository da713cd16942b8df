// Stand-in for the game's AdvancementProgress (Minecraft 1.20.1, intermediary name class_167).
package net.minecraft;

public class class_167 {
    protected class_167() {}
    public boolean method_740() { return false; }
}
