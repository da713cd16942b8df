// Stand-in for the game's IronGolemEntity (Minecraft 1.20.1, intermediary name class_1439).
package net.minecraft;

public class class_1439 extends class_1314 implements class_5354 {
    public class_1439(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world);
        this.method_49477(1.0F);
    }
}
