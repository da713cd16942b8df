// Stand-in for the game's LeafEntry (Minecraft 1.20.1, intermediary name class_85).
package net.minecraft;

public abstract class class_85 extends class_79 {
    protected class_85(class_5341[] conditions) { super(conditions); }

    public static abstract class class_86<T extends class_85.class_86<T>> extends class_79.class_80<T> {
    }
}
