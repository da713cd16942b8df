// Stand-in for the game's EndermanEntity (Minecraft 1.20.1, intermediary name class_1560).
package net.minecraft;

public class class_1560 extends class_1588 implements class_5354 {
    public class_1560(class_1299<? extends class_1560> type, class_1937 world) {
        super(type, world);
        this.method_49477(1.0F);
    }

    @Override
    public boolean method_29503() { return true; }
}
