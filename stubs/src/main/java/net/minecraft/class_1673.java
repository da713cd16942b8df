// Stand-in for the game's LlamaSpitEntity (Minecraft 1.20.1, intermediary name class_1673).
package net.minecraft;

public class class_1673 extends class_1676 {
    protected class_1673() {}
    public class_1673(class_1937 arg0, class_1501 arg1) {}
}
