// Stand-in for the game's RotationAxis (Minecraft 1.20.1, intermediary name class_7833).
package net.minecraft;

public interface class_7833 {
    class_7833 field_40714 = null;
    class_7833 field_40716 = null;
    class_7833 field_40718 = null;
}
