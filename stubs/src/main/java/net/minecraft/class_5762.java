// Stand-in for the game's AxolotlEntity (Minecraft 1.20.1, intermediary name class_5762).
package net.minecraft;

public class class_5762 extends class_1429 {
    public class_5762(class_1299<? extends class_5762> type, class_1937 world) {
        super(type, world);
    }
}
