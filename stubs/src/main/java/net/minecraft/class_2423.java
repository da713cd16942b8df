// Stand-in for the game's NetherPortalBlock (Minecraft 1.20.1, intermediary name class_2423).
package net.minecraft;

public class class_2423 extends class_2248 {
    public static class_2754 field_11310;
    protected class_2423() {}
}
