// Stand-in for the game's ItemRenderer (Minecraft 1.20.1, intermediary name class_918): positions the item and asks for its buffer as the game does; no models, so nothing is drawn.
package net.minecraft;

public class class_918 {
    /** The only model there is: no item models are loaded. */
    private static final class_1087 MISSING_MODEL = new class_1087() {};

    public class_918(class_310 client, class_1060 textureManager, class_1092 bakery, class_325 colors, class_756 builtinModelItemRenderer) {}

    public class_1087 getModel(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return MISSING_MODEL;
    }

    public void method_23178(class_1799 stack, class_811 transformationMode, int light, int overlay, class_4587 matrices,
            class_4597 vertexConsumers, class_1937 world, int seed) {
        method_23177(null, stack, transformationMode, false, matrices, vertexConsumers, world, light, overlay, seed);
    }

    /** An item held by (or drawn for) an entity. */
    public void method_23177(class_1309 entity, class_1799 stack, class_811 transformationMode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed) {
        if (stack.method_7960()) return;
        method_23179(stack, transformationMode, leftHanded, matrices, vertexConsumers, light, overlay, getModel(stack, world, entity, seed));
    }

    public void method_23179(class_1799 stack, class_811 transformationMode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
        if (stack.method_7960()) return;
        matrices.method_22903();
        matrices.method_22904(-0.5, -0.5, -0.5);
        method_23181(vertexConsumers, class_1921.method_23578(class_1059.field_5275), true, stack.method_7958());
        matrices.method_22909();
    }

    /** The glint layers draw nothing here, so every glint consumer is the layer's own buffer. */
    public static class_4588 method_27952(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        return provider.getBuffer(layer);
    }

    public static class_4588 method_23181(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        return provider.getBuffer(layer);
    }

    public static class_4588 method_29711(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        return provider.getBuffer(layer);
    }

    public static class_4588 method_30114(class_4597 provider, class_1921 layer, class_4587.class_4665 entry) {
        return provider.getBuffer(layer);
    }

    public static class_4588 method_30115(class_4597 provider, class_1921 layer, class_4587.class_4665 entry) {
        return provider.getBuffer(layer);
    }
}
