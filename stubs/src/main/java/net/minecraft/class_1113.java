// Stand-in for the game's SoundInstance (Minecraft 1.20.1, intermediary name class_1113).
package net.minecraft;

public interface class_1113 {
    default double method_4778() { return 0; }
    default double method_4784() { return 0; }
    default boolean method_4787() { return false; }
    public static enum class_1114 {
        field_5476;
    }
}
