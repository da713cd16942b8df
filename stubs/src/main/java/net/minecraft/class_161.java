// Stand-in for the game's Advancement (Minecraft 1.20.1, intermediary name class_161).
package net.minecraft;

public class class_161 {
    protected class_161() {}
    public class_161(class_2960 arg0, class_161 arg1, class_185 arg2, class_170 arg3, java.util.Map arg4, String[][] arg5, boolean arg6) {}
    public class_2960 method_688() { return null; }
}
