/*
 * Tracks lingering virus clouds for each world and applies their area effect to living entities
 * near them. detonate hits the impact point at once and may play a sound. In lingering mode it
 * also stores a Cloud for that world and tells nearby clients. tickWorld runs at the end of each
 * world tick: it reapplies every cloud, deals damage on the pulse ticks chosen by
 * GodolkinDamageRules, resyncs clients every 10 ticks and drops expired clouds. pushClouds moves
 * clouds that a directional wave reaches. Per-target hit counts live in player or mob power data,
 * so each consecutive damage pulse on the same target deals less.
 */
package lorvalin.compoundv.godolkin;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;

public final class GodolkinCloudManager {
    /**
     * Scaled by each cloud's scale: 4 at scale 1, 8 at scale 2, and so on.
     */
    public static final double RADIUS = 4.0;
    /**
     * With the 20-tick pulse interval, damage pulses fall at elapsed 20, 40, 60 and 80. At elapsed
     * 100 the remaining time is 0, so the cloud is removed before it is applied again.
     */
    public static final int CLOUD_DURATION_TICKS = 100;
    public static final int EFFECT_DURATION_TICKS = 600;
    public static final int DEFAULT_SMOKE_COLOR = 0x91D66F;

    /**
     * 590 ticks. The effect is reapplied only once its remaining duration drops below this, so a
     * target standing in a cloud is refreshed about every 10 ticks rather than every tick.
     */
    private static final int REFRESH_THRESHOLD_TICKS = EFFECT_DURATION_TICKS - 10;
    /**
     * Keyed by world object identity. tickWorld removes a world's entry once its list is empty.
     */
    private static final Map<class_3218, List<Cloud>> CLOUDS = new IdentityHashMap<>();

