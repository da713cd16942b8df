/*
 * Collects the geometry of glowing living entities while the world or the first-person hands
 * render, then composites it once that stage ends. register hooks shader loading, resets per-frame
 * state at world start, and resets everything on resource reload. During a stage, captureBody,
 * captureArm and armConsumers pass through begin, which queues a Draw holding the current matrices
 * and a Capture that records the vertices. finishWorld and finishHands call composite. Without a
 * shader pack, composite draws the captures into a mask, runs the post chain, redraws them blended
 * onto the main target and adds the blurred result. With a shader pack, renderShaderPackBody
 * writes procedural glowing cells straight into the entity's buffer instead.
 */
package lorvalin.compoundv.client.naqib;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.homelander.HomelanderXrayVision;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.render.ShaderPackCompatibility;
import lorvalin.compoundv.client.soldierboy.SoldierBoyClient;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4720;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_5944;
import net.minecraft.class_630;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Captures Naqib model geometry and composites it through a bloom post chain. */
@Environment(EnvType.CLIENT)
public final class NaqibBloom {
    /**
     * Draws queued for the current stage. They are cleared at world start, in beginHands, at the
     * end of every composite and on reset, so nothing carries from one stage into the next.
     */
    private static final List<Draw> DRAWS = new ArrayList<>();
    /**
     * Stack whose top replaces the rendered entity in owner(). Callers must balance push and pop,
     * and a pop on an empty stack is ignored.
     */
    private static final Deque<class_1309> MORPH_OWNERS = new ArrayDeque<>();
    /**
     * Once 128 draws are queued, begin returns null, so later entities in the same stage get no
     * glow.
     */
    private static final int MAX_DRAWS = 128;
    /**
     * 32 * 1024 = 32768 vertices per Capture; method_1344 silently drops the rest. Because this is
     * a multiple of 4, whole quads stay intact.
     */
    private static final int MAX_VERTICES = 32 * 1024;

    /**
     * Set by the registration callback. While it is null, drawCaptured uses the untextured colour
     * fallback.
     */
    private static class_5944 emissionShader;
    /**
     * While it is null, drawBloom returns before adding the blur.
     */
    private static class_5944 bloomAddShader;
    /**
     * Built lazily by ensureProcessor and released by close.
     */
    private static class_279 processor;
    private static class_276 mask;
    /**
     * Last size given to method_1259. close zeroes it, so a rebuilt processor is resized on its
     * first use.
     */
    private static int width;
    private static int height;
    /**
     * The setters shown never leave both stage flags true: START and beginHands each switch one on
     * and the other off.
     */
    private static boolean worldStage;
    private static boolean handStage;
    /**
     * Once set, ensureProcessor refuses without retrying, and composite falls back to plain
     * blended draws until reset or a shader pack toggle clears it.
     */
    private static boolean failed;
    /**
     * False after reset, so the next refresh only records the pack state and does not close the
     * processor.
     */
    private static boolean shaderPackStateKnown;
    private static boolean shaderPackActive;

    private NaqibBloom() {
    }

