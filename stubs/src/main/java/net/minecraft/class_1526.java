// Stand-in for the game's PhaseManager (Minecraft 1.20.1, intermediary name class_1526).
package net.minecraft;

public class class_1526 {
    protected class_1526() {}
    public void method_6863(class_1527 arg0) {  }
    public class_1521 method_6864() { return null; }
    public class_1521 method_6865(class_1527 arg0) { return null; }
}
