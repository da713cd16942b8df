// Stand-in for the game's TurtleEntity (Minecraft 1.20.1, intermediary name class_1481).
package net.minecraft;

public class class_1481 extends class_1429 {
    public class_1481(class_1299<? extends class_1481> type, class_1937 world) {
        super(type, world);
    }
}
