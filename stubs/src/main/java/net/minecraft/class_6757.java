// Stand-in for the game's WorldTickScheduler (Minecraft 1.20.1, intermediary name class_6757).
package net.minecraft;

public class class_6757<T> {
    protected class_6757() {}
    public class_6757(java.util.function.LongPredicate arg0, java.util.function.Supplier arg1) {}
}
