// Stand-in for the game's TitleScreen (Minecraft 1.20.1, intermediary name class_442).
package net.minecraft;

public class class_442 extends class_437 {
    protected class_442() {}
    public class_442(boolean arg0) {}
    public class_442(boolean arg0, class_8020 arg1) {}
}
