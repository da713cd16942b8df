// Stand-in for the game's PhantomEntity (Minecraft 1.20.1, intermediary name class_1593).
package net.minecraft;

public class class_1593 extends class_1307 implements class_1569 {
    public class_1593(class_1299<? extends class_1593> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public class_1310 method_6046() { return class_1310.field_6289; }
}
