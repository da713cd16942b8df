package lorvalin.compoundv.strength;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.dragon.EndCrystalAbilityProxyEntity;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.mob.MobGrabManager;
import lorvalin.compoundv.sound.ShockwaveSound;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.server.MinecraftServer;

/**
 * The grab, throw, thrown-body and wave mechanics that every strength-style power shares with
 * Homelander. The pure geometry lives in GrabHoldGeometry, GrabThrowMechanics,
 * BodyProjectileMechanics and ClapWaveMechanics; the wave terrain helpers are Homelander's own.
 */
public final class CopiedStrengthAbilityMechanics {
    /**
     * Sideways slack for the look ray when picking a grab target at range. Targets off the ray are
     * still assisted inside ForgivingTargeting's small cone.
     */
    private static final double GRAB_RAY_MARGIN = 0.45D;
    /**
     * Tracked bodies keyed by entity UUID. A new launch of the same body replaces its entry.
     * Written on the server thread; isLaunched may be read from any thread.
     */
    private static final Map<UUID, Thrown> THROWN = new ConcurrentHashMap<>();

    private CopiedStrengthAbilityMechanics() {
    }

    /**
     * What flung a body registered through registerThrown. It names the cause only; every source is
     * tracked and impacts the same way.
     */
    public enum LaunchSource {
        SUPERFLIGHT,
        STORMFRONT_LIGHTNING,
        MAEVE_LUNGE
    }

    /** Either the entity under the crosshair or, with no entity in front of it, the block hit. */
    public record GrabCrosshairHit(class_1309 entity, class_3965 block) {
    }

    /** The first living entity a swept body meets, and the body's centre at that moment. */
    public record LaunchImpact(class_1309 entity, class_243 position) {
    }

    // ---- Grab ----

    /** Looks for a grab target out to LaserConfig's grab range. */
    public static class_1309 raycastTarget(class_3222 player) {
        return raycastTarget(player, LaserConfig.current().grabRange);
    }

    public static class_1309 raycastTarget(class_3222 player, double range) {
        return raycastTarget(player, range, grabTierFor(player));
    }

    /**
     * The nearest valid target on the look ray, or one just off it; null when there is none. Blocks
     * shorten the direct ray.
     */
    public static class_1309 raycastTarget(class_1309 holder, double range, GrabTier tier) {
        return ForgivingTargeting.findLookTarget(holder, range, GRAB_RAY_MARGIN,
                candidate -> validTarget(holder, candidate, tier));
    }

    public static boolean validTarget(class_3222 player, class_1309 target) {
        return validTarget(player, target, grabTierFor(player));
    }

    /**
     * A living, present, non-spectator entity in the holder's world other than the holder, that is
     * not intangible, not an end-crystal proxy and at most four times the holder's scale, the same
     * limit a claim applies. Every tier may hold the same entities; the tier limits only blocks
     * and throws. It is also checked on every held tick, so it leaves out anything that an
     * existing claim, such as the holder's own, would fail.
     */
    public static boolean validTarget(class_1309 holder, class_1309 target, GrabTier tier) {
        return holder != null && target != null && target != holder
                && target.method_5805() && !target.method_31481() && !target.method_7325()
                && target.method_37908() == holder.method_37908()
                && !(target instanceof EndCrystalAbilityProxyEntity)
                && !IntangibilityManager.isIntangibleForCollision(target)
                && GrabOwnershipManager.withinScaleCapacity(holder, target, 4.0D);
    }

    /** The grip point in front of the holder that the held body hangs from. */
    public static class_243 grabAnchor(class_1309 holder, class_1309 target) {
        return GrabHoldGeometry.anchor(holder, target, 1.0F);
    }

    /**
     * Moves the held target to its grip position for this tick and returns the anchor it hangs
     * from. The target floats without gravity or fall distance while held, and mobs turn to face
     * the holder. When a ledge lifts the body, the anchor rises with it.
     */
    public static class_243 holdTarget(class_1309 holder, class_1309 target) {
        class_243 desired = GrabHoldGeometry.position(holder, target, 1.0F);
        target.method_5875(true);
        target.field_6017 = 0.0F;
        GrabOwnershipManager.moveHeldTarget(holder, target, desired);
        target.method_18799(class_243.field_1353);
        if (!(target instanceof class_3222)) {
            HomelanderAbilityManager.faceCaster(target, holder);
        }
        target.field_6037 = true;
        syncHeldPosition(holder, target, desired);
        return desired.method_1031(0.0D, GrabHoldGeometry.gripHeight(holder, target), 0.0D);
    }

