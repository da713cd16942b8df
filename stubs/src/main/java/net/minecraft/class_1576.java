// Stand-in for the game's HuskEntity (Minecraft 1.20.1, intermediary name class_1576).
package net.minecraft;

public class class_1576 extends class_1588 {
    public class_1576(class_1299<? extends class_1576> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public class_1310 method_6046() { return class_1310.field_6289; }
}
