/*
 * A projectile that, on the server, advances along its velocity in one step per tick. Each step is
 * traced against blocks and fluids and against living entities' collision-padded boxes, and the
 * blast detonates at whichever hit is nearer. Detonation deals fire and explosion damage that fall
 * off linearly through GoldenBoyFireRules, ignites and knocks targets back, sets random fires,
 * plays sounds and particles and broadcasts the impact with the launch seed. The owner is kept as
 * a UUID and looked up again every server tick, while clients only extrapolate position. Settings
 * are read from GoldenBoyConfig.current() each time they are needed, except the speed, which is
 * fixed into the velocity when it is set.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.lamplighter.FlameStreamEngine;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4770;

/** Golden Boy's fire blast projectile; movement and hits are resolved on the server, with a seed sent for effects. */
public final class GoldenBoyFireBlastEntity extends class_1297 {
    /**
     * Synced owner entity id; -1 until initialize or redirect sets it, and readable through
     * getOwnerEntityId.
     */
    private static final class_2940<Integer> OWNER_ID =
            class_2945.method_12791(GoldenBoyFireBlastEntity.class, class_2943.field_13327);
    /**
     * Random seed taken from the owner's random at launch and passed with the impact broadcast;
     * redirect leaves it unchanged.
     */
    private static final class_2940<Long> SEED =
            class_2945.method_12791(GoldenBoyFireBlastEntity.class, class_2943.field_39965);

    /**
     * Held by UUID and resolved through getOwner each server tick; null means the blast ends on
     * its next server tick.
     */
    private UUID ownerUuid;
    /**
     * Distance moved so far, checked against fireBlastRange × fireBlastLifetimeMultiplier and kept
     * across save and load.
     */
    private double travelled;

