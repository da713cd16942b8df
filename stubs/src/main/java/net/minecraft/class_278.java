// Stand-in for the game's Uniform (Minecraft 1.20.1, intermediary name class_278): a uniform whose setters do nothing.
package net.minecraft;

import org.joml.Matrix4f;

public class class_278 {
    public void method_1251(float value) {}
    public void method_1249(float x, float y, float z) {}
    public void method_35657(float x, float y, float z, float w) {}
    public void method_35656(int x, int y, int z, int w) {}
    public void method_1250(Matrix4f matrix) {}
}
