// Stand-in for the game's ParticleType (Minecraft 1.20.1, intermediary name class_2396).
package net.minecraft;

public class class_2396<T extends class_2394> {
    private final boolean alwaysShow;

    protected class_2396(boolean alwaysShow) { this.alwaysShow = alwaysShow; }

}
