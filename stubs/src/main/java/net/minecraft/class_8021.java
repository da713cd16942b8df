// Stand-in for the game's Widget (Minecraft 1.20.1, intermediary name class_8021): something placed at a position.
package net.minecraft;

public interface class_8021 {
    void method_46421(int x);

    void method_46419(int y);

    int method_46427();
}
