// Stand-in for the game's CreeperEntity (Minecraft 1.20.1, intermediary name class_1548).
package net.minecraft;

public class class_1548 extends class_1588 {
    public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
        super(type, world);
    }
}
