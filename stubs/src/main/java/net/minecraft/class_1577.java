// Stand-in for the game's GuardianEntity (Minecraft 1.20.1, intermediary name class_1577).
package net.minecraft;

public class class_1577 extends class_1588 {
    public class_1577(class_1299<? extends class_1577> type, class_1937 world) {
        super(type, world);
    }

    public int method_7055() { return 80; }

    @Override
    public boolean method_6094() { return true; }
}
