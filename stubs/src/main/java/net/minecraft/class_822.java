// Stand-in for the game's BeaconBlockEntityRenderer (Minecraft 1.20.1, intermediary name class_822): draws nothing.
package net.minecraft;

public class class_822 implements class_827<class_2580> {
    public class_822(class_5614.class_5615 context) {}

    /**
     * Draws nothing in this stub, unlike the game's renderer, which draws the beacon's beam.
     */
    @Override
    public void method_3569(class_2580 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {}

    public static void method_3545(class_4587 matrices, class_4597 vertexConsumers, class_2960 texture, float tickDelta, float heightScale,
            long worldTime, int yOffset, int maxY, float[] color, float innerRadius, float outerRadius) {}
}