    /**
     * Tells every viewer where the held body is. Clients predict the hold themselves and use this
     * position to correct it.
     */
    public static void syncHeldPosition(class_1309 holder, class_1309 target, class_243 position) {
        GrabPositionNetworking.broadcastHeldPosition(holder, target, position);
    }

    /**
     * Drops a held target: its own gravity flag comes back and its fall distance is cleared, so
     * the hold never causes fall damage. With clearVelocity it also stops where it is.
     */
    public static void restoreTarget(class_1309 target, boolean hadNoGravity, boolean clearVelocity) {
        if (target == null) return;
        target.method_5875(hadNoGravity);
        target.field_6017 = 0.0F;
        if (clearVelocity) {
            target.method_18799(class_243.field_1353);
            target.field_6037 = true;
        }
    }

    public static void throwTarget(class_3222 player, class_1309 target, boolean hadNoGravity) {
        throwTarget(player, target, hadNoGravity, grabTierFor(player));
    }

    public static void throwTarget(class_1309 holder, class_1309 target, boolean hadNoGravity, GrabTier tier) {
        throwTarget(holder, target, hadNoGravity, tier, holder.method_5828(1.0F));
    }

    /**
     * Launches a released target along the direction, falling back to the holder's look, at the
     * tier's throw speed, plus the holder's sprint re-entry boost and heat. The caller releases the
     * claim first. Tiers that track their projectile register the body, and level 3 adds the
     * release shockwave.
     */
    public static void throwTarget(class_1309 holder, class_1309 target, boolean hadNoGravity,
                                   GrabTier tier, class_243 direction) {
        if (holder == null || target == null) return;
        GrabThrowMechanics.Launch launch = GrabThrowMechanics.capture(holder, tier, 1.0D, direction);
        restoreTarget(target, hadNoGravity, false);
        target.method_18799(launch.velocity());
        target.field_6037 = true;
        GrabOwnershipManager.markThrownBy(holder, target);
        if (launch.reentryIntensity() > 0.0F) {
            FlightAerodynamicsManager.beginThrownReentry(target, launch.reentryIntensity(), launch.velocity());
        }
        if (tier.tracksProjectile()) {
            track(holder, target, tier, launch.reentryIntensity());
        }
        GrabThrowMechanics.playRelease(holder, target, tier, launch.direction());
    }

    /**
     * The tier of the holder's effective power, the same table mobs use. Powers without a grab
     * tier count as level 1.
     */
    public static GrabTier grabTierFor(class_1309 holder) {
        GrabTier tier = MobGrabManager.tierFor(CopiedPowerAccess.effectivePower(holder));
        return tier == null ? GrabTier.LEVEL_1 : tier;
    }

