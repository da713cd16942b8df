// Stand-in for the game's SpiderEntity (Minecraft 1.20.1, intermediary name class_1628).
package net.minecraft;

public class class_1628 extends class_1588 {
    public class_1628(class_1299<? extends class_1628> type, class_1937 world) {
        super(type, world);
    }

    /** Spiders climb whenever they run into a wall. */
    @Override
    public boolean method_6101() { return this.field_5976; }
}
