// Stand-in for the game's VertexConsumerProvider (Minecraft 1.20.1, intermediary name class_4597).
package net.minecraft;

import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    static class_4597.class_4598 method_22991(class_287 buffer) {
        return new class_4598(buffer, Map.of());
    }

    /** Hands out one buffer per layer; drawing a layer runs its setup and teardown and draws nothing. */
    public static class class_4598 implements class_4597 {
        private final class_287 fallbackBuffer;
        private final Map<class_1921, class_287> layerBuffers;

        public class_4598(class_287 fallbackBuffer, Map<class_1921, class_287> layerBuffers) {
            this.fallbackBuffer = fallbackBuffer;
            this.layerBuffers = layerBuffers;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return layerBuffers.getOrDefault(layer, fallbackBuffer);
        }

        public void method_22993() {}

        public void method_22994(class_1921 layer) {
            layer.method_23516();
            layer.method_23518();
        }
    }
}
