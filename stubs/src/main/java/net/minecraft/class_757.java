// Stand-in for the game's GameRenderer (Minecraft 1.20.1, intermediary name class_757): camera, field of view, crosshair target, the shader reload and the world and hand passes; draws nothing.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class class_757 implements AutoCloseable {
    private final class_310 field_4015;
    private final class_759 heldItemRenderer;
    private final class_4599 buffers;
    private final class_4184 camera = new class_4184();
    private final class_765 lightmapTextureManager;
    private float fovMultiplier = 1.0F;
    private float lastFovMultiplier = 1.0F;

    public class_757(class_310 client, class_759 heldItemRenderer, class_3300 resourceManager, class_4599 buffers) {
        this.field_4015 = client;
        this.heldItemRenderer = heldItemRenderer;
        this.buffers = buffers;
        this.lightmapTextureManager = new class_765(this, client);
    }

    /** The game's core programs, as its resources load them; the stand-in's compile nothing and draw nothing. */
    private static final class_5944 POSITION_COLOR = new class_5944("position_color", class_290.field_1576);
    private static final class_5944 POSITION_COLOR_TEX = new class_5944("position_color_tex", class_290.field_20887);
    private static final class_5944 POSITION_TEX = new class_5944("position_tex", class_290.field_1585);
    private static final class_5944 PARTICLE = new class_5944("particle", class_290.field_1584);

    /** The programs loaded at the last shader reload, which the next one closes. */
    private final java.util.List<class_5944> programs = new java.util.ArrayList<>();

    /**
     * The shader reload: loads the core programs, here the ones mods add through Fabric's callback, each handed to its
     * callback once loaded. A program that fails to load fails the reload, as in the game.
     */
    public void loadPrograms(class_5912 factory) {
        programs.forEach(class_5944::close);
        programs.clear();
        try {
            net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.EVENT.invoker().registerShaders((id, format, loadCallback) -> {
                class_5944 program = new class_5944(factory, id.toString(), format);
                programs.add(program);
                loadCallback.accept(program);
            });
        } catch (java.io.IOException e) {
            programs.forEach(class_5944::close);
            programs.clear();
            throw new RuntimeException("could not reload shaders", e);
        }
    }

    public static class_5944 method_34540() { return POSITION_COLOR; }
    public static class_5944 method_34541() { return POSITION_COLOR_TEX; }
    public static class_5944 method_34542() { return POSITION_TEX; }
    public static class_5944 method_34546() { return PARTICLE; }

    public class_4184 method_19418() {
        return camera;
    }

    public float method_32796() {
        // This takes the view distance option as set, while the game clamps it to the server's
        // view distance.
        return field_4015.field_1690.method_42503().method_41753() * 16.0F * 4.0F;
    }

    public void tick() {
        updateFovMultiplier();
        if (field_4015.field_1687 != null) field_4015.worldRenderer().method_22713(camera);
    }

    private void updateFovMultiplier() {
        float target = field_4015.method_1560() instanceof class_742 player ? player.method_3118() : 1.0F;
        lastFovMultiplier = fovMultiplier;
        fovMultiplier += (target - fovMultiplier) * 0.5F;
        fovMultiplier = Math.max(0.1F, Math.min(1.5F, fovMultiplier));
    }

    private double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Unlike the game, the angle does not narrow while the camera entity is dying or is in
        // water or lava.
        if (!changingFov) return 70.0;
        double fov = field_4015.field_1690.method_41808().method_41753();
        return fov * (lastFovMultiplier + tickDelta * (fovMultiplier - lastFovMultiplier));
    }

    public Matrix4f method_22973(double fov) {
        class_1041 window = field_4015.method_22683();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.method_4489() / (float) window.method_4506(),
                0.05F, method_32796());
    }

    /** Finds what the crosshair points at: the block in reach, or a nearer entity, which beyond melee range must be within 3 blocks. */
    public void method_3190(float tickDelta) {
        class_1297 entity = field_4015.method_1560();
        if (entity == null || field_4015.field_1687 == null || field_4015.field_1761 == null) return;
        field_4015.field_1692 = null;
        double reach = field_4015.field_1761.method_2904();
        field_4015.field_1765 = entity.method_5745(reach, tickDelta, false);
        class_243 eye = entity.method_5836(tickDelta);
        // The game's extended-reach case, with a fixed reach of 6 and no 3-block limit, has no
        // branch here.
        boolean beyondMelee = reach > 3.0;
        double maxSquared = field_4015.field_1765 != null ? field_4015.field_1765.method_17784().method_1025(eye) : reach * reach;
        class_243 look = entity.method_5828(tickDelta);
        class_243 end = eye.method_1019(look.method_1021(reach));
        class_238 box = entity.method_5829().method_18804(look.method_1021(reach)).method_1009(1.0, 1.0, 1.0);
        class_3966 hit = class_1675.method_18075(entity, eye, end, box, target -> !target.method_7325() && target.method_5863(), maxSquared);
        if (hit == null) return;
        class_243 hitPos = hit.method_17784();
        double distance = eye.method_1025(hitPos);
        if (beyondMelee && distance > 9.0) {
            field_4015.field_1765 = class_3965.method_17778(hitPos, class_2350.method_10142(look.field_1352, look.field_1351, look.field_1350), class_2338.method_49638(hitPos));
        } else if (distance < maxSquared || field_4015.field_1765 == null) {
            field_4015.field_1765 = hit;
            // The game also makes an item frame the targeted entity.
            if (hit.method_17782() instanceof class_1309) field_4015.field_1692 = hit.method_17782();
        }
    }

    /** One frame: the world pass and the hand pass, then the in-game HUD, which draws nothing but ends with Fabric's HUD callback. */
    public void render(float tickDelta, long startTime, boolean tick) {
        if (field_4015.field_1687 != null && field_4015.method_1560() != null) renderWorld(tickDelta, startTime, new class_4587());
        if (tick && field_4015.field_1687 != null && (!field_4015.field_1690.field_1842 || field_4015.field_1755 != null)) {
            class_332 context = new class_332(field_4015, buffers.method_23000());
            net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
            context.method_51452();
        }
        if (tick && field_4015.field_1755 != null) {
            class_1041 window = field_4015.method_22683();
            class_332 context = new class_332(field_4015, buffers.method_23000());
            field_4015.field_1755.method_25394(context, (int) (field_4015.field_1729.method_1603() * window.method_4486() / window.method_4480()),
                    (int) (field_4015.field_1729.method_1604() * window.method_4502() / window.method_4507()), tickDelta);
            context.method_51452();
        }
    }

    public void renderWorld(float tickDelta, long limitTime, class_4587 matrices) {
        method_3190(tickDelta);
        class_1297 focused = field_4015.method_1560();
        class_5498 perspective = field_4015.field_1690.method_31044();
        camera.method_19321(field_4015.field_1687, focused, !perspective.method_31034(), perspective == class_5498.field_26666, tickDelta);
        // Unlike the game, no hurt tilt, view bobbing or nausea distortion is applied to this
        // projection.
        Matrix4f projection = method_22973(method_3196(camera, tickDelta, true));
        RenderSystem.setProjectionMatrix(projection, class_8251.field_43360);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(camera.method_19329()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(camera.method_19330() + 180.0F));
        RenderSystem.setInverseViewRotationMatrix(new Matrix3f(matrices.method_23760().method_23762()).invert());
        field_4015.worldRenderer().method_22710(matrices, tickDelta, limitTime, false, camera, this, lightmapTextureManager, projection);
        // The hand gets a fresh stack and keeps the world's projection. The game loads a separate
        // projection for the hand, built without the field-of-view effects.
        method_3172(new class_4587(), camera, tickDelta);
    }

    private void method_3172(class_4587 matrices, class_4184 camera, float tickDelta) {
        // A hidden HUD also skips the overlays here, while the game still draws them. The game
        // also skips the hand in spectator mode and while sleeping.
        if (camera.isThirdPerson() || field_4015.field_1724 == null || field_4015.field_1690.field_1842) return;
        matrices.method_22903();
        lightmapTextureManager.method_3316();
        heldItemRenderer.renderItem(tickDelta, matrices, buffers.method_23000(), field_4015.field_1724,
                field_4015.method_1561().method_23839(field_4015.field_1724, tickDelta));
        lightmapTextureManager.method_3315();
        matrices.method_22909();
        class_4603.renderOverlays(field_4015, matrices);
    }

    @Override
    public void close() {
        // Only the lightmap is closed here. The game also closes its overlay texture and its
        // loaded programs.
        lightmapTextureManager.close();
    }
}
