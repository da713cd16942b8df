// Stand-in for the game's ServerPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_3225).
package net.minecraft;

public class class_3225 {
    public class_3222 field_14008;
    protected class_3225() {}
    public class_3225(class_3222 arg0) {}
}
