// Stand-in for the game's OutlineVertexConsumerProvider (Minecraft 1.20.1, intermediary name class_4618).
package net.minecraft;

public class class_4618 implements class_4597 {
    private final class_4597.class_4598 parent;

    public class_4618(class_4597.class_4598 parent) {
        this.parent = parent;
    }

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        return parent.getBuffer(layer);
    }

    /**
     * Ignored, while the game's provider tints outline vertices with this colour.
     */
    public void method_23286(int red, int green, int blue, int alpha) {}

    public void method_23285() {
        parent.method_22993();
    }
}
