// Stand-in for the game's BufferBuilderStorage (Minecraft 1.20.1, intermediary name class_4599).
package net.minecraft;

public class class_4599 {
    /**
     * One buffer serves all layers, unlike the game.
     */
    private final class_4597.class_4598 entityVertexConsumers = class_4597.method_22991(new class_287(256));
    private final class_4618 outlineVertexConsumers = new class_4618(entityVertexConsumers);

    public class_4599() {}

    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }

    public class_4618 method_23003() {
        return outlineVertexConsumers;
    }
}
