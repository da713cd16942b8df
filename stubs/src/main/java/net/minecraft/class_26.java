// Stand-in for the game's PersistentStateManager (Minecraft 1.20.1, intermediary name class_26).
package net.minecraft;

public class class_26 {
    protected class_26() {}
    public class_18 method_17924(java.util.function.Function arg0, java.util.function.Supplier arg1, String arg2) { return null; }
}
