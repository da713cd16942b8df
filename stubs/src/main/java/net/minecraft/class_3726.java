// Stand-in for the game's ShapeContext (Minecraft 1.20.1, intermediary name class_3726).
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() { return class_3727.ABSENT; }
}
