// Stand-in for the game's BlockRenderView (Minecraft 1.20.1, intermediary name class_1920).
package net.minecraft;

public interface class_1920 extends class_1922 {
    boolean method_8311(class_2338 pos);
}