    private GodolkinCloudManager() {
    }

    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(GodolkinCloudManager::tickWorld);
        // Clearing on stop stops clouds from one server run from carrying over into the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CLOUDS.clear());
    }

    public static void detonate(
            class_3218 world,
            class_243 position,
            class_1297 source,
            GodolkinPayload.Mode mode,
            boolean playExplosionSound,
            float effectScale
    ) {
        detonate(world, position, source, mode, playExplosionSound, effectScale, DEFAULT_SMOKE_COLOR);
    }

    public static void detonate(
            class_3218 world,
            class_243 position,
            class_1297 source,
            GodolkinPayload.Mode mode,
            boolean playExplosionSound,
            float effectScale,
            int smokeColor
    ) {
        // Clamped to the range 0.01 to 10, so 0 becomes 0.01 and 25 becomes 10.
        float scale = Math.max(0.01F, Math.min(10.0F, effectScale));
        // Keeps only the low 24 bits, dropping any alpha byte.
        int color = smokeColor & 0x00FFFFFF;
        // Drawn once per detonation, then stored in the cloud and sent in every impact and cloud
        // packet for it.
        long seed = world.method_8409().method_43055();
        // The first application always counts as a damage pulse, whatever the mode.
        applyAt(world, position, source, true, scale);
        if (playExplosionSound) {
            // Pitch is 1.25 plus up to 0.15 of random variation.
            world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                    class_3417.field_15152, class_3419.field_15248, 0.75F,
                    1.25F + world.method_8409().method_43057() * 0.15F);
        }
        if (mode.isLingering()) {
            UUID cloudId = UUID.randomUUID();
            // The source is kept by UUID and looked up again each tick, not held as a reference.
            Cloud cloud = new Cloud(cloudId, position, source == null ? null : source.method_5667(),
                    world.method_8510() + CLOUD_DURATION_TICKS, seed, scale, color);
            CLOUDS.computeIfAbsent(world, ignored -> new ArrayList<>()).add(cloud);
            GodolkinNetworking.broadcastImpact(world, position, seed, cloudId, CLOUD_DURATION_TICKS, scale, color);
        } else {
            // A non-lingering impact sends no cloud id and 0 remaining ticks, so clients get no
            // cloud to track.
            GodolkinNetworking.broadcastImpact(world, position, seed, null, 0, scale, color);
        }
    }

    private static void tickWorld(class_3218 world) {
        List<Cloud> clouds = CLOUDS.get(world);
        if (clouds == null) {
            return;
        }
        long now = world.method_8510();
        Iterator<Cloud> iterator = clouds.iterator();
        while (iterator.hasNext()) {
            Cloud cloud = iterator.next();
            // Clamped so an overdue cloud reads as 0 remaining and is removed through the
            // iterator.
            int remaining = (int) Math.max(0L, cloud.expiresAt() - now);
            if (remaining <= 0) {
                iterator.remove();
                continue;
            }
            // When no source is found, applyAt falls back to the source-less damage source.
            class_1297 source = cloud.sourceUuid() == null ? null : world.method_14190(cloud.sourceUuid());
            // Example: 80 ticks remaining gives elapsed 20, which is a damage pulse.
            int elapsed = CLOUD_DURATION_TICKS - remaining;
            applyAt(world, cloud.position(), source,
                    GodolkinDamageRules.isLingeringPulse(elapsed), cloud.scale());
            // Resyncs clients at remaining 90, 80, and so on down to 10.
            if (remaining % 10 == 0) {
                GodolkinNetworking.broadcastCloud(world, cloud.id(), cloud.position(), cloud.seed(), remaining,
                        cloud.scale(), cloud.smokeColor());
            }
        }
        // Dropping the empty list lets later ticks return early at the null check.
        if (clouds.isEmpty()) {
            CLOUDS.remove(world);
        }
    }

    /**
     * Pushes each cloud that a cone-like wave reaches by displacement along direction. Ids already
     * in affected are skipped, and each pushed cloud's id is added, so a caller that reuses the
     * set moves each cloud at most once.
     */
    public static void pushClouds(
            class_3218 world,
            class_243 origin,
            class_243 direction,
            double range,
            double radius,
            double displacement,
            Set<UUID> affected
    ) {
        // A range of zero must return here, because it would otherwise be a divisor when the wave
        // radius is computed below.
        if (displacement <= 0.0 || range <= 0.0) {
            return;
        }
        List<Cloud> clouds = CLOUDS.get(world);
        if (clouds == null || clouds.isEmpty()) {
            return;
        }
        // The dot product with axis is used as distance along the wave, which holds for a
        // unit-length axis.
        class_243 axis = direction.method_1029();
        long now = world.method_8510();
        for (int i = 0; i < clouds.size(); i++) {
            Cloud cloud = clouds.get(i);
            if (affected.contains(cloud.id())) {
                continue;
            }
            class_243 relative = cloud.position().method_1020(origin);
            double axial = relative.method_1026(axis);
            // Clouds behind the origin or past the end of the range are left alone.
            if (axial < 0.0 || axial > range) {
                continue;
            }
            // The wave widens from a quarter of its size at the origin to full size at the end of its range.
            double effectiveRadius = radius * (0.25 + 0.75 * axial / range);
            // Example: radius 6, range 10 and axial 5 give 6 × (0.25 + 0.375) = 3.75. The nearest
            // point is the spot on the axis level with the cloud.
            class_243 nearest = origin.method_1019(axis.method_1021(axial));
            // The cloud is hit when its center lies within the wave radius plus the cloud's own
            // radius. For example, 3.75 + 4 × 1 = 7.75 at scale 1.
            if (cloud.position().method_1022(nearest) > effectiveRadius + RADIUS * cloud.scale()) {
                continue;
            }
            affected.add(cloud.id());
            class_243 moved = cloud.position().method_1019(axis.method_1021(displacement));
            // Records are immutable, so a new Cloud replaces the old one at the same index. The
            // loop walks by index for this reason.
            Cloud updated = new Cloud(cloud.id(), moved, cloud.sourceUuid(), cloud.expiresAt(), cloud.seed(),
                    cloud.scale(), cloud.smokeColor());
            clouds.set(i, updated);
            // The expiry time is carried over unchanged, so a push never extends a cloud's life.
            int remaining = (int) Math.max(0L, updated.expiresAt() - now);
            GodolkinNetworking.broadcastCloud(world, updated.id(), updated.position(), updated.seed(), remaining,
                    updated.scale(), updated.smokeColor());
        }
    }

    /**
     * Collects living entities inside a cube of side 2r, then keeps those whose bounding-box
     * center lies within radius r. Every such target with a clear line to the center gets the
     * effect. Damage is dealt only on a pulse and only to targets that have powers.
     */
    private static void applyAt(class_3218 world, class_243 center, class_1297 source, boolean damagePulse, float scale) {
        double radius = RADIUS * scale;
        class_238 box = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;
        List<class_1309> targets = world.method_8390(class_1309.class, box,
                entity -> entity.method_5805()
                        && entity.method_5829().method_1005().method_1025(center) <= radiusSq);
        for (class_1309 target : targets) {
            if (!isExposed(world, center, target)) {
                continue;
            }
            class_1293 existing = target.method_6112(ModStatusEffects.GODOLKIN_VIRUS);
            // Having no active virus effect counts as a fresh exposure. The hit count resets to 0,
            // so the next damage is a full first hit again.
            if (existing == null) {
                setPreviousHits(target, 0);
            }
            if (damagePulse && isPoweredTarget(target)) {
                int previousHits = getPreviousHits(target);
                float damage = GodolkinDamageRules.damageForHit(target.method_6063(), previousHits);
                if (damage > 0.0F) {
                    target.field_6008 = 0;
                    boolean damaged = target.method_5643(source == null
                            ? ModDamageTypes.source(world, ModDamageTypes.GODOLKIN_VIRUS)
                            : ModDamageTypes.source(world, ModDamageTypes.GODOLKIN_VIRUS, source), damage);
                    // The count rises only when the damage call reports success, so blocked hits
                    // don't shrink later damage.
                    if (damaged) {
                        setPreviousHits(target, previousHits + 1);
                    }
                }
            }
            // A target without the effect gets it at once. A target that has it gets it refreshed
            // only below the threshold.
            if (existing == null || existing.method_5584() < REFRESH_THRESHOLD_TICKS) {
                target.method_37222(new class_1293(
                        ModStatusEffects.GODOLKIN_VIRUS,
                        EFFECT_DURATION_TICKS
                ), source);
                // Players also get a HUD update whenever the effect is applied or refreshed.
                if (target instanceof class_3222 player) {
                    PowerHudNetworking.sendActivePower(player);
                }
            }
        }
    }

    /**
     * Players read the count from PowerManager and mobs from MobPowerManager. Any other entity, or
     * a mob without data, reads 0.
     */
    private static int getPreviousHits(class_1309 target) {
        if (target instanceof class_3222 player) {
            return PowerManager.getData(player).getGodolkinVirusHits();
        }
        if (target instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data == null ? 0 : data.getGodolkinVirusHits();
        }
        return 0;
    }

    /**
     * Writes go only to players and to mobs that have data; for anything else this does nothing.
     */
    private static void setPreviousHits(class_1309 target, int hits) {
        if (target instanceof class_3222 player) {
            PowerManager.getData(player).setGodolkinVirusHits(hits);
        } else if (target instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            if (data != null) {
                data.setGodolkinVirusHits(hits);
            }
        }
    }

    /**
     * Players count as powered when their power list is non-empty. Mobs count when
     * MobPowerManager.hasAny reports any power. No other entity counts.
     */
    private static boolean isPoweredTarget(class_1309 target) {
        if (target instanceof class_3222 player) {
            return !PowerManager.getData(player).getPowers().isEmpty();
        }
        return target instanceof class_1308 mob && MobPowerManager.hasAny(mob);
    }

    // A target is exposed when nothing solid lies between the cloud center and the target's center.
    private static boolean isExposed(class_3218 world, class_243 center, class_1309 target) {
        class_243 targetCenter = target.method_5829().method_1005();
        class_239 hit = world.method_17742(new class_3959(center, targetCenter,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, target));
        // Also counts as exposed when the ray stops within 0.2 of the target center (0.04 is 0.2
        // squared).
        return hit.method_17783() == class_239.class_240.field_1333
                || hit.method_17784().method_1025(targetCenter) <= 0.04;
    }

    /**
     * expiresAt is an absolute world time, not a countdown. The remaining time is always worked
     * out from the current time.
     */
    private record Cloud(
            UUID id,
            class_243 position,
            UUID sourceUuid,
            long expiresAt,
            long seed,
            float scale,
            int smokeColor
    ) {
    }
}
