// Stand-in for the game's Potion (Minecraft 1.20.1, intermediary name class_1842).
package net.minecraft;

public class class_1842 {
    protected class_1842() {}
    public class_1842(class_1293[] arg0) {}
    public class_1842(String arg0, class_1293[] arg1) {}
}
