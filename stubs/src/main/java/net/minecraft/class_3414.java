// Stand-in for the game's SoundEvent (Minecraft 1.20.1, intermediary name class_3414).
package net.minecraft;

public class class_3414 {
    protected class_3414() {}
    public class_3414(class_2960 arg0, float arg1, boolean arg2) {}
    public static class_3414 method_47908(class_2960 arg0) { return null; }
}
