// Stand-in for the game's Framebuffer (Minecraft 1.20.1, intermediary name class_276): sizes only; no GL objects exist, so its ids stay -1.
package net.minecraft;

public abstract class class_276 {
    public int field_1482;
    public int field_1481;
    public int field_1480;
    public int field_1477;
    public int field_1476 = -1;

    public class_276(boolean useDepthAttachment) {}

    public void method_1234(int width, int height, boolean getError) {
        field_1480 = width;
        field_1477 = height;
        field_1482 = width;
        field_1481 = height;
    }

    public int method_30277() {
        return -1;
    }

    public int method_30278() {
        return -1;
    }

    public void method_1238() {}
    public void method_1232(int filter) {}
    public void method_1235(boolean setViewport) {}
    public void method_1240() {}
    public void method_1230(boolean getError) {}
    public void method_1236(float red, float green, float blue, float alpha) {}
    public void method_29329(class_276 other) {}
}
