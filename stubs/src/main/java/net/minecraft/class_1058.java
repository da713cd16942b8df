// Stand-in for the game's Sprite (Minecraft 1.20.1, intermediary name class_1058): a region of an atlas and its UVs.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.minU = (float) x / atlasWidth;
        this.maxU = (float) (x + contents.width) / atlasWidth;
        this.minV = (float) y / atlasHeight;
        this.maxV = (float) (y + contents.height) / atlasHeight;
    }

    public float method_4594() { return minU; }
    public float method_4577() { return maxU; }
    public float method_4593() { return minV; }
    public float method_4575() { return maxV; }

    /** U at a point of the sprite given in sixteenths of its width. */
    public float method_4580(double frame) {
        return minU + (maxU - minU) * (float) frame / 16.0F;
    }

    /** V at a point of the sprite given in sixteenths of its height. */
    public float method_4570(double frame) {
        return minV + (maxV - minV) * (float) frame / 16.0F;
    }

    @Override
    public String toString() {
        return "Sprite{contents='" + contents.id + "', atlas='" + atlasId + "'}";
    }
}
