// Stand-in for the game's LootPoolEntry (Minecraft 1.20.1, intermediary name class_79).
package net.minecraft;

public abstract class class_79 {
    protected class_79() {}
    public class_79(class_5341[] arg0) {}
    public static abstract class class_80<T> {
        protected class_80() {}
    }
}
