// Stand-in for the game's PigEntity (Minecraft 1.20.1, intermediary name class_1452).
package net.minecraft;

public class class_1452 extends class_1429 {
    public class_1452(class_1299<? extends class_1452> type, class_1937 world) {
        super(type, world);
    }
}
