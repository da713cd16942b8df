// Stand-in for the game's BlockEntityType (Minecraft 1.20.1, intermediary name class_2591).
package net.minecraft;

public class class_2591<T extends class_2586> {
    protected class_2591() {}
    public class_2591(class_2591.class_5559 arg0, java.util.Set arg1, com.mojang.datafixers.types.Type arg2) {}
    public static interface class_5559<T extends class_2586> {
    }
}
