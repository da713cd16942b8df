// Stand-in for the game's HitResult (Minecraft 1.20.1, intermediary name class_239).
package net.minecraft;

public abstract class class_239 {
    protected class_239() {}
    public class_239(class_243 arg0) {}
    public class_239.class_240 method_17783() { return null; }
    public class_243 method_17784() { return null; }
    public static enum class_240 {
        field_1332, field_1333;
    }
}
