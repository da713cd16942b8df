// Stand-in for the game's SimpleFramebuffer (Minecraft 1.20.1, intermediary name class_6367).
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean getError) {
        super(useDepth);
        method_1234(width, height, getError);
    }
}
