// Stand-in for the game's ExplosionBehavior (Minecraft 1.20.1, intermediary name class_5362).
package net.minecraft;

/** Decides which blocks an explosion may break; the default lets it break anything it is strong enough for. */
public class class_5362 {
    public class_5362() {}

    public boolean canDestroyBlock(class_1927 explosion, class_1922 world, class_2338 pos, class_2680 state, float power) { return true; }
}
