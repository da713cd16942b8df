// Stand-in for the game's ArmorMaterial (Minecraft 1.20.1, intermediary name class_1741).
package net.minecraft;

public interface class_1741 {
    int method_48403(class_1738.class_8051 type);
    float method_7700();
}
