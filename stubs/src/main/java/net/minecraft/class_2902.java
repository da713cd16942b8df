// Stand-in for the game's Heightmap (Minecraft 1.20.1, intermediary name class_2902).
package net.minecraft;

public class class_2902 {
    protected class_2902() {}
    public class_2902(class_2791 arg0, class_2902.class_2903 arg1) {}
    public static enum class_2903 {
        field_13197, field_13202, field_13203;
    }
    public static enum class_2904 {
        ;
    }
}
