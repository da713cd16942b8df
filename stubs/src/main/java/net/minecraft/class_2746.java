// Stand-in for the game's BooleanProperty (Minecraft 1.20.1, intermediary name class_2746).
package net.minecraft;

public class class_2746 extends class_2769<java.lang.Boolean> {
    protected class_2746() {}
    public class_2746(String arg0) {}
    public static class_2746 method_11825(String arg0) { return null; }
}
