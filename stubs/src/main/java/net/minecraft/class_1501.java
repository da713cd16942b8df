// Stand-in for the game's LlamaEntity (Minecraft 1.20.1, intermediary name class_1501).
package net.minecraft;

public class class_1501 extends class_1429 implements class_1603 {
    public class_1501(class_1299<? extends class_1501> type, class_1937 world) {
        super(type, world);
    }
}
