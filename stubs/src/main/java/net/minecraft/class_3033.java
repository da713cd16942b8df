// Stand-in for the game's EndPortalFeature (Minecraft 1.20.1, intermediary name class_3033).
package net.minecraft;

public class class_3033 {
    protected class_3033() {}
    public class_3033(boolean arg0) {}
    public static class_2338 method_51862(class_2338 arg0) { return null; }
}
