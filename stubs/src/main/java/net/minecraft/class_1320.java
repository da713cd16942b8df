// Stand-in for the game's EntityAttribute (Minecraft 1.20.1, intermediary name class_1320).
package net.minecraft;

public class class_1320 {
    protected class_1320() {}
    public class_1320(String arg0, double arg1) {}
}
