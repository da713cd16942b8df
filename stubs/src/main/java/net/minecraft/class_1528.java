// Stand-in for the game's WitherEntity (Minecraft 1.20.1, intermediary name class_1528).
package net.minecraft;

public class class_1528 extends class_1588 implements class_1603 {
    public class_1528(class_1299<? extends class_1528> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public class_1310 method_6046() { return class_1310.field_6289; }
}
