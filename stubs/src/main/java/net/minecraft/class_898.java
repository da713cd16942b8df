// Stand-in for the game's EntityRenderDispatcher (Minecraft 1.20.1, intermediary name class_898): finds each entity's renderer and runs it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public class class_898 implements class_4013 {
    private final class_310 client;
    private final class_918 itemRenderer;
    private final class_776 blockRenderManager;
    private final class_327 textRenderer;
    private final class_5599 modelLoader;
    private final Map<class_1299<?>, class_5617<?>> factories = new HashMap<>();
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private class_1007 playerRenderer;
    private class_1007 slimPlayerRenderer;
    private class_759 heldItemRenderer;
    public class_4184 field_4686;
    private boolean renderShadows = true;

    public class_898(class_310 client, class_1060 textureManager, class_918 itemRenderer, class_776 blockRenderManager,
            class_327 textRenderer, class_315 options, class_5599 modelLoader) {
        this.client = client;
        this.itemRenderer = itemRenderer;
        this.blockRenderManager = blockRenderManager;
        this.textRenderer = textRenderer;
        this.modelLoader = modelLoader;
    }

    /** Registers the factory for an entity type's renderer, as the game's renderer list and Fabric's registry do. */
    public <T extends class_1297> void registerRenderer(class_1299<? extends T> type, class_5617<T> factory) {
        factories.put(type, factory);
        renderers.remove(type);
    }

    /** The model layers, to which Fabric's layer registry adds (at the loader's reload). */
    public class_5599 getModelLoader() {
        return modelLoader;
    }

    /**
     * The game's reload, after the model loader's: the renderers are built again (here each on next use) from the model
     * layers as now loaded, so none keeps a model from before.
     */
    @Override
    public void method_14491(class_3300 manager) {
        renderers.clear();
        playerRenderer = null;
        slimPlayerRenderer = null;
        heldItemRenderer = null;
    }

    private class_5617.class_5618 context() {
        if (heldItemRenderer == null) heldItemRenderer = new class_759(client, this, itemRenderer);
        return new class_5617.class_5618(this, itemRenderer, blockRenderManager, heldItemRenderer,
                client.method_1478(), modelLoader, textRenderer);
    }

    /**
     * The renderer for this entity, built with the factory context on first use from its factory: the game's own, or the
     * one registered through Fabric's {@code EntityRendererRegistry}; a vanilla mob the stand-in has no renderer for gets
     * a plain living renderer. Players get the player renderer.
     */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742 player) {
            boolean slim = "slim".equals(player.method_3121());
            if (slim && slimPlayerRenderer == null) slimPlayerRenderer = new class_1007(context(), true);
            if (!slim && playerRenderer == null) playerRenderer = new class_1007(context(), false);
            return (class_897<? super T>) (slim ? slimPlayerRenderer : playerRenderer);
        }
        class_1299<?> type = entity.method_5864();
        class_897<?> renderer = renderers.get(type);
        if (renderer == null) {
            class_5617<?> factory = factories.containsKey(type) ? factories.get(type) : EntityRendererRegistry.get(type);
            class_2960 typeId = class_7923.field_41177.method_10221(type);
            if (factory != null) {
                renderer = factory.create(context());
            } else if (entity instanceof class_1308 && typeId != null && "minecraft".equals(typeId.method_12836())) {
                renderer = new PlainMobRenderer(context(), typeId);
            } else {
                return null;
            }
            renderers.put(type, renderer);
        }
        return (class_897<? super T>) renderer;
    }

    public void configure(class_1937 world, class_4184 camera) {
        this.field_4686 = camera;
    }

    public void method_3948(boolean renderShadows) {
        this.renderShadows = renderShadows;
    }

    public <E extends class_1297> boolean shouldRender(E entity, class_4604 frustum, double x, double y, double z) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer != null && renderer.method_3933(entity, frustum, x, y, z);
    }

    public <E extends class_1297> int method_23839(E entity, float tickDelta) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer == null ? 0 : renderer.getLight(entity, tickDelta);
    }

    /** Moves to the entity's offset from the camera and runs its renderer, then its shadow. */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        if (renderer == null) return;
        class_243 offset = renderer.getPositionOffset(entity, tickDelta);
        matrices.method_22903();
        matrices.method_22904(x + offset.field_1352, y + offset.field_1351, z + offset.field_1350);
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        if (renderShadows && renderer.field_4673 > 0.0F && !entity.method_5767()) {
            method_23166(matrices, vertexConsumers, entity, renderer.field_4672, tickDelta, entity.method_37908(), renderer.field_4673);
        }
        matrices.method_22909();
    }

    /** Draws nothing: there is no renderer. */
    private static void method_23166(class_4587 matrices, class_4597 vertexConsumers, class_1297 entity, float opacity,
            float tickDelta, class_4538 world, float radius) {}

    /**
     * The game's renderer of a vanilla mob, whose model the stand-in doesn't have: the living renderer's pass (pose, layer
     * of the mob's texture, features) over a model without parts.
     */
    private static final class PlainMobRenderer extends class_922<class_1308, class_583<class_1308>> {
        private final class_2960 texture;

        PlainMobRenderer(class_5617.class_5618 context, class_2960 typeId) {
            super(context, new class_583<>() {
                @Override
                public void method_2819(class_1308 entity, float limbAngle, float limbDistance, float animationProgress, float headYaw,
                        float headPitch) {}

                @Override
                public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green,
                        float blue, float alpha) {}
            }, 0.5F);
            this.texture = new class_2960("textures/entity/" + typeId.method_12832() + "/" + typeId.method_12832() + ".png");
        }

        @Override
        public class_2960 method_3931(class_1308 entity) {
            return texture;
        }
    }
}
