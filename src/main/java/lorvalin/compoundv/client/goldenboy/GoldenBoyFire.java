/*
 * Draws a flame effect over living entities' models on the client. captureBody and captureArm
 * replay a model into recording vertex consumers, derive head and foot bounds, and queue a Draw in
 * the shared DRAWS list. captureCuboid is handed each cuboid and adds turbulence regions and
 * per-cuboid local transforms to those recorders. register() ties the queue to the frame: world
 * render start clears it and opens the world stage, finishWorld renders it, and
 * beginHands/finishHands do the same for the hand pass. render builds each Draw's turbulence, then
 * draws either a simple shader-pack fallback or thermal-shader flames plus an optional bloom post
 * chain; renderShaderPackBody instead emits fallback flames straight into a render layer.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.homelander.HomelanderXrayVision;
import lorvalin.compoundv.client.naqib.NaqibBloom;
import lorvalin.compoundv.client.naqib.NaqibRenderState;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.ShaderPackCompatibility;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1044;
import net.minecraft.class_1309;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_5944;
import net.minecraft.class_630;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class GoldenBoyFire {
    /**
     * Draws queued for the current stage. Cleared at world start, at beginHands and when render
     * finishes; eligible refuses new draws once 96 are queued.
     */
    private static final List<Draw> DRAWS = new ArrayList<>();
    /**
     * Per-recorder vertex cap shared by Capture and DirectCapture; vertices past it are dropped
     * without notice.
     */
    private static final int MAX_VERTICES = 32768;
    /**
     * Assigned by the core shader registration callback. While it is null, render discards queued
     * draws.
     */
    private static class_5944 flameShader;
    private static class_5944 bloomShader;
    /**
     * Post chain created lazily by ensureBloom and discarded by closeBloom on failure, reload or a
     * shader-pack toggle.
     */
    private static class_279 bloom;
    /**
     * worldStage and handStage decide which capture calls are accepted. The START handler,
     * beginHands, the finish methods and reset leave at most one of them true.
     */
    private static boolean worldStage;
    private static boolean handStage;
    /**
     * Latched by a bloom exception so later frames skip bloom until a shader-pack toggle or reset
     * clears it.
     */
    private static boolean bloomFailed;
    private static boolean shaderPackStateKnown;
    private static boolean shaderPackActive;
    /**
     * Framebuffer size last applied to the post chain. closeBloom zeroes it, so a recreated chain
     * is always resized.
     */
    private static int width;
    private static int height;

    private GoldenBoyFire() {
    }

    /**
     * Passes a flight progress of 0, so draws from this overload never set the CoverFeet uniform.
     */
    public static <T extends class_1309> void captureBody(T actor, class_583<T> model, class_2960 texture,
                                                          class_4587 matrices, float progress) {
        captureBody(actor, model, texture, matrices, progress, 0f);
    }

    /**
     * Immediate path for when a shader pack is active. Instead of queueing, it records head-hidden
     * positions into a DirectCapture, builds turbulence on the spot and emits fallback flame
     * geometry into the lightning layer of the given consumers.
     */
    public static <T extends class_1309> void renderShaderPackBody(T actor, class_583<T> model, class_2960 texture,
                                                                   class_4587 matrices, class_4597 consumers, float progress) {
        if (!ShaderPackCompatibility.isShaderPackInUse() || !eligible(actor, progress)) return;
        var owner = NaqibBloom.owner(actor);
        var client = class_310.method_1551();
        // Distance from the camera position to the owner; anything past 80 is skipped.
        double distance = client.field_1773.method_19418().method_19326().method_1022(owner.method_19538());
        if (distance > 80.0) return;
        float strength = Math.max(0f, Math.min(1f, progress));
        // Same time derivation as Draw.build: the owner's SandevistanClient visual time divided by
        // 20.
        float time = (float) (SandevistanClient.visualTimeAt(owner, client.method_1488()) / 20.0);

        DirectCapture capture = new DirectCapture();
        // The head-exclusion mask is held only for this single model render.
        try (var ignored = GoldenBoyHeadExclusion.hide(model)) {
            model.method_2828(matrices, capture, 15728880, class_4608.field_21444, 1f, 1f, 1f, 1f);
        }
        // Fewer than four positions means not even one quad was emitted, so there is nothing to
        // wrap in flames.
        if (capture.vertices.size() < 4) return;

        class_4588 output = consumers.getBuffer(AbilityRenderLayers.lightning());
        // Falls back to one bounding-box region when no cuboid regions were recorded.
        capture.ensureRegion();
        GoldenBoyTurbulence turbulence = new GoldenBoyTurbulence();
        // Seed built from the two UUID halves, so each owner gets the same pattern on every frame.
        long seed = owner.method_5667().getMostSignificantBits() ^ owner.method_5667().getLeastSignificantBits();
        // Same tiers as render. For example, an owner 30 blocks away gets detail 0.55.
        float detail = distance <= 24.0 ? 1f : distance <= 48.0 ? 0.55f : 0.25f;
        turbulence.build(capture.regions, seed, time, strength, detail, false);
        turbulence.emitShaderPackFallback(output);
    }

    /**
     * Queues a body draw in the world stage. In the hand stage it queues one only for the local
     * player while CompoundVPlayerAnimations reports a held grab target. The model is rendered
     * twice: fully into a throwaway Capture, then head-hidden into draw.body. The difference
     * between the two passes gives the head bounds the shader receives.
     */
    public static <T extends class_1309> void captureBody(T actor, class_583<T> model, class_2960 texture,
                                                          class_4587 matrices, float progress, float flightProgress) {
        var client = class_310.method_1551();
        boolean firstPerson = handStage && actor == client.field_1724
                && CompoundVPlayerAnimations.isHoldingGrabTarget(client.field_1724);
        // Accepts world-stage calls, or first-person calls made during the hand stage; anything
        // else is ignored.
        if (!(worldStage && !handStage || firstPerson) || !eligible(actor, progress)) {
            return;
        }
        var owner = NaqibBloom.owner(actor);
        // First-person draws use distance 0, so they sort first and get full detail.
        double distance = firstPerson ? 0.0
                : client.field_1773.method_19418().method_19326().method_1022(owner.method_19538());
        if (distance > 80.0) {
            return;
        }
        Draw draw = new Draw(owner, texture, progress, flightProgress, firstPerson, distance, matrices);
        // Halved scale when model.field_3448 is set; scale sizes the head and foot padding.
        if (model.field_3448) draw.scale *= 0.5F;

        // This capture shares draw.view with draw.body, so positions from both passes can be
        // compared directly.
        Capture full = new Capture(draw.view);
        model.method_2828(matrices, full, 15728880, class_4608.field_21444, 1f, 1f, 1f, 1f);
        boolean semantic;
        try (var mask = GoldenBoyHeadExclusion.hide(model)) {
            semantic = mask.semantic();
            model.method_2828(matrices, draw.body, 15728880, class_4608.field_21444, 1f, 1f, 1f, 1f);
        }

        // Vertex is a record of value-compared JOML vectors and floats. A vertex from the full
        // pass that is missing from the body pass therefore belongs to the hidden head.
        if (semantic) {
            Set<Vertex> body = new HashSet<>(draw.body.vertices);
            for (Vertex vertex : full.vertices) {
                if (!body.contains(vertex)) {
                    draw.head.include(vertex.p);
                }
            }
        } else {
            // No named head part: quads reaching into the lowest 28% of local Y are treated as the head.
            Matrix4f inverse = new Matrix4f(draw.view).mul(matrices.method_23760().method_23761()).invert();
            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            for (Vertex vertex : full.vertices) {
                float y = inverse.transformPosition(new Vector3f(vertex.p)).y;
                low = Math.min(low, y);
                high = Math.max(high, y);
            }
            // Example: local Y running from -2 to 0 gives a limit of -2 + 2 * 0.28 = -1.44.
            float limit = low + (high - low) * 0.28f;
            // The head-hidden capture is thrown away and rebuilt from the full pass. With regions
            // cleared, Draw.build later substitutes one bounding-box region.
            draw.body.vertices.clear();
            draw.body.regions.clear();
            // Vertices are read as consecutive quads, and a trailing group shorter than four is
            // dropped. A quad with any corner below the limit goes wholly to the head, so quads
            // crossing the neck stay out of the body.
            for (int i = 0; i + 3 < full.vertices.size(); i += 4) {
                boolean head = false;
                for (int j = 0; j < 4; j++) {
                    if (inverse.transformPosition(new Vector3f(full.vertices.get(i + j).p)).y < limit) {
                        head = true;
                    }
                }
                for (int j = 0; j < 4; j++) {
                    Vertex vertex = full.vertices.get(i + j);
                    if (head) {
                        draw.head.include(vertex.p);
                    } else {
                        draw.body.vertices.add(vertex);
                    }
                }
            }
        }
        // Feet are measured before the emptiness check. A draw whose body kept no vertices, for
        // example when every quad fell into the head, is not queued.
        captureFeet(model, matrices, draw);
        if (!draw.body.vertices.isEmpty()) DRAWS.add(draw);
    }

    /**
     * Fills the foot bounds by re-rendering leg parts into foot-only captures, whose cuboids go
     * through includeFootBounds rather than recording vertices. Hand draws, models with field_3448
     * set and models that are not class_572 are skipped, and both foot bounds then stay invalid.
     */
    private static <T extends class_1309> void captureFeet(class_583<T> model, class_4587 matrices, Draw draw) {
        if (draw.hand || model.field_3448 || !(model instanceof class_572<?> biped)) return;
        Capture left = new Capture(draw.view, true);
        Capture right = new Capture(draw.view, true);
        biped.field_3397.method_22698(matrices, left, 15728880, class_4608.field_21444);
        biped.field_3392.method_22698(matrices, right, 15728880, class_4608.field_21444);
        if (model instanceof class_591<?> player) {
            player.field_3482.method_22698(matrices, left, 15728880, class_4608.field_21444);
            player.field_3479.method_22698(matrices, right, 15728880, class_4608.field_21444);
        }
        draw.leftFoot.include(left.footBounds);
        draw.rightFoot.include(right.footBounds);
        // Only bounds that received corners are padded, by 0.045 units at scale 1 and 0.0225 at
        // scale 0.5.
        if (draw.leftFoot.valid()) draw.leftFoot.expand(0.045F * draw.scale);
        if (draw.rightFoot.valid()) draw.rightFoot.expand(0.045F * draw.scale);
    }

    /**
     * Hand-stage capture of individual parts. Each non-null part with field_3665 set is rendered
     * into the body; head and foot bounds are never filled here.
     */
    public static void captureArm(class_1309 actor, class_2960 texture, class_4587 matrices, float progress,
                                  class_630... parts) {
        if (!handStage || !eligible(actor, progress)) return;
        Draw draw = new Draw(NaqibBloom.owner(actor), texture, progress, 0f, true, 0.0, matrices);
        for (var part : parts) {
            if (part != null && part.field_3665) part.method_22698(matrices, draw.body, 15728880, class_4608.field_21444);
        }
        if (!draw.body.vertices.isEmpty()) DRAWS.add(draw);
    }

    private static boolean eligible(class_1309 actor, float progress) {
        // The 96-draw cap bounds the per-frame cost. Afterimage and necromancer-echo passes are
        // refused, so those extra copies of an entity get no flames.
        if (actor == null || progress <= 0.001f || DRAWS.size() >= 96
                || AfterimageRenderContext.isRendering() || NecromancerClient.RENDERING_ECHO.get()) {
            return false;
        }
        var owner = NaqibBloom.owner(actor);
        // Both the owner and the rendered actor are checked, since NaqibBloom.owner may map the
        // actor to a different entity.
        return owner != null && !owner.method_31481() && !owner.method_5767() && !actor.method_5767()
                && !TranslucentClient.isInvisible(owner)
                && !SuperHearingClient.isRenderingOutline(owner) && !HomelanderXrayVision.isRenderingOutline(owner);
    }

    /**
     * Adds two render-event listeners and a reload listener; every call registers them again.
     */
    public static void register() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // The thermal shader uses the same vertex format that drawAll builds, and the additive
            // shader the format of addBloom's quad.
            context.register(TheBoysMod.id("golden_boy_thermal"), class_290.field_1575, shader -> flameShader = shader);
            context.register(TheBoysMod.id("golden_boy_flame_add"), class_290.field_1585, shader -> bloomShader = shader);
        });
        // Each frame starts clean: undrawn leftovers are dropped and a shader-pack change is
        // detected before any capture.
        WorldRenderEvents.START.register(context -> {
            refreshShaderPackState();
            DRAWS.clear();
            worldStage = true;
            handStage = false;
        });
        // A resource reload drops the bloom chain and all per-frame state through reset.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return TheBoysMod.id("golden_boy_fire");
            }

            @Override
            public void method_14491(class_3300 manager) {
                reset();
            }
        });
    }

    /**
     * Clearing worldStage before rendering makes repeat calls no-ops and keeps later body captures
     * out of a queue that has already been drawn.
     */
    public static void finishWorld(float tickDelta) {
        if (!worldStage) return;
        worldStage = false;
        render(tickDelta);
    }

    /**
     * Discards any world-stage draws that were never rendered and opens hand capture.
     */
    public static void beginHands() {
        DRAWS.clear();
        worldStage = false;
        handStage = true;
    }

    /**
     * Hand draws use the client's current tick delta from method_1488.
     */
    public static void finishHands() {
        if (!handStage) return;
        handStage = false;
        var client = class_310.method_1551();
        render(client.method_1488());
    }

    /**
     * Builds every queued draw, then draws either the shader-pack fallback or the thermal flames
     * followed by optional bloom.
     */
    private static void render(float tickDelta) {
        if (DRAWS.isEmpty()) return;
        // Draws are discarded rather than carried over, so they cannot pile up against the 96 cap.
        if (flameShader == null) {
            DRAWS.clear();
            return;
        }

        var client = class_310.method_1551();
        // Render state, projection, vertex sorting and a pushed model-view entry are restored in
        // finally. That covers every exit, including the shader-pack return and a bloom failure.
        NaqibRenderState saved = new NaqibRenderState();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 sorter = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        try {
            // Sorted nearest first, so the detail budget goes to the closest owners.
            DRAWS.sort(Comparator.comparingDouble(draw -> draw.distance));
            for (int i = 0; i < DRAWS.size(); i++) {
                Draw draw = DRAWS.get(i);
                float detail = draw.distance <= 24.0 ? 1f : draw.distance <= 48.0 ? 0.55f : 0.25f;
                // Only the four nearest draws may exceed 0.25. A sixth draw only 5 blocks away
                // still gets 0.25.
                if (i >= 4) detail = Math.min(detail, 0.25f);
                draw.build(tickDelta, detail);
            }

            if (ShaderPackCompatibility.isShaderPackInUse()) {
                drawShaderPackFallback();
                return;
            }

            class_276 main = client.method_1522();
            // Binds the main target so the full flame pass lands on the visible image.
            main.method_1235(true);
            drawAll(false);
            // Without bloom the flames already drawn into the main target remain as they are.
            if (bloomFailed || bloomShader == null) return;
            try {
                ensureBloom(client);
                class_276 target = bloom.method_1264("fire_light");
                // The light target is cleared to transparent, prepared from the main target and
                // bound. The light-only pass is drawn into it, the post chain processes it, and
                // addBloom composites the result back onto main.
                target.method_1236(0, 0, 0, 0);
                target.method_1230(class_310.field_1703);
                target.method_29329(main);
                target.method_1235(true);
                drawAll(true);
                bloom.method_1258(tickDelta);
                main.method_1235(true);
                addBloom();
            } catch (Exception exception) {
                // Latches the failure and drops the chain, so the error is logged once rather than
                // every frame.
                bloomFailed = true;
                closeBloom();
                TheBoysMod.LOGGER.warn("Golden Boy bloom unavailable; retaining animated flames.", exception);
            }
        } finally {
            // Emptying the queue here means each capture is drawn at most once.
            DRAWS.clear();
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorter);
            saved.restore();
        }
    }

    /**
     * Shader-pack path using built-in shaders. It draws each body as a tinted textured surface,
     * then its turbulence.
     */
    private static void drawShaderPackFallback() {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();

        var modelView = RenderSystem.getModelViewStack();
        // Identity model-view, because Capture already moved positions into view space with
        // draw.view.
        modelView.method_34426();
        RenderSystem.applyModelViewMatrix();
        // Walks the nearest-first list backwards, so farther bodies are blended first and nearer
        // ones layer over them.
        for (int index = DRAWS.size() - 1; index >= 0; index--) {
            Draw draw = DRAWS.get(index);
            // Uses the projection captured with the draw, so hand and world draws each keep their
            // own projection.
            RenderSystem.setProjectionMatrix(draw.projection, class_8251.field_43360);
            RenderSystem.setShader(class_757::method_34541);
            RenderSystem.setShaderTexture(0, draw.texture);
            RenderSystem.defaultBlendFunc();
            var surface = class_289.method_1348().method_1349();
            surface.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
            // At progress 1 the tint is green 0.62 and alpha 0.40; at 0.5 it is green 0.50 and
            // alpha 0.155.
            float alpha = (0.22f + 0.18f * draw.progress) * draw.progress;
            for (Vertex vertex : draw.body.vertices) {
                surface.method_22912(vertex.p.x, vertex.p.y, vertex.p.z)
                        .method_22915(1f, 0.38f + 0.24f * draw.progress, 0.06f, alpha)
                        .method_22913(vertex.u, vertex.v)
                        .method_1344();
            }
            class_286.method_43433(surface.method_1326());

            RenderSystem.setShader(class_757::method_34540);
            // Colour is added (ONE, ONE), so the flames only brighten what lies beneath them.
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE,
                    GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
            var flames = class_289.method_1348().method_1349();
            flames.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
            draw.turbulence.emitShaderPackFallback(flames);
            class_286.method_43433(flames.method_1326());
        }
    }

    /**
     * Two submissions per draw, farthest first: the body surface carrying encoded local positions,
     * then the turbulence geometry. With lightOnly the shader is told to output light only, and
     * the surface blends additively as well.
     */
    private static void drawAll(boolean lightOnly) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);

        for (int d = DRAWS.size() - 1; d >= 0; d--) {
            var draw = DRAWS.get(d);
            flameShader.method_34582("ProjMat").method_1250(draw.projection);
            flameShader.method_34582("FirstPerson").method_1251(draw.hand ? 1f : 0f);
            flameShader.method_34582("Strength").method_1251(draw.progress);
            // Feet are covered only while flight progress is above 0.001.
            flameShader.method_34582("CoverFeet").method_1251(draw.flightProgress > 0.001f ? 1f : 0f);
            flameShader.method_34582("Time").method_1251(draw.time);
            flameShader.method_34582("LightOnly").method_1251(lightOnly ? 1f : 0f);
            // Head and foot bounds are in view space. Bounds left invalid pass their ±1E10
            // sentinel corners unchanged.
            flameShader.method_34582("HeadMin").method_1249(draw.head.min.x, draw.head.min.y, draw.head.min.z);
            flameShader.method_34582("HeadMax").method_1249(draw.head.max.x, draw.head.max.y, draw.head.max.z);
            flameShader.method_34582("LeftFootMin").method_1249(draw.leftFoot.min.x, draw.leftFoot.min.y, draw.leftFoot.min.z);
            flameShader.method_34582("LeftFootMax").method_1249(draw.leftFoot.max.x, draw.leftFoot.max.y, draw.leftFoot.max.z);
            flameShader.method_34582("RightFootMin").method_1249(draw.rightFoot.min.x, draw.rightFoot.min.y, draw.rightFoot.min.z);
            flameShader.method_34582("RightFootMax").method_1249(draw.rightFoot.max.x, draw.rightFoot.max.y, draw.rightFoot.max.z);

            flameShader.method_34582("Surface").method_1251(1f);
            bindTexture(draw.texture);
            var buffer = class_289.method_1348().method_1349();
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
            // The colour channels carry the vertex's cuboid-local position, packed by encode, for
            // the shader to read.
            for (Vertex v : draw.body.vertices) {
                buffer.method_22912(v.p.x, v.p.y, v.p.z).method_22913(v.u, v.v)
                        .method_22915(encode(v.local.x), encode(v.local.y), encode(v.local.z), 1f).method_1344();
            }
            // In the main pass the surface blends with ONE, ONE_MINUS_SRC_ALPHA; only the light
            // pass adds it.
            submit(buffer, lightOnly);

            // The same buffer is begun again after the body buffer was ended, and turbulence is
            // always submitted additively.
            flameShader.method_34582("Surface").method_1251(0f);
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
            draw.turbulence.emit(buffer);
            submit(buffer, true);
        }
    }

    /**
     * Binds the entity texture's GL id as Sampler0 of the thermal shader.
     */
    private static void bindTexture(class_2960 texture) {
        class_1044 tex = class_310.method_1551().method_1531().method_4619(texture);
        flameShader.method_34583("Sampler0", tex.method_4624());
    }

    /**
     * Because method_43437 draws with whatever program is current, the thermal shader is bound
     * just before the call and unbound after it.
     */
    private static void submit(class_287 buffer, boolean additive) {
        RenderSystem.setShader(() -> flameShader);
        flameShader.method_34586();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE,
                additive ? GlStateManager.class_4534.ONE : GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        class_286.method_43437(buffer.method_1326());
        flameShader.method_34585();
    }

    /**
     * Creates the post chain from its JSON on first use and resizes it whenever the framebuffer
     * dimensions change.
     */
    private static void ensureBloom(class_310 client) throws IOException {
        if (bloom == null) {
            bloom = new class_279(client.method_1531(), client.method_1478(), client.method_1522(),
                    TheBoysMod.id("shaders/post/golden_boy_flame_bloom.json"));
        }
        int w = client.method_22683().method_4489();
        int h = client.method_22683().method_4506();
        if (w != width || h != height) {
            bloom.method_1259(w, h);
            width = w;
            height = h;
        }
    }

    /**
     * Adds the blurred fire_blur_y colour texture over the screen through a quad spanning -1 to 1
     * with UVs 0 to 1. Depth test is off, so the glow also spreads over nearer geometry.
     */
    private static void addBloom() {
        class_276 light = bloom.method_1264("fire_blur_y");
        bloomShader.method_34583("Sampler0", light.method_30277());
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> bloomShader);
        var buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22912(-1, -1, 0).method_22913(0, 0).method_1344();
        buffer.method_22912(1, -1, 0).method_22913(1, 0).method_1344();
        buffer.method_22912(1, 1, 0).method_22913(1, 1).method_1344();
        buffer.method_22912(-1, 1, 0).method_22913(0, 1).method_1344();
        bloomShader.method_34586();
        RenderSystem.enableBlend();
        // Colour is added; the ZERO, ONE alpha factors keep the destination alpha unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE,
                GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
        class_286.method_43437(buffer.method_1326());
        bloomShader.method_34585();
    }

    /**
     * Zeroing the stored size forces the next ensureBloom to resize the new chain.
     */
    private static void closeBloom() {
        if (bloom != null) bloom.close();
        bloom = null;
        height = 0;
        width = 0;
    }

    /**
     * When a shader pack is switched on or off, the chain is rebuilt and bloom retried. The first
     * call after reset only records the state.
     */
    private static void refreshShaderPackState() {
        boolean active = ShaderPackCompatibility.isShaderPackInUse();
        if (shaderPackStateKnown && shaderPackActive != active) {
            closeBloom();
            bloomFailed = false;
        }
        shaderPackStateKnown = true;
        shaderPackActive = active;
    }

    /**
     * Called on resource reload; clears every stage flag and cached post-chain state.
     */
    public static void reset() {
        closeBloom();
        bloomFailed = false;
        DRAWS.clear();
        handStage = false;
        worldStage = false;
        shaderPackStateKnown = false;
    }

    /**
     * Maps local coordinates from -2 to 2 onto 0 to 1 and clamps. For example, 1 becomes 0.75 and
     * -3 becomes 0.
     */
    private static float encode(float coordinate) {
        return Math.max(0f, Math.min(1f, coordinate / 4f + 0.5f));
    }

    private static float random(long seed) {
        seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
        seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
        return ((seed ^ (seed >>> 31)) & 0xFFFFFFL) / 16777216f;
    }

    /**
     * One queued flame request. The projection and model-view matrices are copied when it is
     * constructed, so render can replay the camera used at capture time after the renderer has
     * moved on.
     */
    @Environment(EnvType.CLIENT)
    private static final class Draw {
        final class_1309 owner;
        final class_2960 texture;
        final float progress;
        final float flightProgress;
        float scale;
        final boolean hand;
        final double distance;
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Capture body = new Capture(view);
        final Bounds head = new Bounds();
        final Bounds leftFoot = new Bounds();
        final Bounds rightFoot = new Bounds();
        final GoldenBoyTurbulence turbulence = new GoldenBoyTurbulence();
        final long seed;
        float time;

        Draw(class_1309 owner, class_2960 texture, float progress, float flightProgress,
             boolean hand, double distance, class_4587 matrices) {
            this.owner = owner;
            this.texture = texture;
            this.progress = Math.max(0f, Math.min(1f, progress));
            this.flightProgress = Math.max(0f, Math.min(1f, flightProgress));
            this.hand = hand;
            this.distance = distance;
            // Same UUID-derived seed as renderShaderPackBody, so an owner gets the same pattern on
            // both paths.
            this.seed = owner.method_5667().getMostSignificantBits() ^ owner.method_5667().getLeastSignificantBits();
            // Average axis scale of the pose: uniform scale s yields (s,s,s) of length s√3, which
            // divides back to s, e.g. 0.9375. The floor is 0.001.
            this.scale = Math.max(0.001f,
                    matrices.method_23760().method_23761().getScale(new Vector3f()).length() / (float) Math.sqrt(3.0));
        }

        /**
         * Called once per render. It sets the time, builds turbulence at the requested detail and
         * pads the head bounds.
         */
        void build(float tickDelta, float detail) {
            time = (float) (SandevistanClient.visualTimeAt(owner, tickDelta) / 20.0);
            // Draws whose regions were cleared or never recorded get one axis-aligned box around
            // all body vertices.
            if (body.regions.isEmpty() && !body.vertices.isEmpty()) {
                Bounds bounds = new Bounds();
                for (Vertex v : body.vertices) {
                    bounds.include(v.p);
                }
                Vector3f center = new Vector3f(bounds.min).add(bounds.max).mul(0.5f);
                Vector3f size = new Vector3f(bounds.max).sub(bounds.min);
                body.regions.add(new GoldenBoyTurbulence.Region(center, new Vector3f(size.x, 0, 0),
                        new Vector3f(0, size.y, 0), new Vector3f(0, 0, size.z)));
            }
            turbulence.build(body.regions, seed, time, progress, detail, hand);
            // Pads the head by 0.025 units at scale 1. Invalid head bounds are left unpadded.
            if (head.valid()) head.expand(0.025f * scale);
        }
    }

    /**
     * Cuboid hook: records this cuboid's region and local transform in a Capture or DirectCapture,
     * and ignores any other consumer.
     */
    public static void captureCuboid(class_630.class_628 cube, class_4587.class_4665 entry, class_4588 consumer) {
        if (consumer instanceof DirectCapture direct) {
            direct.captureCuboid(cube, entry);
            return;
        }
        if (!(consumer instanceof Capture capture)) return;

        // Combines the recorder's view matrix with the part pose, taking model units into view
        // space.
        Matrix4f transform = new Matrix4f(capture.view).mul(entry.method_23761());
        if (capture.footBoundsOnly) {
            capture.includeFootBounds(cube, transform);
            return;
        }
        // Set before this cuboid's vertices are emitted, so method_1344 stores each vertex
        // relative to its own cuboid.
        capture.localInverse = new Matrix4f(transform).invert();
        // Past 128 regions no more are added, but vertices keep recording.
        if (capture.regions.size() >= 128) return;
        // Cuboid coordinates are in sixteenths. A cuboid from x -4 to 4 has centre 0 and an x
        // extent of 8/16 = 0.5.
        Vector3f center = new Vector3f((cube.field_3645 + cube.field_3648) / 32f,
                (cube.field_3644 + cube.field_3647) / 32f, (cube.field_3643 + cube.field_3646) / 32f);
        capture.regions.add(new GoldenBoyTurbulence.Region(
                transform.transformPosition(center),
                transform.transformDirection(new Vector3f((cube.field_3648 - cube.field_3645) / 16f, 0, 0)),
                transform.transformDirection(new Vector3f(0, (cube.field_3647 - cube.field_3644) / 16f, 0)),
                transform.transformDirection(new Vector3f(0, 0, (cube.field_3646 - cube.field_3643) / 16f))));
    }

    /**
     * Axis-aligned box that starts inverted (min 1E10, max -1E10). It stays invalid until a point
     * is included.
     */
    @Environment(EnvType.CLIENT)
    private static final class Bounds {
        final Vector3f min = new Vector3f(1E10f);
        final Vector3f max = new Vector3f(-1E10f);

        void include(Vector3f p) {
            min.min(p);
            max.max(p);
        }

        void include(Bounds other) {
            if (other != null && other.valid()) {
                include(other.min);
                include(other.max);
            }
        }

        /**
         * Checking x alone is enough, because include always widens all three axes together.
         */
        boolean valid() {
            return min.x <= max.x;
        }

        void expand(float amount) {
            min.sub(amount, amount, amount);
            max.add(amount, amount, amount);
        }
    }

    /**
     * Recorded vertex: its view-space position, UV, and position in its cuboid's local space.
     */
    @Environment(EnvType.CLIENT)
    private record Vertex(Vector3f p, float u, float v, Vector3f local) {
    }

    @Environment(EnvType.CLIENT)
    private record DirectVertex(Vector3f p) {
    }

    /**
     * Position-only recorder for renderShaderPackBody. It stores positions in the space the
     * caller's matrices give them and discards every other attribute.
     */
    @Environment(EnvType.CLIENT)
    private static final class DirectCapture implements class_4588 {
        final List<DirectVertex> vertices = new ArrayList<>();
        final List<GoldenBoyTurbulence.Region> regions = new ArrayList<>();
        float x, y, z;

        void captureCuboid(class_630.class_628 cube, class_4587.class_4665 entry) {
            // No view matrix is applied here, so regions stay in the same space as the recorded
            // positions.
            Matrix4f transform = new Matrix4f(entry.method_23761());
            if (regions.size() >= 128) return;
            Vector3f center = new Vector3f((cube.field_3645 + cube.field_3648) / 32f,
                    (cube.field_3644 + cube.field_3647) / 32f, (cube.field_3643 + cube.field_3646) / 32f);
            regions.add(new GoldenBoyTurbulence.Region(
                    transform.transformPosition(center),
                    transform.transformDirection(new Vector3f((cube.field_3648 - cube.field_3645) / 16f, 0, 0)),
                    transform.transformDirection(new Vector3f(0, (cube.field_3647 - cube.field_3644) / 16f, 0)),
                    transform.transformDirection(new Vector3f(0, 0, (cube.field_3646 - cube.field_3643) / 16f))));
        }

        void ensureRegion() {
            if (regions.isEmpty() && !vertices.isEmpty()) {
                Vector3f min = new Vector3f(Float.MAX_VALUE);
                Vector3f max = new Vector3f(-Float.MAX_VALUE);
                for (DirectVertex vertex : vertices) {
                    min.min(vertex.p);
                    max.max(vertex.p);
                }
                Vector3f center = new Vector3f(min).add(max).mul(0.5f);
                Vector3f size = new Vector3f(max).sub(min);
                regions.add(new GoldenBoyTurbulence.Region(center, new Vector3f(size.x, 0, 0),
                        new Vector3f(0, size.y, 0), new Vector3f(0, 0, size.z)));
            }
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
            // Stores the position set by the last method_22912 call, up to MAX_VERTICES.
            if (vertices.size() < MAX_VERTICES) vertices.add(new DirectVertex(new Vector3f(x, y, z)));
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
        }

        @Override
        public void method_35666() {
        }
    }

    /**
     * Recorder for queued draws. It moves positions into view space with the Draw's view matrix
     * and keeps UVs and cuboid-local coordinates. In foot-only mode it collects foot bounds
     * instead of vertices.
     */
    @Environment(EnvType.CLIENT)
    private static final class Capture implements class_4588 {
        final List<Vertex> vertices = new ArrayList<>();
        final Matrix4f view;
        final boolean footBoundsOnly;
        final Bounds footBounds = new Bounds();
        /**
         * Identity until captureCuboid runs, so vertices arriving before any cuboid get local
         * coordinates equal to their view position.
         */
        Matrix4f localInverse = new Matrix4f();
        final List<GoldenBoyTurbulence.Region> regions = new ArrayList<>();
        float x, y, z, u, v;

        Capture(Matrix4f view) {
            this(view, false);
        }

        Capture(Matrix4f view, boolean footBoundsOnly) {
            this.view = view;
            this.footBoundsOnly = footBoundsOnly;
        }

        /**
         * Includes the eight corners of the cuboid's last third in Y, from two thirds of its
         * height to its maximum. For Y 0 to 12 the corners lie at 8/16 and 12/16.
         */
        void includeFootBounds(class_630.class_628 cube, Matrix4f transform) {
            float minX = cube.field_3645 / 16f;
            float maxX = cube.field_3648 / 16f;
            float minY = cube.field_3644 / 16f;
            float maxY = cube.field_3647 / 16f;
            float minZ = cube.field_3643 / 16f;
            float maxZ = cube.field_3646 / 16f;
            float ankle = minY + (maxY - minY) * (2f / 3f);
            for (float x : new float[]{minX, maxX}) {
                for (float y : new float[]{ankle, maxY}) {
                    for (float z : new float[]{minZ, maxZ}) {
                        footBounds.include(transform.transformPosition(new Vector3f(x, y, z)));
                    }
                }
            }
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
            if (footBoundsOnly) return;
            if (vertices.size() >= MAX_VERTICES) return;
            // Positions arrive already posed by the model's matrices; view takes them into view
            // space.
            Vector3f p = view.transformPosition(new Vector3f(x, y, z));
            // localInverse, built from view and the cuboid's pose, takes the view-space position
            // back into the cuboid's model units.
            vertices.add(new Vertex(p, u, v, localInverse.transformPosition(new Vector3f(p))));
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
        }

        @Override
        public void method_35666() {
        }
    }
}
