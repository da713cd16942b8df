// Stand-in for the game's SnowGolemEntity (Minecraft 1.20.1, intermediary name class_1473).
package net.minecraft;

public class class_1473 extends class_1314 implements class_1603 {
    public class_1473(class_1299<? extends class_1473> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean method_29503() { return true; }
}
