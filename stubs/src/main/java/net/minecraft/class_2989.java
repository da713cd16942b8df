// Stand-in for the game's ServerAdvancementLoader (Minecraft 1.20.1, intermediary name class_2989).
package net.minecraft;

public class class_2989 {
    protected class_2989() {}
    public class_161 method_12896(class_2960 arg0) { return null; }
}
