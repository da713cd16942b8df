// Stand-in for the game's PlayerEntityRenderer (Minecraft 1.20.1, intermediary name class_1007).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    protected class_1007() {}
    public class_1007(class_5617.class_5618 arg0, boolean arg1) {}
}
