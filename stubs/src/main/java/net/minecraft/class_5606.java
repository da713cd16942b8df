// Stand-in for the game's ModelPartBuilder (Minecraft 1.20.1, intermediary name class_5606): the boxes of one model part.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    private final List<Box> boxes = new ArrayList<>();
    private int textureX;
    private int textureY;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int textureX, int textureY) {
        this.textureX = textureX;
        this.textureY = textureY;
        return this;
    }

    public class_5606 method_32097(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ) {
        boxes.add(new Box(textureX, textureY, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, 0.0F));
        return this;
    }

    /** A box grown by the same amount on every side, as armour layers and sleeves are. */
    class_5606 cuboid(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ, float extra) {
        boxes.add(new Box(textureX, textureY, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, extra));
        return this;
    }

    List<class_630.class_628> build(int textureWidth, int textureHeight) {
        List<class_630.class_628> cuboids = new ArrayList<>();
        for (Box box : boxes) {
            cuboids.add(new class_630.class_628(box.u, box.v, box.x, box.y, box.z, box.sizeX, box.sizeY, box.sizeZ,
                    box.extra, box.extra, box.extra, false, textureWidth, textureHeight));
        }
        return cuboids;
    }

    private record Box(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extra) {}
}
