// Stand-in for the game's AbstractTexture (Minecraft 1.20.1, intermediary name class_1044).
package net.minecraft;

public abstract class class_1044 {
    protected class_1044() {}
    public int method_4624() { return 0; }
}
