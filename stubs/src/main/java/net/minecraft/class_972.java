// Stand-in for the game's CapeFeatureRenderer (Minecraft 1.20.1, intermediary name class_972).
package net.minecraft;

public class class_972 extends class_3887<class_742, class_591<class_742>> {
    protected class_972() {}
}
