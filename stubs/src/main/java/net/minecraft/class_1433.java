// Stand-in for the game's DolphinEntity (Minecraft 1.20.1, intermediary name class_1433).
package net.minecraft;

public class class_1433 extends class_1480 {
    public class_1433(class_1299<? extends class_1433> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean method_6094() { return false; }
}
