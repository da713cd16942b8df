// Stand-in for the game's WorldRenderer (Minecraft 1.20.1, intermediary name class_761): walks the visible entities and block entities through their renderers and fires Fabric's world render events; draws no terrain or sky.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.impl.client.rendering.WorldRenderContextImpl;
import org.joml.Matrix4f;

public class class_761 implements AutoCloseable {
    private static final class_2960 field_20797 = new class_2960("textures/environment/rain.png");
    private static final class_2960 field_20798 = new class_2960("textures/environment/snow.png");
    /** Rain splashes are made through the particle manager, which has no factory for them: no particles are drawn. */
    private static final class_2394 RAIN_SPLASH = new class_2400(false);
    private final class_310 field_4088;
    private final class_898 entityRenderDispatcher;
    private final class_824 blockEntityRenderDispatcher;
    private final class_4599 bufferBuilders;
    private final float[] field_20794 = new float[1024];
    private final float[] field_20795 = new float[1024];
    private class_638 world;
    private int field_4073;
    private java.util.List<class_1297> drawnEntities = java.util.List.of();

    public class_761(class_310 client, class_898 entityRenderDispatcher, class_824 blockEntityRenderDispatcher, class_4599 bufferBuilders) {
        this.field_4088 = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.bufferBuilders = bufferBuilders;
        // Unit vectors across each column of the 32x32 weather grid, pointing around its centre.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                float x = j - 16;
                float z = i - 16;
                float length = (float) Math.sqrt(x * x + z * z);
                field_20794[i << 5 | j] = length == 0.0F ? 0.0F : -z / length;
                field_20795[i << 5 | j] = length == 0.0F ? 0.0F : x / length;
            }
        }
    }

    public void setWorld(class_638 world) {
        this.world = world;
    }

    public void tick() {
        field_4073++;
    }

    /** Host-facing: the entities the last world pass drew through their renderers (those in the view). */
    public java.util.List<class_1297> drawnEntities() {
        return drawnEntities;
    }

    /** Full light everywhere: the stand-in's worlds have no lighting engine. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        return 15 << 20 | 15 << 4;
    }

    /** Draws nothing: there is no renderer. */
    public static void method_22982(class_4587 matrices, class_4588 vertexConsumer, class_238 box, float red, float green, float blue, float alpha) {}

    /** Draws nothing: there is no renderer. */
    public static void method_22983(class_4587 matrices, class_4588 vertexConsumer, class_265 shape, double offsetX, double offsetY,
            double offsetZ, float red, float green, float blue, float alpha, boolean colorize) {}

    /** Spawns rain splashes around the camera, more as the rain grows heavier. */
    public void method_22713(class_4184 camera) {
        float rain = field_4088.field_1687.method_8430(1.0F) / (class_310.method_1517() ? 1.0F : 2.0F);
        if (rain <= 0.0F) return;
        class_5819 random = class_5819.method_43049(field_4073 * 312987231L);
        class_243 center = camera.method_19326();
        int splashes = (int) (100.0F * rain * rain);
        for (int i = 0; i < splashes; i++) {
            double x = center.field_1352 + random.method_43048(21) - 10 + random.method_43058();
            double z = center.field_1350 + random.method_43048(21) - 10 + random.method_43058();
            double y = Math.floor(center.field_1351) + random.method_43048(21) - 10;
            field_4088.field_1687.method_8406(RAIN_SPLASH, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    /** The world pass, with Fabric's world render events at their stages: entities in the view, each drawn through its renderer (outlined ones into the outline buffers), block entities in the view through theirs, then the weather. */
    public void method_22710(class_4587 matrices, float tickDelta, long limitTime, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f projectionMatrix) {
        if (world == null) return;
        class_243 cameraPos = camera.method_19326();
        class_4604 frustum = new class_4604(matrices.method_23760().method_23761(), projectionMatrix);
        frustum.setPosition(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350);
        entityRenderDispatcher.configure(world, camera);
        class_4597.class_4598 immediate = bufferBuilders.method_23000();
        WorldRenderContextImpl context = new WorldRenderContextImpl(matrices, tickDelta, camera, projectionMatrix, world, immediate, frustum);
        WorldRenderEvents.START.invoker().onStart(context);
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(context);
        java.util.List<class_1297> drawn = new java.util.ArrayList<>();
        for (class_1297 entity : world.method_18112()) {
            if (entity == camera.method_19331() && !camera.isThirdPerson()) continue;
            if (!entityRenderDispatcher.shouldRender(entity, frustum, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350)) continue;
            class_4597 consumers = field_4088.method_27022(entity) ? bufferBuilders.method_23003() : immediate;
            method_22977(entity, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350, tickDelta, matrices, consumers);
            drawn.add(entity);
        }
        drawnEntities = java.util.List.copyOf(drawn);
        blockEntityRenderDispatcher.configure(camera);
        for (class_2586 blockEntity : world.blockEntities()) {
            if (frustum.method_23093(new class_238(blockEntity.method_11016()))) {
                blockEntityRenderDispatcher.render(blockEntity, tickDelta, matrices, immediate);
            }
        }
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        immediate.method_22993();
        method_22714(lightmapTextureManager, tickDelta, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350);
        WorldRenderEvents.LAST.invoker().onLast(context);
        WorldRenderEvents.END.invoker().onEnd(context);
    }

    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers) {
        double x = entity.field_6014 + (entity.method_23317() - entity.field_6014) * tickDelta;
        double y = entity.field_6036 + (entity.method_23318() - entity.field_6036) * tickDelta;
        double z = entity.field_5969 + (entity.method_23321() - entity.field_5969) * tickDelta;
        float yaw = entity.method_5705(tickDelta);
        entityRenderDispatcher.method_3954(entity, x - cameraX, y - cameraY, z - cameraZ, yaw, tickDelta, matrices, vertexConsumers,
                entityRenderDispatcher.method_23839(entity, tickDelta));
    }

    /** Draws nothing: there is no renderer. */
    private void method_22714(class_765 manager, float tickDelta, double cameraX, double cameraY, double cameraZ) {}

    @Override
    public void close() {}
}
