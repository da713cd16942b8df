// Stand-in for the game's ElderGuardianEntity (Minecraft 1.20.1, intermediary name class_1550).
package net.minecraft;

public class class_1550 extends class_1577 {
    public class_1550(class_1299<? extends class_1550> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public int method_7055() { return 60; }
}
