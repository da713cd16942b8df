// Stand-in for the game's SpriteAtlasTexture (Minecraft 1.20.1, intermediary name class_1059).
package net.minecraft;

public class class_1059 extends class_1044 {
    public static class_2960 field_5275;
    protected class_1059() {}
    public class_1059(class_2960 arg0) {}
    public class_1058 method_4608(class_2960 arg0) { return null; }
}
