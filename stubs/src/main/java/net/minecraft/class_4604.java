// Stand-in for the game's Frustum (Minecraft 1.20.1, intermediary name class_4604).
package net.minecraft;

public class class_4604 {
    protected class_4604() {}
    public class_4604(class_4604 arg0) {}
    public class_4604(org.joml.Matrix4f arg0, org.joml.Matrix4f arg1) {}
    public boolean method_23093(class_238 arg0) { return false; }
}
