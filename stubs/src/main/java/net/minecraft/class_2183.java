// Stand-in for the game's class_2183 (Minecraft 1.20.1, intermediary name class_2183).
package net.minecraft;

public class class_2183 {
    protected class_2183() {}
    public static enum class_2184 {
        ;
    }
}
