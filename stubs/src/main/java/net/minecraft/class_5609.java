// Stand-in for the game's ModelData (Minecraft 1.20.1, intermediary name class_5609).
package net.minecraft;

public class class_5609 {
    protected class_5609() {}
    public class_5610 method_32111() { return null; }
}
