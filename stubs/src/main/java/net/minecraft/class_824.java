// Stand-in for the game's BlockEntityRenderDispatcher (Minecraft 1.20.1, intermediary name class_824): finds each block entity's renderer and runs it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;

public class class_824 implements class_4013 {
    private final class_327 textRenderer;
    private final class_5599 modelLoader;
    private final class_776 blockRenderManager;
    private final class_918 itemRenderer;
    private final class_898 entityRenderDispatcher;
    private final Map<class_2591<?>, class_827<?>> renderers = new HashMap<>();
    private class_4184 camera;

    public class_824(class_327 textRenderer, class_5599 modelLoader, class_776 blockRenderManager, class_918 itemRenderer,
            class_898 entityRenderDispatcher) {
        this.textRenderer = textRenderer;
        this.modelLoader = modelLoader;
        this.blockRenderManager = blockRenderManager;
        this.itemRenderer = itemRenderer;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    public void configure(class_4184 camera) {
        this.camera = camera;
    }

    /** The game's reload: the renderers are built again (here on next use), from the model layers as now loaded. */
    @Override
    public void method_14491(class_3300 manager) {
        renderers.clear();
    }

    /** The renderer of the block entity's type, built from its registered factory on first use; null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> get(E blockEntity) {
        return (class_827<E>) renderers.computeIfAbsent(blockEntity.method_11017(), type -> {
            class_5614<?> factory = BlockEntityRendererRegistry.get(type);
            return factory == null ? null : factory.create(new class_5614.class_5615(this, blockRenderManager, itemRenderer,
                    entityRenderDispatcher, modelLoader, textRenderer));
        });
    }

    /** Moves to the block's offset from the camera and runs its renderer, lit by the light at the block, if it is within 64 blocks. */
    public <E extends class_2586> void render(E blockEntity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
        class_827<E> renderer = get(blockEntity);
        if (renderer == null || blockEntity.method_10997() == null) return;
        class_2338 pos = blockEntity.method_11016();
        class_243 cameraPos = camera.method_19326();
        if (class_243.method_24953(pos).method_1025(cameraPos) >= 64.0 * 64.0) return;
        matrices.method_22903();
        matrices.method_22904(pos.method_10263() - cameraPos.field_1352, pos.method_10264() - cameraPos.field_1351, pos.method_10260() - cameraPos.field_1350);
        renderer.method_3569(blockEntity, tickDelta, matrices, vertexConsumers, class_761.method_23794(blockEntity.method_10997(), pos),
                class_4608.field_21444);
        matrices.method_22909();
    }
}
