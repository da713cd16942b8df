// Stand-in for the game's BufferBuilderStorage (Minecraft 1.20.1, intermediary name class_4599).
package net.minecraft;

public class class_4599 {
    protected class_4599() {}
    public class_4597.class_4598 method_23000() { return null; }
    public class_4618 method_23003() { return null; }
}
