// Stand-in for Fabric API's BuiltinItemRendererRegistry: items drawn by code instead of a baked model.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

public final class BuiltinItemRendererRegistry {
    public static final BuiltinItemRendererRegistry INSTANCE = new BuiltinItemRendererRegistry();

    private final Map<class_1792, DynamicItemRenderer> renderers = new ConcurrentHashMap<>();

    private BuiltinItemRendererRegistry() {
    }

    public void register(class_1935 item, DynamicItemRenderer renderer) {
        // Silently replaces an earlier renderer for the same item, whereas Fabric API throws
        // IllegalArgumentException when the item already has a builtin renderer.
        renderers.put(item.method_8389(), renderer);
    }

    /** The renderer registered for the item, or null. */
    public DynamicItemRenderer get(class_1935 item) {
        return renderers.get(item.method_8389());
    }

    @FunctionalInterface
    public interface DynamicItemRenderer {
        void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);
    }
}