    /**
     * What the holder's crosshair rests on within reach: the nearest valid entity in front of any
     * block, else the block, else null. It uses only shared state, so the client can ask it too.
     */
    public static GrabCrosshairHit crosshairTarget(class_1309 holder, double reach, GrabTier tier) {
        if (holder == null || !(reach > 0.0D)) return null;
        class_243 eye = holder.method_33571();
        class_243 look = holder.method_5828(1.0F);
        if (look.method_1027() < 1.0E-8D) return null;
        look = look.method_1029();
        class_243 end = eye.method_1019(look.method_1021(reach));
        class_3965 block = holder.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, holder));
        boolean blockHit = block.method_17783() == class_239.class_240.field_1332;
        // An entity counts only when it is nearer than the block the ray stops at.
        double maximumDistanceSquared = blockHit ? eye.method_1025(block.method_17784()) : reach * reach;
        class_238 search = holder.method_5829().method_18804(look.method_1021(reach)).method_1014(1.0D);
        class_3966 entityHit = class_1675.method_18075(holder, eye, end, search,
                entity -> entity instanceof class_1309 living && validTarget(holder, living, tier),
                maximumDistanceSquared);
        if (entityHit != null && entityHit.method_17782() instanceof class_1309 living) {
            return new GrabCrosshairHit(living, null);
        }
        return blockHit ? new GrabCrosshairHit(null, block) : null;
    }

    /**
     * Sound, screen shake and the shockwave ring where a thrown body lands. The size follows the
     * scale times the tier's visual multiplier, so level 1 shows nothing.
     */
    public static void playGrabImpactEffects(class_3218 world, class_1309 thrower, class_243 position,
                                             double scale, GrabTier tier) {
        double visual = scale * tier.impactVisualMultiplier();
        if (world == null || position == null || visual <= 0.0D) return;
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                class_3417.field_14649, class_3419.field_15248,
                (float) Math.min(2.0D, 0.8D + 0.5D * visual), 0.7F);
        ShockwaveSound.play(world, position);
        ScreenShakeNetworking.broadcast(world, position, 16.0D * visual, (float) (0.45D * visual), 6, null);
        // The ring faces back toward the thrower, or straight up without one.
        class_243 normal = thrower == null ? new class_243(0.0D, 1.0D, 0.0D)
                : thrower.method_33571().method_1020(position);
        normal = normal.method_1027() < 1.0E-5D ? new class_243(0.0D, 1.0D, 0.0D) : normal.method_1029();
        SuperStrengthNetworking.broadcastShockwave(world, position, normal,
                GeneralConfig.current().bodyImpactShockwaveRadius * tier.impactRadiusMultiplier() * scale);
    }

    // ---- Thrown bodies ----

    /**
     * Tracks a body the player has just flung by a hit rather than a throw, so it strikes what it
     * flies into, with the player's grab tier. The body gets the throw trail but no heat.
     */
    public static void registerThrown(class_3222 thrower, class_1309 body, LaunchSource source) {
        if (thrower == null || body == null) return;
        GrabOwnershipManager.markThrownBy(thrower, body);
        track(thrower, body, grabTierFor(thrower), 0.0F);
    }

    public static boolean isLaunched(class_1297 entity) {
        return entity != null && THROWN.containsKey(entity.method_5667());
    }

    /**
     * Runs once per server tick, after the bodies have moved. A body stops being tracked when it
     * lands, dies, leaves its world, is grabbed again, outlives thrownEntityLifetimeTicks or hits
     * something. It hits the first living entity its path sweeps into next, or a wall it ran into.
     */
    public static void tickThrown(MinecraftServer server) {
        int lifetime = Math.max(1, GeneralConfig.current().thrownEntityLifetimeTicks);
        Iterator<Thrown> iterator = THROWN.values().iterator();
        while (iterator.hasNext()) {
            Thrown thrown = iterator.next();
            class_1309 body = thrown.body;
            thrown.age++;
            if (body.method_31481() || !body.method_5805() || body.method_37908() != thrown.world
                    || thrown.age > lifetime || GrabOwnershipManager.isGrabbed(body)
                    || (thrown.age > 1 && body.method_24828())) {
                iterator.remove();
                FlightAerodynamicsManager.finishThrownReentry(body);
                continue;
            }
            class_1309 thrower = thrown.world.method_14190(thrown.throwerUuid) instanceof class_1309 living ? living : null;
            class_243 center = body.method_5829().method_1005();
            // Like the ground check, the wall flag counts only once the body has moved since launch.
            boolean wall = thrown.age > 1 && body.field_5976;
            double speed = Math.max(body.method_18798().method_1033(), thrown.lastVelocity.method_1033());
            // After a wall stop the live velocity is spent, so the velocity from before the move
            // still points the sweep.
            class_243 motion = BodyProjectileMechanics.collisionSweepMotion(body.method_18798(),
                    center.method_1020(thrown.lastCenter), thrown.lastVelocity, wall);
            // A body with no motion left, not even from before a wall stop, hits nothing.
            boolean moving = motion.method_1027() > 0.0D;
            LaunchImpact impact = moving
                    ? findFirstImpact(thrown.world, body, thrower, center, center.method_1019(motion), center, null)
                    : null;
            if (impact != null || (wall && moving)) {
                iterator.remove();
                impact(thrown, thrower, impact, impact == null ? center : impact.position(), speed);
                FlightAerodynamicsManager.finishThrownReentry(body);
                continue;
            }
            thrown.lastCenter = center;
            thrown.lastVelocity = body.method_18798();
        }
    }

    /**
     * Sweeps the body's box along the path from→to and returns the earliest living entity it
     * enters, or null. origin is the point the body's current box belongs to: the box is first
     * shifted by from − origin, so passing its own centre for both sweeps it from where it is. The
     * body, the thrower, spectators and entities the filter names are passed over; an entity the
     * box already overlaps is met at the start.
     */
    public static LaunchImpact findFirstImpact(class_3218 world, class_1297 body, class_1309 thrower,
                                              class_243 from, class_243 to, class_243 origin,
                                              Predicate<class_1309> ignored) {
        if (world == null || body == null || from == null || to == null || origin == null) return null;
        class_243 path = to.method_1020(from);
        class_243 start = body.method_5829().method_1005().method_1019(from.method_1020(origin));
        class_243 end = start.method_1019(path);
        double halfWidth = body.method_17681() * 0.5D;
        double halfHeight = body.method_17682() * 0.5D;
        class_238 area = body.method_5829().method_997(from.method_1020(origin)).method_18804(path).method_1014(1.0D);
        class_1309 first = null;
        double firstFraction = Double.POSITIVE_INFINITY;
        for (class_1309 candidate : world.method_8390(class_1309.class, area, entity -> entity != body
                && entity != thrower && entity.method_5805() && !entity.method_7325()
                && (ignored == null || !ignored.test(entity)))) {
            // Growing the candidate by the body's half size lets the body's centre stand in for
            // its whole box.
            double fraction = BodyProjectileMechanics.firstBoxIntersectionFraction(start, end,
                    candidate.method_5829().method_1009(halfWidth, halfHeight, halfWidth));
            if (fraction < firstFraction) {
                firstFraction = fraction;
                first = candidate;
            }
        }
        return first == null ? null : new LaunchImpact(first, start.method_1019(path.method_1021(firstFraction)));
    }

    private static void track(class_1309 thrower, class_1309 body, GrabTier tier, float heat) {
        if (thrower == body || !(body.method_37908() instanceof class_3218 world)) return;
        THROWN.put(body.method_5667(), new Thrown(body, thrower.method_5667(), world, tier, heat));
        GrabThrowTrailNetworking.broadcast(body, Math.max(1, GeneralConfig.current().thrownEntityLifetimeTicks));
    }

    /**
     * The body, and the entity it struck if any, take bodyImpactVirtualBlocks worth of impact
     * damage from the thrower. Everything else within the tier's share of bodyImpactShockwaveRadius
     * is pushed away, the body keeps a fifth of its speed, and a hot body detonates like a
     * re-entry slam.
     */
    private static void impact(Thrown thrown, class_1309 thrower, LaunchImpact impact, class_243 position,
                               double speed) {
        class_3218 world = thrown.world;
        class_1309 body = thrown.body;
        GrabTier tier = thrown.tier;
        GeneralConfig config = GeneralConfig.current();
        class_1282 source = thrower == null ? ModDamageTypes.source(world, ModDamageTypes.BODY_PROJECTILE_IMPACT)
                : ModDamageTypes.source(world, ModDamageTypes.BODY_PROJECTILE_IMPACT, thrower);
        float damage = BodyProjectileMechanics.impactDamage(config.bodyImpactVirtualBlocks);
        if (impact != null) {
            impact.entity().method_5643(source, damage);
        }
        body.method_5643(source, damage);
        double radius = config.bodyImpactShockwaveRadius * tier.impactRadiusMultiplier();
        double knockback = config.bodyImpactShockwaveKnockback * tier.impactKnockbackMultiplier();
        if (radius > 0.0D && knockback > 0.0D) {
            for (class_1309 nearby : world.method_8390(class_1309.class, new class_238(position, position).method_1014(radius),
                    entity -> entity != body && entity != thrower && entity.method_5805() && !entity.method_7325())) {
                class_243 away = nearby.method_5829().method_1005().method_1020(position);
                if (away.method_1033() > radius) continue;
                class_243 push = away.method_1029().method_1021(knockback);
                nearby.method_5762(push.field_1352, Math.max(0.2D, push.field_1351 + 0.25D), push.field_1350);
                nearby.field_6037 = true;
            }
        }
        body.method_18799(BodyProjectileMechanics.dampen(body.method_18798()));
        body.field_6037 = true;
        // Speed over the nominal throw speed, clamped to 0..1.5, sizes the effects as for thrown
        // blocks.
        double ratio = Math.max(0.0D, Math.min(1.5D, speed / Math.max(0.1D,
                LaserConfig.current().grabThrowHorizontal * tier.throwForceMultiplier())));
        playGrabImpactEffects(world, thrower, position, 0.7D + ratio, tier);
        if (thrower != null && thrown.heat > 0.0F) {
            FlightAerodynamicsManager.createReentrySlamExplosion(thrower, position, thrown.heat);
        }
    }

    private static final class Thrown {
        private final class_1309 body;
        private final UUID throwerUuid;
        private final class_3218 world;
        private final GrabTier tier;
        /** Re-entry heat at launch; 0 for a cold throw. */
        private final float heat;
        private class_243 lastCenter;
        private class_243 lastVelocity;
        private int age;

        private Thrown(class_1309 body, UUID throwerUuid, class_3218 world, GrabTier tier, float heat) {
            this.body = body;
            this.throwerUuid = throwerUuid;
            this.world = world;
            this.tier = tier;
            this.heat = heat;
            this.lastCenter = body.method_5829().method_1005();
            this.lastVelocity = body.method_18798();
        }
    }

    // ---- Waves ----

    /** The block layer the caster stands on, found by a short ray down from its feet. */
    public static int findGroundLayerY(class_1309 caster) {
        return HomelanderAbilityManager.findGroundLayerY(caster);
    }

    /** Replaces the set's contents with the packed positions under the caster's footprint. */
    public static void captureSupportBlocks(class_1309 caster, int groundLayerY, Set<Long> protectedBlocks) {
        HomelanderAbilityManager.captureCasterSupportBlocks(caster, groundLayerY, protectedBlocks);
    }

    /** Pins the caster in place for the windup: players are put back, every caster is stilled. */
    public static void lockCaster(class_1309 caster, class_243 lockedPosition) {
        HomelanderAbilityManager.lockCaster(caster, lockedPosition);
    }

    /** Lifts the ground ring with LaserConfig's ground-pound lift and per-tick block budget. */
    public static void liftGroundBlocks(class_1309 caster, class_243 origin, int groundLayerY,
                                        double previousRadius, double nextRadius,
                                        Set<Long> protectedBlocks, Set<Long> processedBlocks) {
        LaserConfig config = LaserConfig.current();
        liftGroundBlocks(caster, origin, groundLayerY, previousRadius, nextRadius, protectedBlocks,
                processedBlocks, config.groundPoundBlockLift, config.groundPoundBlockBudgetPerTick);
    }

    /**
     * Lifts the surface blocks of the ground layer whose centres lie in the ring swept between the
     * two radii, skipping protected and already lifted positions.
     */
    public static void liftGroundBlocks(class_1309 caster, class_243 origin, int groundLayerY,
                                        double previousRadius, double nextRadius,
                                        Set<Long> protectedBlocks, Set<Long> processedBlocks,
                                        double blockLift, int blockBudgetPerTick) {
        HomelanderAbilityManager.liftGroundBlocks(caster, origin, groundLayerY, previousRadius, nextRadius,
                protectedBlocks, processedBlocks, blockLift, blockBudgetPerTick);
    }

    /** Whether nothing solid stands between the start point and the target's centre. */
    public static boolean exposed(class_3218 world, class_243 start, class_1309 target) {
        return HomelanderAbilityManager.exposed(world, start, target);
    }

    public static boolean intersectsExpandingClap(class_1309 target, class_243 origin, class_243 planeNormal,
                                                  double previous, double next,
                                                  double horizontalRadius, double thickness) {
        return HomelanderAbilityManager.intersectsExpandingClap(target, origin, planeNormal, previous, next,
                horizontalRadius, thickness);
    }

    /** The caster's horizontal facing from its yaw, a unit vector. */
    public static class_243 clapForward(class_1309 caster) {
        double yaw = Math.toRadians(caster.method_36454());
        return new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /** The clap starts at 0.72 of the caster's height, 0.75 blocks ahead. */
    public static class_243 clapOrigin(class_1309 caster, class_243 forward) {
        return caster.method_19538().method_1031(0.0D, caster.method_17682() * 0.72D, 0.0D)
                .method_1019(forward.method_1021(0.75D));
    }
}
