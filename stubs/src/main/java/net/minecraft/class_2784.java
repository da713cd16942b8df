// Stand-in for the game's WorldBorder (Minecraft 1.20.1, intermediary name class_2784).
package net.minecraft;

public class class_2784 {
    private final double size = 59999968.0;

    public class_2784() {}

    public boolean method_11952(class_2338 pos) {
        return Math.abs(pos.method_10263() + 0.5) < size / 2 && Math.abs(pos.method_10260() + 0.5) < size / 2;
    }
}
