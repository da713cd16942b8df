// Stand-in for the game's EndPortalFeature (Minecraft 1.20.1, intermediary name class_3033).
package net.minecraft;

public class class_3033 {
    protected class_3033() {}

    /** The portal's centre column above its origin (the bedrock pillar's top). */
    public static class_2338 method_51862(class_2338 origin) { return origin.method_10086(4); }
}
