// Stand-in for the game's TexturedModelData (Minecraft 1.20.1, intermediary name class_5607).
package net.minecraft;

public class class_5607 {
    private final class_5609 data;
    private final class_5608 dimensions;

    private class_5607(class_5609 data, class_5608 dimensions) {
        this.data = data;
        this.dimensions = dimensions;
    }

    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data, new class_5608(textureWidth, textureHeight));
    }

    public class_630 method_32109() {
        return data.method_32111().createPart(dimensions.width, dimensions.height);
    }
}
