// Stand-in for the game's SoundSystem (Minecraft 1.20.1, intermediary name class_1140).
package net.minecraft;

public class class_1140 {
    protected class_1140() {}
    public class_1140(class_1144 arg0, class_315 arg1, class_5912 arg2) {}
}
