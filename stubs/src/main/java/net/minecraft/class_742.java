// Stand-in for the game's AbstractClientPlayerEntity (Minecraft 1.20.1, intermediary name class_742).
package net.minecraft;

public abstract class class_742 extends class_1657 {
    public class_638 field_17892;
    public float field_3898;
    public float field_3899;
    public float field_3900;
    protected class_742() {}
    public class_742(class_638 arg0, com.mojang.authlib.GameProfile arg1) {}
    public class_2960 method_3117() { return null; }
    public class_2960 method_3119() { return null; }
    public class_2960 method_3122() { return null; }
    public boolean method_3125() { return false; }
}