    public static void register() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            try {
                // An IOException from either registration skips the rest of the block. The handler
                // clears only emissionShader, which sends drawCaptured down its untextured path.
                context.register(TheBoysMod.id("naqib_emission"), class_290.field_1575,
                        program -> emissionShader = program);
                context.register(TheBoysMod.id("naqib_bloom_add"), class_290.field_1585,
                        program -> bloomAddShader = program);
            } catch (IOException exception) {
                TheBoysMod.LOGGER.warn("Naqib emission shader unavailable; using untextured emissive fallback.", exception);
                emissionShader = null;
            }
        });
        WorldRenderEvents.START.register(context -> {
            // Runs first, so a shader pack toggle closes the processor before this frame's
            // composite tries to use it.
            refreshShaderPackState();
            // Drops any leftover draws, such as hand draws whose finishHands never ran.
            DRAWS.clear();
            worldStage = true;
            handStage = false;
        });
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override public class_2960 getFabricId() { return TheBoysMod.id("naqib_bloom"); }
                    // A resource reload discards the post chain, so it is rebuilt from the
                    // reloaded files on next use.
                    @Override public void method_14491(class_3300 manager) { reset(); }
                }
        );
    }

    public static void pushMorphOwner(class_1309 actor) { MORPH_OWNERS.push(actor); }

    public static void popMorphOwner() { if (!MORPH_OWNERS.isEmpty()) MORPH_OWNERS.pop(); }

    /** Returns the most recently pushed morph owner in place of the rendered entity, if there is one. */
    public static class_1309 owner(class_1309 rendered) {
        return MORPH_OWNERS.isEmpty() ? rendered : MORPH_OWNERS.peek();
    }

    /** Draws a procedural emissive body overlay while a shader pack is active, since the bloom pass is skipped then. */
    public static <T extends class_1309> void renderShaderPackBody(
            final T rendered,
            final class_583<T> model,
            final class_2960 texture,
            final class_4587 pose,
            final class_4597 buffers
    ) {
        if (!ShaderPackCompatibility.isShaderPackInUse()) return;
        // Afterimage and echo copies are rendered without the overlay.
        if (AfterimageRenderContext.isRendering()
                || NecromancerClient.RENDERING_ECHO.get()) return;
        class_1309 actor = owner(rendered);
        if (actor == null || actor.method_5767() || TranslucentClient.isInvisible(actor)
                || SuperHearingClient.isRenderingOutline(actor)
                || HomelanderXrayVision.isRenderingOutline(actor)) return;
        // The stronger of the two glow sources decides the strength. Only Naqib glow selects the
        // full body; charge glow alone gives the torso heatmap. Example: Naqib glow 0 and charge
        // 0.6 give glow 0.6 and full false, so only the torso is emitted, patterned by charge.
        float glow = Math.max(NaqibClient.glow(actor), SoldierBoyClient.bodyChargeGlow(actor));
        if (glow <= 0.001f) return;
        // drawProcedural's alpha and colour curves expect 0..1, so a value of 1.4 becomes 1.
        glow = class_3532.method_15363(glow, 0.0f, 1.0f);
        boolean full = NaqibClient.glow(actor) > 0.001f;
        // A throwaway vertex sink. The model writes its quads here, and drawProcedural re-emits
        // them as cells into the real buffer.
        Capture capture = new Capture();
        renderSelectedBody(model, pose, capture, full, 1.0f, 1.0f, 1.0f, 1.0f);
        // Fewer than four vertices means there is no complete quad. This happens, for example, on
        // the partial path with a model that is not a class_572, because nothing is drawn then.
        if (capture.values.size() < 4) return;
        capture.drawProcedural(buffers.getBuffer(class_1921.method_42600(texture)), glow, !full);
    }

    private static Draw begin(class_1309 actor, class_2960 texture) {
        // This gate is shared by every capture entry point, and null means skip. Draws are refused
        // outside a stage, past the cap, or during afterimage and echo passes.
        if ((!worldStage && !handStage) || DRAWS.size() >= MAX_DRAWS
                || AfterimageRenderContext.isRendering() || NecromancerClient.RENDERING_ECHO.get())
            return null;
        // The owner swap happens before the visibility and glow checks, so they judge the morph
        // owner rather than the rendered body.
        actor = owner(actor);
        if (actor == null || actor.method_5767() || TranslucentClient.isInvisible(actor)
                || SuperHearingClient.isRenderingOutline(actor)
                || HomelanderXrayVision.isRenderingOutline(actor)) return null;
        float glow = Math.max(NaqibClient.glow(actor), SoldierBoyClient.bodyChargeGlow(actor));
        // In the hand stage only Naqib glow counts, so charge glow alone never queues arm draws.
        if (handStage && NaqibClient.glow(actor) <= 0.001f) return null;
        if (glow <= 0.001f) return null;
        // Draw copies the projection and model-view matrices active right now, so composite later
        // replays the geometry with the transform it had during capture.
        Draw draw = new Draw(texture, glow, NaqibClient.glow(actor) > 0.001f);
        DRAWS.add(draw);
        return draw;
    }

    public static <T extends class_1309> void captureBody(final T actor, final class_583<T> model,
                                                          final class_2960 texture, final class_4587 pose) {
        // World stage only; arms come in through captureArm or armConsumers.
        if (!worldStage || handStage) return;
        Draw draw = begin(actor, texture);
        if (draw == null) return;
        // fullBody chooses between the whole model and the torso-only path, with colour fixed at
        // white.
        renderSelectedBody(model, pose, draw.vertices, draw.fullBody, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_1309> void renderSelectedBody(
            final class_583<T> model,
            final class_4587 pose,
            final class_4588 vertices,
            final boolean full,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        if (full) {
            model.method_2828(pose, vertices, 15728880, class_4608.field_21444,
                    red, green, blue, alpha);
            return;
        }
        // Models that are not class_572 get nothing on the partial path.
        if (!(model instanceof class_572<?>)) return;
        // Hide every part except the torso while rendering a partial body.
        List<class_630> hidden = new ArrayList<>(List.of(
                ((class_572<T>) model).field_3398, ((class_572<T>) model).field_3394,
                ((class_572<T>) model).field_27433, ((class_572<T>) model).field_3401,
                ((class_572<T>) model).field_3397,
                ((class_572<T>) model).field_3392));
        if (model instanceof class_591<?>) {
            hidden.addAll(List.of(
                    ((class_591<T>) model).field_3484,
                    ((class_591<T>) model).field_3486,
                    ((class_591<T>) model).field_3482,
                    ((class_591<T>) model).field_3479));
        }
        // The flags are saved before hiding and restored in finally, so the model's part
        // visibility is unchanged afterwards even if rendering throws.
        boolean[] visible = new boolean[hidden.size()];
        for (int i = 0; i < hidden.size(); i++) {
            visible[i] = hidden.get(i).field_3665;
        }
        try {
            for (class_630 part : hidden) {
                part.field_3665 = false;
            }
            model.method_2828(pose, vertices, 15728880, class_4608.field_21444,
                    red, green, blue, alpha);
        } finally {
            for (int i = 0; i < hidden.size(); i++) {
                hidden.get(i).field_3665 = visible[i];
            }
        }
    }

    public static void captureArm(final class_1309 actor, final class_2960 texture,
                                  final class_4587 pose, final class_630... parts) {
        // Each given part is rendered straight into the draw's capture with the caller's pose. No
        // colour is involved, because Capture ignores it.
        if (!handStage) return;
        Draw draw = begin(actor, texture);
        if (draw == null) return;
        for (class_630 part : parts) {
            part.method_22698(pose, draw.vertices, 15728880, class_4608.field_21444);
        }
    }

    public static class_4597 armConsumers(final class_1309 actor, final class_2960 texture,
                                          final class_4597 original) {
        if (!handStage) return original;
        // The Draw enters DRAWS here, even if nothing is later rendered through the returned
        // consumers. drawCaptured skips it when its capture stays empty.
        Draw draw = begin(actor, texture);
        if (draw == null) return original;
        // Each buffer requested from original is paired with the draw's capture through
        // class_4720.method_24037, so the normal arm render also feeds the capture.
        return layer -> class_4720.method_24037(original.getBuffer(layer), draw.vertices);
    }

    public static void finishWorld(final float delta) {
        // The guard makes a second call in the same frame a no-op.
        if (!worldStage) return;
        worldStage = false;
        composite(delta);
    }

    public static void beginHands() {
        // World draws were already composited by finishWorld, or are dropped here if it never ran.
        DRAWS.clear();
        worldStage = false;
        handStage = true;
    }

    public static void finishHands() {
        if (!handStage) return;
        handStage = false;
        // No delta is passed in, so the client's method_1488 value is used for the post chain.
        composite(class_310.method_1551().method_1488());
    }

    private static boolean ensureProcessor() {
        // After a failure nothing is retried until reset or a shader pack toggle clears failed.
        if (failed) return false;
        class_310 client = class_310.method_1551();
        try {
            if (processor == null) {
                processor = new class_279(client.method_1531(), client.method_1478(),
                        client.method_1522(), TheBoysMod.id("shaders/post/naqib_bloom.json"));
            }
            int nextWidth = client.method_22683().method_4489();
            int nextHeight = client.method_22683().method_4506();
            // The chain is resized only on a change. Example: going from 1920x1080 to 2560x1440
            // calls method_1259 once and stores the new size.
            if (width != nextWidth || height != nextHeight) {
                processor.method_1259(nextWidth, nextHeight);
                width = nextWidth;
                height = nextHeight;
            }
            // Fetched again on every call, because a rebuild replaces the chain's targets.
            mask = processor.method_1264("naqib_mask");
            if (mask == null) throw new IllegalStateException("Missing Naqib emission target");
            return true;
        } catch (Exception exception) {
            // Any failure, including the missing target, closes the chain and sets failed, so the
            // error is not hit every frame.
            fail(exception);
            return false;
        }
    }

    private static void composite(final float delta) {
        // With nothing captured, the GPU state is left untouched.
        if (DRAWS.isEmpty()) return;
        class_310 client = class_310.method_1551();
        class_276 main = client.method_1522();
        // drawCaptured overwrites the projection, the model-view stack, blending and depth
        // settings. Those are snapshotted here and put back in finally.
        NaqibRenderState saved = new NaqibRenderState();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 sorting = RenderSystem.getVertexSorting();
        class_4587 modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        try {
            boolean shaderPack = ShaderPackCompatibility.isShaderPackInUse();
            // The post path needs no shader pack, the system property compoundv.naqib.emissiveOnly
            // not set to true, and a ready chain. Otherwise the captures are drawn once, blended.
            boolean post = !shaderPack && !Boolean.getBoolean("compoundv.naqib.emissiveOnly")
                    && ensureProcessor();
            // The scissor is turned off and all colour channels enabled, so captured geometry can
            // reach any part of the target.
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            if (post) {
                // The mask starts transparent black, so after the mask pass only captured geometry
                // carries colour into the chain.
                mask.method_1236(0.0f, 0.0f, 0.0f, 0.0f);
                mask.method_1230(class_310.field_1703);
                mask.method_29329(main);
                mask.method_1235(true);
            } else if (!shaderPack) {
                main.method_1235(true);
            }
            // Mask pass with blending off. On the post path this is followed by the chain run, a
            // blended redraw onto main, and then the additive blur.
            drawCaptured(post);
            if (post) {
                processor.method_1258(delta);
                main.method_1235(true);
                drawCaptured(false);
                drawBloom();
            }
        } catch (Exception exception) {
            // Recovery: the chain is discarded, main is bound again unless a pack is active, and
            // the captures are drawn blended, so the glow still shows without bloom.
            fail(exception);
            if (!ShaderPackCompatibility.isShaderPackInUse()) main.method_1235(true);
            drawCaptured(false);
        } finally {
            // Cleared even after an exception, so stale draws cannot be composited twice.
            DRAWS.clear();
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            saved.restore();
        }
    }

    private static void drawBloom() {
        // The chain's naqib_blur_y target supplies the blurred glow. With no chain, no target, or
        // no add shader, bloom is skipped and the blended draw stays.
        class_276 blur = processor == null ? null : processor.method_1264("naqib_blur_y");
        if (blur == null || bloomAddShader == null) return;
        // Depth testing is off so the full-screen quad covers the whole screen.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> bloomAddShader);
        RenderSystem.setShaderTexture(0, blur.method_30277());
        bloomAddShader.method_34583("Sampler0", blur.method_30277());
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        // Corners run from -1 to 1 in x and y, with UVs from 0 to 1 matched corner for corner, so
        // (-1,-1) samples (0,0).
        buffer.method_22912(-1.0, -1.0, 0.0).method_22913(0.0f, 0.0f).method_1344();
        buffer.method_22912(1.0, -1.0, 0.0).method_22913(1.0f, 0.0f).method_1344();
        buffer.method_22912(1.0, 1.0, 0.0).method_22913(1.0f, 1.0f).method_1344();
        buffer.method_22912(-1.0, 1.0, 0.0).method_22913(0.0f, 1.0f).method_1344();
        bloomAddShader.method_34586();
        RenderSystem.enableBlend();
        // ONE,ONE blending adds the blur on top of main, so it brightens the image and never
        // darkens it.
        RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
        class_286.method_43437(buffer.method_1326());
        bloomAddShader.method_34585();
    }

    private static void drawCaptured(final boolean maskPass) {
        // Depth is tested but not written, so captures hide behind nearer scenery and leave the
        // depth buffer unchanged for later draws.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        if (maskPass) RenderSystem.disableBlend(); else {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
        for (Draw draw : DRAWS) {
            // Empty captures are skipped, for example from armConsumers draws whose arm was never
            // rendered.
            if (draw.vertices.values.isEmpty()) continue;
            // Each draw replays its captured projection. The model-view stack is reset to identity
            // and then multiplied by the captured matrix.
            RenderSystem.setProjectionMatrix(draw.projection, class_8251.field_43360);
            class_4587 pose = RenderSystem.getModelViewStack();
            pose.method_34426();
            pose.method_34425(draw.modelView);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            // Textured only when the emission shader loaded and no shader pack is active. Textured
            // vertices pass glow in red and a partial-body flag in green.
            boolean textured = emissionShader != null && !ShaderPackCompatibility.isShaderPackInUse();
            RenderSystem.setShader(textured ? () -> emissionShader : class_757::method_34540);
            RenderSystem.setShaderTexture(0, draw.texture);
            class_287 buffer = class_289.method_1348().method_1349();
            buffer.method_1328(class_293.class_5596.field_27382, textured ? class_290.field_1575
                    : class_290.field_1576);
            for (Vertex vertex : draw.vertices.values) {
                buffer.method_22912(vertex.x, vertex.y, vertex.z);
                if (textured) {
                    buffer.method_22913(vertex.u, vertex.v)
                            .method_22915(draw.glow, draw.fullBody ? 0.0f : 1.0f, 0.0f, 1.0f).method_1344();
                } else {
                    // Fallback colour rises toward white with glow. Example: glow 0.5 gives (1,
                    // 0.65, 0.55, 0.5), and glow 1 gives opaque white.
                    buffer.method_22915(1.0f, 0.30f + 0.70f * draw.glow, 0.10f + 0.90f * draw.glow, draw.glow)
                            .method_1344();
                }
            }
            class_5944 shader = RenderSystem.getShader();
            // The uniforms are written straight from the draw's matrices. Names the shader lacks
            // come back null and are skipped.
            class_284 viewUniform = shader.method_34582("ModelViewMat"), projUniform = shader.method_34582("ProjMat");
            class_284 colorUniform = shader.method_34582("ColorModulator");
            if (viewUniform != null) viewUniform.method_1250(draw.modelView);
            if (projUniform != null) projUniform.method_1250(draw.projection);
            if (colorUniform != null) colorUniform.method_35656(1, 1, 1, 1);
            // The sampler is bound to the texture registered for draw.texture.
            if (textured) shader.method_34583("Sampler0", class_310.method_1551().method_1531()
                    .method_4619(draw.texture).method_4624());
            shader.method_34586();
            // Blend state is reapplied after the shader step, just before the draw call, so the
            // mask pass stays unblended.
            if (maskPass) RenderSystem.disableBlend(); else {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
            class_286.method_43437(buffer.method_1326());
            shader.method_34585();
        }
    }

    private static void fail(Exception exception) {
        // Only the first failure is logged; later failures close the chain again quietly.
        if (!failed) TheBoysMod.LOGGER.warn(
                "Naqib bloom unavailable; retaining emissive body rendering.", exception);
        close();
        failed = true;
    }

    private static void close() {
        if (processor != null) processor.close();
        processor = null;
        mask = null;
        // Zeroing the size forces a rebuilt chain to be resized on its first use.
        height = width = 0;
    }

    private static void refreshShaderPackState() {
        boolean active = ShaderPackCompatibility.isShaderPackInUse();
        // A toggle of the pack state clears failed and the chain, so bloom is tried again under
        // the new state. The first call after reset only records the state.
        if (shaderPackStateKnown && shaderPackActive != active) {
            close();
            failed = false;
        }
        shaderPackStateKnown = true;
        shaderPackActive = active;
    }

    /** Drops GPU resources and pending state so bloom construction is retried. */
    public static void reset() {
        // Everything is cleared, including the morph stack, so a stack left unbalanced earlier
        // cannot carry over.
        close();
        failed = false;
        DRAWS.clear();
        MORPH_OWNERS.clear();
        handStage = worldStage = false;
        shaderPackStateKnown = false;
    }

    /**
     * One captured entity body or arm set. Its matrices are copied when begin constructs it,
     * during that entity's own render.
     */
    @Environment(EnvType.CLIENT) private static final class Draw {
        final class_2960 texture;
        final float glow;
        final boolean fullBody;
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Capture vertices = new Capture();

        Draw(class_2960 texture, float glow, boolean fullBody) {
            this.texture = texture;
            this.glow = glow;
            this.fullBody = fullBody;
        }

    }

    /**
     * Normals are stored only for drawProcedural's per-face normal; drawCaptured uses only
     * position and UV.
     */
    @Environment(EnvType.CLIENT) private record Vertex(float x, float y, float z,
                                                       float u, float v,
                                                       float nx, float ny, float nz) {
    }

    /**
     * A vertex sink that keeps position, UV and normal, and ignores colour, overlay and light
     * calls. The fields hold the pending vertex until method_1344 commits it, so an attribute that
     * is not set again carries over from the previous vertex.
     */
    @Environment(EnvType.CLIENT) private static final class Capture implements class_4588 {
        final List<Vertex> values = new ArrayList<>();
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;

        @Override public class_4588 method_22912(double vertexX, double vertexY, double vertexZ) {
            x = (float) vertexX;
            y = (float) vertexY;
            z = (float) vertexZ;
            return this;
        }

        @Override public class_4588 method_1336(
                int red,
                int green,
                int blue,
                int alpha
        ) { return this; }

        @Override public class_4588 method_22913(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override public class_4588 method_22917(int u, int v) { return this; }

        @Override public class_4588 method_22921(int u, int v) { return this; }

        @Override public class_4588 method_22914(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override public void method_1344() {
            // Vertices past MAX_VERTICES are dropped without notice.
            if (values.size() < MAX_VERTICES) values.add(new Vertex(x, y, z, u, v, nx, ny, nz));
        }

        @Override public void method_22901(
                int red,
                int green,
                int blue,
                int alpha
        ) { }

        @Override public void method_35666() { }

        /** Drops quads whose mean height lies above the given fraction of the captured height range. */
        void clipUpper(float fraction) {
            if (values.isEmpty()) return;
            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            for (Vertex value : values) {
                low = Math.min(low, value.y);
                high = Math.max(high, value.y);
            }
            // Example: heights from 0 to 2 with fraction 0.75 give cut 1.5. A quad at heights 1.4,
            // 1.6, 1.6 and 1.4 has centre 1.5 and is kept, since the test is <=. A trailing
            // partial group is averaged over its own count.
            float cut = low + (high - low) * fraction;
            List<Vertex> kept = new ArrayList<>(values.size());
            for (int start = 0; start < values.size(); start += 4) {
                int end = Math.min(start + 4, values.size());
                float centre = 0.0f;
                for (int i = start; i < end; i++) centre += values.get(i).y;
                centre /= end - start;
                if (centre <= cut) kept.addAll(values.subList(start, end));
            }
            values.clear();
            values.addAll(kept);
        }

        /** Splits each captured quad into a 6x6 grid and emits noise-patterned glowing cells. */
        void drawProcedural(class_4588 output, float charge, boolean torsoHeatmap) {
            // Only complete groups of four are read, and leftover vertices are ignored.
            for (int face = 0; face + 3 < values.size(); face += 4) {
                Vertex a = values.get(face);
                Vertex b = values.get(face + 1);
                Vertex c = values.get(face + 2);
                Vertex d = values.get(face + 3);
                Vector3f normal = new Vector3f(a.nx + b.nx + c.nx + d.nx,
                        a.ny + b.ny + c.ny + d.ny, a.nz + b.nz + c.nz + d.nz);
                // Normals that sum to near zero mark a degenerate face, which is skipped before
                // normalising would fail.
                if (normal.lengthSquared() < 1.0e-8f) continue;
                normal.normalize();
                for (int row = 0; row < 6; row++) {
                    for (int column = 0; column < 6; column++) {
                        float minU = column / 6.0f, maxU = (column + 1) / 6.0f;
                        float minV = row / 6.0f, maxV = (row + 1) / 6.0f;
                        Vector3f p0 = bilerp(a, b, c, d, minU, minV), p1 = bilerp(a, b, c, d, maxU, minV);
                        Vector3f p2 = bilerp(a, b, c, d, maxU, maxV), p3 = bilerp(a, b, c, d, minU, maxV);
                        float cu = (column + 0.5f) / 6.0f, cv = (row + 0.5f) / 6.0f;
                        float uvU = lerp4(a.u, b.u, c.u, d.u, cu, cv);
                        float uvV = lerp4(a.v, b.v, c.v, d.v, cu, cv);
                        // Two noise octaves are sampled at the cell's centre UV and weighted 0.65
                        // and 0.35, so the result stays within 0..1.
                        float cellNoise = noise(uvU * 43.0f, uvV * 43.0f) * 0.65f
                                + noise(uvU * 107.0f, uvV * 107.0f) * 0.35f;
                        // Higher charge lowers the vein threshold. Charge 0 gives smooth(0.72,
                        // 1.0) and lights few cells; charge 1 gives smooth(-0.03, 0.2) and lights
                        // almost all of them.
                        float veinMask = smooth(0.72f - charge * 0.75f, 1.0f - charge * 0.8f, cellNoise);
                        float coreMask = torsoHeatmap ? charge * charge * charge
                                : smooth(0.60f, 1.0f, charge);
                        float coreAlpha;
                        if (torsoHeatmap) {
                            // As charge squared grows, the noise pattern fades to solid. Example:
                            // charge 0.5 and noise 0.5 give torsoMask 0.75 * 0.6 + 0.25 = 0.7 and
                            // coreAlpha 0.98 * 0.5 * 0.7 ≈ 0.343.
                            float torsoMask = (1.0f - charge * charge) * (0.20f + cellNoise * 0.80f)
                                    + charge * charge;
                            coreAlpha = 0.98f * charge * torsoMask;
                        } else {
                            // Example: charge 1 with veinMask and coreMask at 1 gives 0.87 + 0.28
                            // = 1.15, clamped to 0.98, so the vertex alpha is round(0.98 * 250) =
                            // 245.
                            coreAlpha = class_3532.method_15363(charge * (0.15f + veinMask * 0.72f)
                                    + coreMask * 0.28f, 0.0f, 0.98f);
                        }
                        // Faint cells are dropped, which leaves gaps in the pattern.
                        if (coreAlpha < 0.025f) continue;
                        // coreMask 0 gives colour (255, 51, 5) and coreMask 1 gives (255, 251,
                        // 232).
                        int green = Math.round(51.0f + 200.0f * coreMask);
                        int blue = Math.round(5.0f + 227.0f * coreMask);
                        quad(output, p0, p1, p2, p3,
                                lerp4(a.u, b.u, c.u, d.u, minU, minV), lerp4(a.v, b.v, c.v, d.v, minU, minV),
                                lerp4(a.u, b.u, c.u, d.u, maxU, minV), lerp4(a.v, b.v, c.v, d.v, maxU, minV),
                                lerp4(a.u, b.u, c.u, d.u, maxU, maxV), lerp4(a.v, b.v, c.v, d.v, maxU, maxV),
                                lerp4(a.u, b.u, c.u, d.u, minU, maxV), lerp4(a.v, b.v, c.v, d.v, minU, maxV),
                                normal, 255, green, blue, Math.round(coreAlpha * 250.0f));
                    }
                }
            }
        }

        private static float hash(float x, float y) {
            // Returns the fractional part of a scaled sine, value minus its floor, so the result
            // lies in [0, 1).
            return (float) (Math.sin(x * 127.1 + y * 311.7) * 43758.5453 - Math.floor(
                    Math.sin(x * 127.1 + y * 311.7) * 43758.5453));
        }

        private static float noise(float x, float y) {
            float cellX = (float) Math.floor(x), cellY = (float) Math.floor(y);
            float localX = x - cellX, localY = y - cellY;
            // The smoothstep weight is 3t² - 2t³. Example: x = 2.5 gives cell 2, local 0.5 and
            // weight 0.5, an even mix of corner hashes.
            localX = localX * localX * (3.0f - 2.0f * localX);
            localY = localY * localY * (3.0f - 2.0f * localY);
            float a = hash(cellX, cellY), b = hash(cellX + 1.0f, cellY);
            float c = hash(cellX, cellY + 1.0f), d = hash(cellX + 1.0f, cellY + 1.0f);
            return class_3532.method_16439(localY, class_3532.method_16439(localX, a, b),
                    class_3532.method_16439(localX, c, d));
        }

        private static float smooth(float lower, float upper, float value) {
            float range = upper - lower;
            // Equal bounds would divide by zero, so the curve becomes a step at upper. Otherwise
            // smooth(0, 1, 0.25) = 0.0625 * 2.5 = 0.15625.
            if (Math.abs(range) < 0.00001f) return value >= upper ? 1.0f : 0.0f;
            float fraction = class_3532.method_15363((value - lower) / range, 0.0f, 1.0f);
            return fraction * fraction * (3.0f - 2.0f * fraction);
        }

        private static Vector3f bilerp(Vertex a, Vertex b, Vertex c, Vertex d, float u, float v) {
            // The top edge runs from a to b and the bottom edge from d to c, so u=0, v=0 gives a
            // and u=1, v=1 gives c.
            Vector3f top = new Vector3f(a.x, a.y, a.z).lerp(new Vector3f(b.x, b.y, b.z), u);
            Vector3f bottom = new Vector3f(d.x, d.y, d.z).lerp(new Vector3f(c.x, c.y, c.z), u);
            return top.lerp(bottom, v);
        }

        private static float lerp4(float a, float b, float c, float d, float u, float v) {
            // Uses the same corner order as bilerp, so each cell's UVs line up with its positions.
            return class_3532.method_16439(v, class_3532.method_16439(u, a, b), class_3532.method_16439(u, d, c));
        }

        private static void quad(class_4588 output, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                                 float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, Vector3f normal,
                                 int red, int green, int blue, int alpha) {
            vertex(output, p0, u0, v0, normal, red, green, blue, alpha);
            vertex(output, p1, u1, v1, normal, red, green, blue, alpha);
            vertex(output, p2, u2, v2, normal, red, green, blue, alpha);
            vertex(output, p3, u3, v3, normal, red, green, blue, alpha);
        }

        private static void vertex(class_4588 output, Vector3f position, float u, float v,
                                   Vector3f normal, int red, int green, int blue, int alpha) {
            // Sets every attribute, with the same overlay and light values the captures use, so
            // the output buffer receives complete vertices.
            output.method_22912(position.x, position.y, position.z).method_1336(red, green, blue, alpha)
                    .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(15728880)
                    .method_22914(normal.x, normal.y, normal.z).method_1344();
        }

    }
}
