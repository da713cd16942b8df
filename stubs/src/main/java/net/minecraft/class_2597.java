// Stand-in for the game's ConduitBlockEntity (Minecraft 1.20.1, intermediary name class_2597).
package net.minecraft;

public class class_2597 extends class_2586 {
    protected class_2597() {}
    public class_2597(class_2338 arg0, class_2680 arg1) {}
    public boolean method_11065() { return false; }
}
