// Stand-in for the game's FeatureSet (Minecraft 1.20.1, intermediary name class_7699).
package net.minecraft;

public class class_7699 {
    protected class_7699() {}
}
