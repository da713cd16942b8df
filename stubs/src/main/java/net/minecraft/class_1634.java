// Stand-in for the game's VexEntity (Minecraft 1.20.1, intermediary name class_1634).
package net.minecraft;

public class class_1634 extends class_1588 implements class_8046 {
    private class_1308 owner;

    public class_1634(class_1299<? extends class_1634> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public class_1308 method_24921() { return owner; }

    public void method_7150(class_1308 owner) { this.owner = owner; }
}
