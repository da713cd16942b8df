// Stand-in for the game's ConstantLootNumberProvider (Minecraft 1.20.1, intermediary name class_44).
package net.minecraft;

public class class_44 implements class_5658 {
    protected class_44() {}
    public class_44(float arg0) {}
    public static class_44 method_32448(float arg0) { return null; }
}
