// Stand-in for the game's SoundInstance (Minecraft 1.20.1, intermediary name class_1113).
package net.minecraft;

public interface class_1113 {
    double method_4784();

    double method_4778();

    boolean method_4787();

    /** AttenuationType */
    public static enum class_1114 {
        /** NONE */
        field_5478,
        /** LINEAR */
        field_5476;
    }
}
