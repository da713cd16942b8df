// Stand-in for the game's PathAwareEntity (Minecraft 1.20.1, intermediary name class_1314).
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    protected class_1314(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
    }
}
