// Stand-in for Fabric API's BlockEntityRendererRegistry: the renderer factory of each mod block entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

public final class BlockEntityRendererRegistry {
    private static final Map<class_2591<?>, class_5614<?>> FACTORIES = new ConcurrentHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <E extends class_2586> void register(class_2591<E> type, class_5614<? super E> factory) {
        FACTORIES.put(type, factory);
    }

    /** Host-facing: the factory registered for the type, or null. */
    public static class_5614<?> get(class_2591<?> type) {
        return FACTORIES.get(type);
    }
}
