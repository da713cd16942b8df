// Stand-in for the game's ChunkPos (Minecraft 1.20.1, intermediary name class_1923).
package net.minecraft;

public class class_1923 {
    protected class_1923() {}
    public class_1923(class_2338 arg0) {}
    public class_1923(int arg0, int arg1) {}
    public class_1923(long arg0) {}
    public static long method_37232(class_2338 arg0) { return 0; }
    public static long method_8331(int arg0, int arg1) { return 0; }
}