    public GoldenBoyFireBlastEntity(class_1299<? extends GoldenBoyFireBlastEntity> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    @Override
    protected void method_5693() {
        // Registers the defaults that initialize later overwrites.
        this.field_6011.method_12784(OWNER_ID, -1);
        this.field_6011.method_12784(SEED, 0L);
    }

    /**
     * Must run before the blast first ticks on the server; without it ownerUuid stays null and the
     * blast ends on that tick. The velocity is the unit direction times fireBlastSpeed, so the
     * default 2.0 covers 2 blocks per tick.
     */
    public void initialize(class_1309 owner, class_243 origin, class_243 direction) {
        this.ownerUuid = owner.method_5667();
        this.field_6011.method_12778(OWNER_ID, owner.method_5628());
        this.field_6011.method_12778(SEED, owner.method_6051().method_43055());
        method_33574(origin);
        method_18799(direction.method_1029().method_1021(GoldenBoyConfig.current().fireBlastSpeed));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Repeats the constructor's method_5875(true) on every tick, on both sides.
        method_5875(true);
        // Clients only extrapolate by velocity; tracing, damage and removal happen on the server
        // path below.
        if (method_37908().method_8608()) {
            method_33574(method_19538().method_1019(method_18798()));
            return;
        }

        if (!(method_37908() instanceof class_3218 world)) {
            method_31472();
            return;
        }
        GoldenBoyConfig config = GoldenBoyConfig.current();
        // Read every tick, so a reload affects blasts in flight: 28 × 6 = 168 blocks by default.
        double maximumRange = config.fireBlastRange * config.fireBlastLifetimeMultiplier;
        class_1309 owner = getOwner();
        // Also covers a blast never initialized or loaded without an Owner tag, since getOwner
        // then returns null.
        if (owner == null || !owner.method_5805() || travelled >= maximumRange) {
            method_31472();
            return;
        }

        class_243 velocity = method_18798();
        // A velocity with squared length below 1.0e-8 would barely advance travelled, so it ends
        // the blast.
        if (velocity.method_1027() < 1.0e-8) {
            method_31472();
            return;
        }

        // Clips the last step to the remaining range: with 167 travelled, 168 allowed and speed 2,
        // the step is 1.
        double step = Math.min(velocity.method_1033(), maximumRange - travelled);
        class_243 movement = velocity.method_1029().method_1021(step);
        class_243 start = method_19538();
        class_243 end = start.method_1019(movement);
        // Fluids count as hits so that a blast into water turns to steam.
        class_3965 blockHit = world.method_17742(
                new class_3959(start, end, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1347, this));
        // Entities are traced over the same segment, independently of the block trace.
        EntityHit entityHit = firstEntityHit(owner, start, end);
        // Squared distances on both sides keep the comparison valid without roots; a miss gives
        // Double.MAX_VALUE so any entity hit wins.
        double blockDistance = blockHit.method_17783() == class_239.class_240.field_1332
                ? start.method_1025(blockHit.method_17784())
                : Double.MAX_VALUE;

        // An entity at the same distance as the block wins the tie.
        if (entityHit != null && entityHit.distanceSquared <= blockDistance) {
            impact(world, owner, entityHit.position, entityHit.target);
        } else if (blockHit.method_17783() == class_239.class_240.field_1332) {
            class_2338 fluidPos = blockHit.method_17777();
            // Fluid at the hit position yields steam and no damage; a solid hit detonates at the
            // hit point.
            if (!world.method_8316(fluidPos).method_15769()) {
                steam(world, blockHit.method_17784());
                method_31472();
            } else {
                impact(world, owner, blockHit.method_17784(), null);
            }
        } else {
            // No hit: velocity becomes the clipped movement, which only differs from the old
            // velocity on a final step that also ends the blast.
            method_33574(end);
            method_18799(movement);
            travelled += movement.method_1033();
            if (travelled >= maximumRange) {
                method_31472();
            }
        }
    }

    /**
     * Boxes the whole segment grown by fireBlastCollisionRadius and keeps living candidates that
     * are not the owner, not method_7325 and allowed by FlameStreamEngine.pvpAllowed. It
     * intersects the segment with each one's box grown by the same radius and returns the hit
     * nearest the start, or null. With the default 0.45, a target is hit if the path passes within
     * 0.45 of its box.
     */
    private EntityHit firstEntityHit(class_1309 owner, class_243 start, class_243 end) {
        double radius = GoldenBoyConfig.current().fireBlastCollisionRadius;
        class_238 search = new class_238(start, end).method_1014(radius);
        return method_37908().method_8390(
                        class_1309.class,
                        search,
                        candidate -> candidate != owner
                                && candidate.method_5805()
                                && !candidate.method_7325()
                                && FlameStreamEngine.pvpAllowed(owner, candidate)).stream()
                .map(target -> {
                    Optional<class_243> point = target.method_5829().method_1014(radius).method_992(start, end);
                    // A start already inside the expanded box counts as a hit at the start.
                    if (point.isPresent() || target.method_5829().method_1014(radius).method_1006(start)) {
                        class_243 hitPos = point.orElse(start);
                        // The distance is squared, matching blockDistance in the tick.
                        return new EntityHit(target, hitPos, start.method_1025(hitPos));
                    }
                    return null;
                })
                .filter(java.util.Objects::nonNull)
                .min(Comparator.comparingDouble(hit -> hit.distanceSquared))
                .orElse(null);
    }

    /**
     * Living candidates other than the owner, alive, not method_7325 and allowed by pvpAllowed,
     * are damaged when their box center lies within the impact radius with no block between; the
     * direct target skips both checks and takes full center damage. With radius 3 and defaults, a
     * bystander 1.5 away gets fraction 0.5: fire 4 + 6 × 0.5 = 7 and explosion 8 + 12 × 0.5 = 14,
     * while the direct target takes 10 and 20. Impact always ends the blast, even when nothing was
     * damaged.
     */
    private void impact(class_3218 world, class_1309 owner, class_243 center, class_1309 directTarget) {
        GoldenBoyConfig config = GoldenBoyConfig.current();
        double radius = config.fireBlastImpactRadius;
        // The cube of half-width radius only pre-filters; the spherical distance test below
        // decides.
        for (class_1309 target : world.method_8390(class_1309.class,
                new class_238(center, center).method_1014(radius),
                candidate -> candidate != owner && candidate.method_5805() && !candidate.method_7325())) {
            if (!FlameStreamEngine.pvpAllowed(owner, target)) {
                continue;
            }
            double distance = target.method_5829().method_1005().method_1022(center);
            // The direct target is always hit; others must be within the radius and in line of sight.
            if (target != directTarget && (distance > radius || occluded(world, owner, center, target))) {
                continue;
            }
            // Distance 0 gives the direct target the center values.
            double effectiveDistance = target == directTarget ? 0.0 : distance;
            double fireDamage = GoldenBoyFireRules.blastDamage(
                    config.fireBlastFireCenterDamage,
                    config.fireBlastFireEdgeDamage,
                    effectiveDistance,
                    radius);
            double explosionDamage = GoldenBoyFireRules.blastDamage(
                    config.fireBlastExplosionCenterDamage,
                    config.fireBlastExplosionEdgeDamage,
                    effectiveDistance,
                    radius);
            // A zero damage amount skips that hit instead of dealing 0.
            if (fireDamage > 0.0) {
                target.method_5643(ModDamageTypes.source(world, ModDamageTypes.GOLDEN_BOY_FIRE, owner), (float) fireDamage);
            }
            // Reset the hurt cooldown so the explosion damage lands right after the fire damage.
            if (explosionDamage > 0.0) {
                target.field_6008 = 0;
                target.method_5643(ModDamageTypes.source(world, ModDamageTypes.GOLDEN_BOY_EXPLOSION, owner), (float) explosionDamage);
            }
            if (config.fireBlastIgniteSeconds > 0) {
                target.method_5639(config.fireBlastIgniteSeconds);
            }
            // Knockback points horizontally away from the center; a target straight above or below
            // it falls back to the owner's method_5720 direction flattened, then to +X if that is
            // vertical too. The unit push is scaled by fireBlastKnockback, with fireBlastLift as
            // the vertical part: defaults give 1.4 sideways and 0.35 up.
            class_243 push = target.method_5829().method_1005().method_1020(center);
            push = new class_243(push.field_1352, 0.0, push.field_1350);
            if (push.method_1027() < 1.0e-6) {
                push = owner.method_5720();
            }
            push = new class_243(push.field_1352, 0.0, push.field_1350);
            push = push.method_1027() < 1.0e-6 ? new class_243(1.0, 0.0, 0.0) : push.method_1029();
            target.method_5762(push.field_1352 * config.fireBlastKnockback, config.fireBlastLift, push.field_1350 * config.fireBlastKnockback);
            target.field_6037 = true;
        }

        // Scorching, effects and the broadcast run once per impact, after all targets are handled,
        // and the blast ends last.
        scorch(world, owner, center, config);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15152,
                class_3419.field_15248, 1.75f, 0.72f);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15013,
                class_3419.field_15248, 1.25f, 0.58f);
        world.method_14199(class_2398.field_11240, center.field_1352, center.field_1351, center.field_1350, 28, 0.8, 0.8, 0.8, 0.13);
        world.method_14199(class_2398.field_11237, center.field_1352, center.field_1351, center.field_1350, 12, 0.65, 0.65, 0.65, 0.08);
        GoldenBoyNetworking.broadcastBlastImpact(world, center, getSeed());
        ScreenShakeNetworking.broadcast(world, center, 48.0D, 1.85f, 17, null);
        method_31472();
    }

    /**
     * A target counts as hidden when a block lies on the line from the impact point to its box
     * center. The start moves 0.08 toward the target so the trace does not begin on the impact
     * point itself, and the fluid mode differs from the flight trace.
     */
    private static boolean occluded(class_3218 world, class_1309 owner, class_243 center, class_1309 target) {
        class_243 targetCenter = target.method_5829().method_1005();
        class_243 towardTarget = targetCenter.method_1020(center);
        class_243 start = towardTarget.method_1027() < 1.0e-8 ? center : center.method_1019(towardTarget.method_1029().method_1021(0.08));
        class_3965 hit = world.method_17742(new class_3959(start, targetCenter, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, owner));
        return hit.method_17783() == class_239.class_240.field_1332;
    }

    /**
     * Skipped when the owner may not modify the world or attempts is 0. Random offsets in a cube
     * of half-width ceil(fireBlastScorchRadius) are tried up to attempts × 12 times, and placement
     * stops after attempts fires; with defaults that is offsets from -3 to 3, at most 96 tries and
     * 8 fires.
     */
    private static void scorch(class_3218 world, class_1309 owner, class_243 center, GoldenBoyConfig config) {
        if (!FlameStreamEngine.canModify(owner, world) || config.fireBlastScorchAttempts <= 0) {
            return;
        }
        int radius = Math.max(1, (int) Math.ceil(config.fireBlastScorchRadius));
        class_2338 base = class_2338.method_49638(center);
        int placed = 0;
        for (int search = 0; search < config.fireBlastScorchAttempts * 12 && placed < config.fireBlastScorchAttempts; search++) {
            class_2338 pos = base.method_10069(owner.method_6051().method_43048(radius * 2 + 1) - radius,
                    owner.method_6051().method_43048(radius * 2 + 1) - radius,
                    owner.method_6051().method_43048(radius * 2 + 1) - radius);
            // Keeps the sphere: squared block distance against 2.5² = 6.25 by default.
            if (pos.method_19770(center) > config.fireBlastScorchRadius * config.fireBlastScorchRadius) {
                continue;
            }
            // Only a modifiable position whose state passes method_26215 and that holds no block
            // entity is considered.
            if (!FlameStreamEngine.canModifyAt(owner, world, pos) || !world.method_8320(pos).method_26215()
                    || world.method_8321(pos) != null) {
                continue;
            }
            class_2680 fire = class_4770.method_24416(world, pos);
            // The fire state must pass its own placement check, and a failed try does not count
            // toward placed.
            if (fire.method_26184(world, pos)) {
                world.method_8501(pos, fire);
                placed++;
            }
        }
    }

    /**
     * Particles and sound only; steam deals no damage.
     */
    private static void steam(class_3218 world, class_243 position) {
        world.method_14199(class_2398.field_11204, position.field_1352, position.field_1351, position.field_1350, 18, 0.35, 0.35, 0.35, 0.08);
        world.method_43128(null, position.field_1352, position.field_1351, position.field_1350, class_3417.field_15102,
                class_3419.field_15248, 0.9f, 1.2f);
    }

    /**
     * Server-side lookup; on clients, with no UUID, or when the UUID names a non-living entity it
     * returns null, which the tick treats as a lost owner.
     */
    public class_1309 getOwner() {
        if (ownerUuid == null || !(method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_1297 owner = world.method_14190(ownerUuid);
        return owner instanceof class_1309 living ? living : null;
    }

    /**
     * Hands the blast to a new owner and heading at the current fireBlastSpeed; a null owner or a
     * direction with squared length below 1.0e-8 is ignored. travelled is not reset, so the
     * remaining range carries over.
     */
    public void redirect(class_1309 newOwner, class_243 direction) {
        if (newOwner == null || direction.method_1027() < 1.0e-8) {
            return;
        }
        this.ownerUuid = newOwner.method_5667();
        this.field_6011.method_12778(OWNER_ID, newOwner.method_5628());
        this.method_18799(direction.method_1029().method_1021(GoldenBoyConfig.current().fireBlastSpeed));
        this.field_6037 = true;
    }

    public int getOwnerEntityId() {
        return this.field_6011.method_12789(OWNER_ID);
    }

    public long getSeed() {
        return this.field_6011.method_12789(SEED);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        // Missing numeric tags read as 0, and a missing Owner leaves ownerUuid null, so such a
        // blast ends on its first server tick.
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.travelled = nbt.method_10574("Travelled");
        this.field_6011.method_12778(OWNER_ID, nbt.method_10550("OwnerId"));
        this.field_6011.method_12778(SEED, nbt.method_10537("Seed"));
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Owner is written only when set, matching the contains check in the read method.
        if (ownerUuid != null) {
            nbt.method_25927("Owner", ownerUuid);
        }
        nbt.method_10549("Travelled", this.travelled);
        nbt.method_10569("OwnerId", this.getOwnerEntityId());
        nbt.method_10544("Seed", this.getSeed());
    }

    /**
     * distanceSquared is measured from the segment start and orders candidates in firstEntityHit.
     */
    private record EntityHit(class_1309 target, class_243 position, double distanceSquared) {
    }
}
