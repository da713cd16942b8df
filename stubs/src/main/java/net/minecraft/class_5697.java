// Stand-in for the game's PlayerHeldItemFeatureRenderer (Minecraft 1.20.1, intermediary name class_5697).
package net.minecraft;

public class class_5697<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    protected class_5697() {}
}
