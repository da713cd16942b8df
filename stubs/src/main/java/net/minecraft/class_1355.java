// Stand-in for the game's GoalSelector (Minecraft 1.20.1, intermediary name class_1355).
package net.minecraft;

public class class_1355 {
    protected class_1355() {}
    public class_1355(java.util.function.Supplier arg0) {}
    public void method_6275() {  }
}
