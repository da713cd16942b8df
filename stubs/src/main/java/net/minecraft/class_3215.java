// Stand-in for the game's ServerChunkManager (Minecraft 1.20.1, intermediary name class_3215).
package net.minecraft;

/** The stand-in keeps every block in memory, so there is no chunk to send again. */
public class class_3215 {
    public class_3215() {}

    public void method_14128(class_2338 pos) {}
}
