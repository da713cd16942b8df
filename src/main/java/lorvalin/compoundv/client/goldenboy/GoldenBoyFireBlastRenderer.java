/*
 * Renders the fire-blast projectile. Each frame it draws a fireball model into a bloom-enabled
 * provider and a reentry-style flow streak along the velocity, and it spawns a wake of flame,
 * secondary and smoke particles behind the blast. Two weak maps keyed by entity hold
 * per-projectile state. This lets the wake be emitted once per field_6012 value and the flow be
 * advanced once per world tick, however many frames render in between.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.flight.LegacyReentryRenderer;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.SoulOrbRenderModel;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_703;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public final class GoldenBoyFireBlastRenderer extends class_897<GoldenBoyFireBlastEntity> {
    private static final class_2960 TEXTURE = new class_2960("textures/misc/white.png");
    private static final Map<GoldenBoyFireBlastEntity, Integer> LAST_EMISSION = new WeakHashMap<>();
    private static final Map<GoldenBoyFireBlastEntity, BlastFlow> FLOWS = new WeakHashMap<>();

    private final SoulOrbRenderModel model = new SoulOrbRenderModel();

    public GoldenBoyFireBlastRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
        this.field_4672 = 0.0F;
    }

    @Override
    public boolean method_3933(GoldenBoyFireBlastEntity entity, class_4604 frustum, double x, double y, double z) {
        // Always true, whatever the frustum, so the blast and its trail are never culled here.
        return true;
    }

    @Override
    public void method_3936(GoldenBoyFireBlastEntity entity, float yaw, float tickDelta,
                            class_4587 matrices, class_4597 provider, int light) {
        class_4597 luminous = AbilityBloom.luminousProvider(provider);
        // Adds a per-entity offset taken from the seed's low 5 bits, 0 to 31 × 0.17 (up to 5.27).
        // Blasts fired together therefore do not animate in step.
        float time = entity.field_6012 + tickDelta + (entity.getSeed() & 31L) * 0.17F;
        model.renderFireball(matrices, luminous, time);
        renderReentryFlow(entity, tickDelta, matrices, provider, time);
        emitWake(entity);
        // The base renderer is also given the luminous provider.
        super.method_3936(entity, yaw, tickDelta, matrices, luminous, light);
    }

    private static void renderReentryFlow(GoldenBoyFireBlastEntity entity, float tickDelta,
                                          class_4587 matrices, class_4597 provider, float time) {
        VisualEffectsConfig.Level quality = VisualEffectsConfig.get().aerodynamicVfx;
        if (quality == VisualEffectsConfig.Level.OFF) return;
        class_243 source = entity.method_18798();
        // A near-zero velocity has no direction to normalise, so no flow is drawn.
        if (source.method_1027() < 1.0E-8) return;
        class_243 direction = source.method_1029();
        // The flow state persists per entity across frames.
        BlastFlow silhouette = FLOWS.computeIfAbsent(entity, ignored -> new BlastFlow());
        long tick = entity.method_37908().method_8510();
        if (silhouette.lastTick != tick) {
            // Advance the flow once per world tick from the projectile's own position and velocity.
            silhouette.state.update(tick, entity.method_19538(), direction, 1.0F, true);
            silhouette.lastTick = tick;
        }
        // The streak is drawn at the interpolated position every frame, while the state only
        // advances once per tick.
        class_243 origin = entity.method_30950(tickDelta);
        class_4588 lightning = AbilityBloom.luminous(provider, AbilityRenderLayers.lightning());
        LegacyReentryRenderer.draw(matrices.method_23760().method_23761(), lightning,
                origin, entity, silhouette.state, origin, 1.35F, 1.35F,
                time, quality == VisualEffectsConfig.Level.REDUCED ? 0.5F : 1.0F, true, true, false);
    }

    private static void emitWake(GoldenBoyFireBlastEntity entity) {
        class_310 minecraft = class_310.method_1551();
        float multiplier = VisualEffectsConfig.get().particleMultiplier();
        if (multiplier <= 0.0F || minecraft.field_1687 == null) return;
        // Emits once per field_6012 value, however many frames render in that tick.
        if (LAST_EMISSION.getOrDefault(entity, -1) == entity.field_6012) return;
        LAST_EMISSION.put(entity, entity.field_6012);
        class_243 velocity = entity.method_18798();
        // A stationary blast uses (0, 0, -1) as its backward direction.
        class_243 backward = velocity.method_1027() < 1.0E-8 ? new class_243(0, 0, -1) : velocity.method_1029().method_22882();
        // At least 6 particles are emitted; for example, a multiplier of 1 gives 18.
        int particles = Math.max(6, Math.round(18.0F * multiplier));
        class_5819 random = minecraft.field_1687.field_9229;
        for (int i = 0; i < particles; i++) {
            // Each particle starts 0.15 to 1.85 units behind the centre, with up to ±0.34 of
            // jitter on each axis. It drifts backward at 0.015 to 0.085 per tick, with a little
            // sideways noise.
            double trail = 0.15D + random.method_43058() * 1.70D;
            class_243 offset = new class_243((random.method_43058() - 0.5D) * 0.68D,
                    (random.method_43058() - 0.5D) * 0.68D,
                    (random.method_43058() - 0.5D) * 0.68D);
            class_243 origin = entity.method_19538().method_1019(backward.method_1021(trail)).method_1019(offset);
            class_243 motion = backward.method_1021(0.015D + random.method_43058() * 0.070D)
                    .method_1031((random.method_43058() - 0.5D) * 0.055D,
                            (random.method_43058() - 0.5D) * 0.055D,
                            (random.method_43058() - 0.5D) * 0.055D);
            class_703 flame = minecraft.field_1713.method_3056(class_2398.field_11240,
                    origin.field_1352, origin.field_1351, origin.field_1350,
                    motion.field_1352, motion.field_1351, motion.field_1350);
            if (flame != null) {
                flame.method_3087(1.25F + random.method_43057() * 1.25F);
                flame.method_3077(12 + random.method_43048(12));
            }
            // Every fifth wake particle adds a slower secondary particle, and every seventh adds
            // slow, slightly rising smoke.
            if (i % 5 == 0) minecraft.field_1713.method_3056(class_2398.field_11239,
                    origin.field_1352, origin.field_1351, origin.field_1350,
                    motion.field_1352 * 0.7D, motion.field_1351 * 0.7D, motion.field_1350 * 0.7D);
            if (i % 7 == 0) minecraft.field_1713.method_3056(class_2398.field_11237,
                    origin.field_1352, origin.field_1351, origin.field_1350,
                    motion.field_1352 * 0.35D, motion.field_1351 * 0.35D + 0.02D, motion.field_1350 * 0.35D);
        }
    }

    @Override
    public class_2960 method_3931(GoldenBoyFireBlastEntity entity) {
        return TEXTURE;
    }

    @Environment(EnvType.CLIENT)
    private static final class BlastFlow {
        private final LegacyReentryRenderer.State state = new LegacyReentryRenderer.State();
        /**
         * Long.MIN_VALUE makes sure the first render advances the state.
         */
        private long lastTick = Long.MIN_VALUE;
    }
}
