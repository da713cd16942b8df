// Stand-in for the game's State (Minecraft 1.20.1, intermediary name class_2688).
package net.minecraft;

public class class_2688<O, S> {
    protected class_2688() {}
    public Comparable method_11654(class_2769 arg0) { return null; }
    public Object method_11657(class_2769 arg0, Comparable arg1) { return null; }
    public boolean method_28498(class_2769 arg0) { return false; }
}
