// Stand-in for the game's DrawContext (Minecraft 1.20.1, intermediary name class_332): keeps its matrices and scissor stack; draws nothing.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices;
    private final class_4597.class_4598 vertexConsumers;
    private int scissorDepth;

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this(client, new class_4587(), vertexConsumers);
    }

    public class_332(class_310 client, class_4587 matrices, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.matrices = matrices;
        this.vertexConsumers = vertexConsumers;
    }

    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_51452() {
        vertexConsumers.method_22993();
    }

    /**
     * Only counts the nesting in this stub, unlike the game's DrawContext, which also pushes the
     * rectangle onto its scissor stack and sets the render scissor to it.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissorDepth++;
    }

    public void method_44380() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    /**
     * These draw calls do nothing in this stub, unlike the game's DrawContext, which renders each
     * of them into its vertex consumers.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {}
    public void method_49601(int x, int y, int width, int height, int color) {}
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void method_25291(class_2960 texture, int x, int y, int z, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}
    public void method_51437(class_327 textRenderer, List<class_2561> text, Optional<?> data, int x, int y) {}

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return x + textRenderer.method_27525(text) + (shadow ? 1 : 0);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return x + textRenderer.width(text) + (shadow ? 1 : 0);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return x + textRenderer.method_1727(text) + 1;
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return method_51430(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {}
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {}
    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {}
}
