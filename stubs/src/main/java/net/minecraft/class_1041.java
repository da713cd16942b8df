// Stand-in for the game's Window (Minecraft 1.20.1, intermediary name class_1041): a window size with no native window.
package net.minecraft;

public final class class_1041 {
    private final long handle;
    private int width;
    private int height;
    private double scaleFactor;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        setSize(width, height);
    }

    /** Resizes the window and picks the largest GUI scale that keeps at least 320x240 scaled pixels, as "auto" does. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.scaleFactor = scale;
        this.scaledWidth = (int) Math.ceil(width / scaleFactor);
        this.scaledHeight = (int) Math.ceil(height / scaleFactor);
    }

    public long method_4490() { return handle; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public double method_4495() { return scaleFactor; }
    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
}
