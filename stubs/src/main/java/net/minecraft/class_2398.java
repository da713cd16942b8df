// Stand-in for the game's ParticleTypes (Minecraft 1.20.1, intermediary name class_2398).
package net.minecraft;

public class class_2398 {
    public static class_2400 field_11202;
    public static class_2400 field_11203;
    public static class_2400 field_11204;
    public static class_2400 field_11207;
    public static class_2400 field_11209;
    public static class_2400 field_11215;
    public static class_2400 field_11216;
    public static class_2400 field_11217;
    public static class_2400 field_11219;
    public static class_2400 field_11220;
    public static class_2400 field_11221;
    public static class_2400 field_11229;
    public static class_2400 field_11233;
    public static class_2400 field_11237;
    public static class_2400 field_11239;
    public static class_2400 field_11240;
    public static class_2400 field_11241;
    public static class_2400 field_11247;
    public static class_2400 field_11248;
    public static class_2400 field_11249;
    public static class_2400 field_11251;
    public static class_2400 field_17430;
    public static class_2400 field_22246;
    public static class_2400 field_29644;
    protected class_2398() {}
}
