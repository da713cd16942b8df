// Stand-in for the game's RandomChanceLootCondition (Minecraft 1.20.1, intermediary name class_219).
package net.minecraft;

public class class_219 implements class_5341 {
    protected class_219() {}
    public class_219(float arg0) {}
    public static class_5341.class_210 method_932(float arg0) { return null; }
}
