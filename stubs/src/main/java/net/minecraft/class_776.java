// Stand-in for the game's BlockRenderManager (Minecraft 1.20.1, intermediary name class_776).
package net.minecraft;

public class class_776 {
    private final class_773 models;

    public class_776(class_773 models) {
        this.models = models;
    }

    public class_773 method_3351() {
        return models;
    }

    /** Draws nothing: there is no renderer. */
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {}
}
