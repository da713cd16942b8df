/*
 * A blood shard entity that forms beside its owner, is held in formation, is launched, and then
 * either embeds in a living target or a block or shatters. Everything clients need travels through
 * tracked data: lifecycle, formation progress, facing, the formation and embed offsets, distance
 * travelled, and owner and target ids. UUIDs, tick counters and double-precision offsets stay in
 * server fields that are saved to NBT. Each server tick dispatches on the lifecycle. Callers run
 * initialize after construction, updateFormationPosition while the shard is unlaunched, then
 * launch; shatter ends it from any stage.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class BloodShardEntity extends class_1297
{
    /**
     * Network ids of the owner and of the current homing or embedded target, with -1 meaning none,
     * so clients can resolve these entities without the server-only UUIDs.
     */
    private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TARGET_ID = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13327);
    /**
     * Holds a BloodShardLifecycle ordinal; getLifecycle clamps it back into the enum's range
     * before indexing.
     */
    private static final class_2940<Integer> LIFECYCLE = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13327);
    /**
     * Formation progress runs from a floor of 0.05 up to 1.0, and isMaterialized treats 0.999 or
     * more as complete.
     */
    private static final class_2940<Float> FORMATION = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    /**
     * The facing vector is split into three float entries and is always stored normalized by
     * setFacing.
     */
    private static final class_2940<Float> DIRECTION_X = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DIRECTION_Y = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> DIRECTION_Z = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    /**
     * Float copies of formationOffset for clients; on the server getFormationOffset reads the
     * double field instead.
     */
    private static final class_2940<Float> OFFSET_X = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> OFFSET_Y = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> OFFSET_Z = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    /**
     * Float copies of embeddedOffset, the impact point relative to the embedded target's position.
     */
    private static final class_2940<Float> EMBED_X = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> EMBED_Y = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> EMBED_Z = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TRAVELLED = class_2945.method_12791(BloodShardEntity.class, class_2943.field_13320);

    /**
     * UUIDs are what NBT persists and what server lookups use; the int ids in tracked data only
     * mirror them for clients.
     */
    private UUID ownerUuid;
    private UUID homingTargetUuid;
    /**
     * Stays null when the shard lodges in a block, so tickEmbedded then only counts down its
     * timer.
     */
    private UUID embeddedTargetUuid;

    /**
     * embeddedOffset is added back to the target's position on every embedded tick, so the shard
     * rides along with the target.
     */
    private class_243 formationOffset = class_243.field_1353;
    private class_243 embeddedOffset = class_243.field_1353;
    /**
     * This is the sum of step lengths while flying, checked against shardRange to end the flight.
     */
    private double travelledDistance;
    private int embeddedTicks;
    /**
     * Drives formation progress as formationTicks divided by shardMaterializationTicks.
     */
    private int formationTicks;

    public BloodShardEntity(class_1299<? extends BloodShardEntity> type, class_1937 world)
    {
        super(type, world);
        // Gravity is disabled here, and again in initialize and on every tick, so the shard only
        // moves where the code places it.
        this.method_5875(true);
    }

    @Override
    protected void method_5693()
    {
        // Defaults are no owner or target, FORMING_HELD, progress at its 0.05 floor and facing +Z,
        // so getFacing never starts from a zero vector.
        this.field_6011.method_12784(OWNER_ID, -1);
        this.field_6011.method_12784(TARGET_ID, -1);
        this.field_6011.method_12784(LIFECYCLE, BloodShardLifecycle.FORMING_HELD.ordinal());
        this.field_6011.method_12784(FORMATION, 0.05F);
        this.field_6011.method_12784(DIRECTION_X, 0.0F);
        this.field_6011.method_12784(DIRECTION_Y, 0.0F);
        this.field_6011.method_12784(DIRECTION_Z, 1.0F);
        this.field_6011.method_12784(OFFSET_X, 0.0F);
        this.field_6011.method_12784(OFFSET_Y, 0.0F);
        this.field_6011.method_12784(OFFSET_Z, 0.0F);
        this.field_6011.method_12784(EMBED_X, 0.0F);
        this.field_6011.method_12784(EMBED_Y, 0.0F);
        this.field_6011.method_12784(EMBED_Z, 0.0F);
        this.field_6011.method_12784(TRAVELLED, 0.0F);
    }

    /**
     * Server-side setup after spawning: it records the owner's UUID for lookups and publishes its
     * id for clients, then places the shard at the given position with zero rotation and no
     * velocity.
     */
    public void initialize(class_1309 owner, BloodShardLifecycle lifecycle, class_243 localOffset, class_243 position, class_243 facing)
    {
        this.ownerUuid = owner.method_5667();
        this.setFormationOffset(localOffset);
        this.field_6011.method_12778(OWNER_ID, owner.method_5628());
        this.setLifecycle(lifecycle);
        this.setFacing(facing);
        this.method_5808(position.field_1352, position.field_1351, position.field_1350, 0.0F, 0.0F);
        this.method_18799(class_243.field_1353);
        this.method_5875(true);
    }

    @Override
    public void method_5773()
    {
        super.method_5773();
        this.method_5875(true);
        // Fall distance is cleared every tick so it never builds up while the shard floats or
        // flies.
        this.field_6017 = 0.0F;

        // Clients stop after the base tick; formation, flight, damage and removal all run on the
        // server and reach clients through tracked data.
        if (this.method_37908().method_8608())
        {
            return;
        }

        // Unlaunched shards that the manager no longer tracks are discarded.
        BloodShardLifecycle lifecycle = this.getLifecycle();
        if ((lifecycle == BloodShardLifecycle.FORMING_TAP || lifecycle == BloodShardLifecycle.FORMING_HELD || lifecycle == BloodShardLifecycle.HELD)
                && !BloodShardManager.ownsUnlaunched(this))
        {
            this.shatter();
            return;
        }

        if (lifecycle == BloodShardLifecycle.FORMING_TAP || lifecycle == BloodShardLifecycle.FORMING_HELD)
        {
            this.tickFormation();
        }
        else if (lifecycle == BloodShardLifecycle.FLYING)
        {
            this.tickFlying();
        }
        else if (lifecycle == BloodShardLifecycle.EMBEDDED)
        {
            this.tickEmbedded();
        }
        else
        {
            // Only HELD reaches this branch, since the other four stages are dispatched above; a
            // held shard is kept still and is moved only by updateFormationPosition.
            this.method_18799(class_243.field_1353);
        }
    }

    private void tickFormation()
    {
        this.formationTicks++;
        int duration = BloodManipulationConfig.current().shardMaterializationTicks;
        // Example with a duration of 20: tick 1 gives 0.05 after clamping, tick 10 gives 0.5, and
        // tick 20 gives 1.0. A duration of zero gives an infinite ratio, which clamps to 1.0.
        this.field_6011.method_12778(FORMATION, class_3532.method_15363((float)this.formationTicks / duration, 0.05F, 1.0F));
        if (this.method_37908() instanceof class_3218 world)
        {
            // The per-entity term id * 0.73 offsets the phase, so neighbouring shards do not swirl
            // in step. The radius shrinks from 0.22 at the start to about 0.099 at full progress;
            // at progress 0.5 it is about 0.16.
            double angle = this.formationTicks * 1.15 + this.method_5628() * 0.73;
            double radius = 0.22 * (1.0 - this.getFormationProgress() * 0.55);
            class_243 firstOrigin = new class_243(this.method_23317() + Math.cos(angle) * radius,
                    this.method_23318() + Math.sin(angle * 0.7) * radius, this.method_23321() + Math.sin(angle) * radius);
            class_1309 owner = this.getOwner();
            // One particle stream per tick runs from the orbiting point into the shard. A mirrored
            // point is added every third tick and a stream from the owner's blood reserve every
            // second tick, the latter only while the owner resolves.
            PhysicalBloodEffects.shardAssembly(world, owner, firstOrigin, this.method_19538(), 1);
            if (this.formationTicks % 3 == 0)
            {
                class_243 secondOrigin = new class_243(this.method_23317() - Math.cos(angle) * radius,
                        this.method_23318() - Math.sin(angle * 0.7) * radius, this.method_23321() - Math.sin(angle) * radius);
                PhysicalBloodEffects.shardAssembly(world, owner, secondOrigin, this.method_19538(), 1);
            }
            if (this.formationTicks % 2 == 0 && owner != null)
            {
                PhysicalBloodEffects.shardAssembly(world, owner, BloodManipulationManager.bloodReserveOrigin(owner), this.method_19538(), 1);
            }
        }
        // Only FORMING_HELD advances to HELD. FORMING_TAP keeps running this method with progress
        // pinned at 1.0 until something else changes its lifecycle.
        if (this.formationTicks >= duration && this.getLifecycle() == BloodShardLifecycle.FORMING_HELD)
        {
            this.setLifecycle(BloodShardLifecycle.HELD);
        }
    }

    private void tickFlying()
    {
        class_1309 owner = this.getOwner();
        // getOwner needs the owner loaded in this server world; once it is gone, the shard cannot
        // deal attributed damage, so it shatters.
        if (owner == null)
        {
            this.shatter();
            return;
        }

        BloodManipulationConfig config = BloodManipulationConfig.current();
        class_243 direction = this.getFacing();
        // With homing on, a stored target that is still valid is reused, and otherwise a new one
        // is searched for in the same tick. With homing off, the stored UUID is dropped.
        class_1309 homingTarget = config.shardHoming ? this.resolveHomingTarget() : null;
        if (config.shardHoming && homingTarget == null)
        {
            homingTarget = this.acquireHomingTarget(owner, direction, config.shardHomingRadius);
        }
        else if (!config.shardHoming)
        {
            this.homingTargetUuid = null;
        }

        if (homingTarget != null)
        {
            class_243 desired = homingTarget.method_5829().method_1005().method_1020(this.method_19538());
            // The turn is skipped when the shard sits almost exactly at the target's centre, where
            // normalizing the difference would be meaningless.
            if (desired.method_1027() > 1.0e-6)
            {
                direction = turnTowards(direction, desired.method_1029(), Math.toRadians(config.shardHomingTurnDegrees));
                this.setFacing(direction);
            }
        }

        // The step is clipped to the remaining range so the flight ends exactly at shardRange.
        // Example: range 24, travelled 23.5 and speed 1.2 give a final step of 0.5, and then the
        // check below shatters the shard.
        double remaining = config.shardRange - this.travelledDistance;
        if (remaining <= 1.0e-6)
        {
            this.shatter();
            return;
        }

        double speed = Math.min(remaining, config.shardSpeed * (this.method_5799() ? config.shardWaterMultiplier : 1.0));
        class_243 movement = direction.method_1021(speed);
        class_243 start = this.method_19538();
        class_243 end = start.method_1019(movement);
        // Blocks are tested along the same segment, from the current position to the end of this
        // step.
        class_3965 blockHit = this.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        EntityHit entityHit = this.findEntityHit(owner, start, end);
        // This is a squared distance, so it compares directly with EntityHit.distanceSquared; a
        // block miss becomes Double.MAX_VALUE so that any entity hit wins.
        double blockDistance = blockHit.method_17783() == class_239.class_240.field_1332 ? start.method_1025(blockHit.method_17784()) : Double.MAX_VALUE;

        // Whichever of entity or block is hit first along the step wins.
        if (entityHit != null && entityHit.distanceSquared() < blockDistance)
        {
            this.embedInEntity(owner, entityHit.entity(), entityHit.position());
            return;
        }
        if (blockHit.method_17783() == class_239.class_240.field_1332)
        {
            // The impact point is pulled 0.06 back along the flight direction so the shard rests
            // just in front of the struck face.
            this.embedInBlock(blockHit.method_17784().method_1020(direction.method_1021(0.06)));
            return;
        }

        this.method_18799(movement);
        this.method_33574(end);
        // Since direction is unit length, this adds the clipped speed for the step.
        this.travelledDistance += movement.method_1033();
        this.field_6011.method_12778(TRAVELLED, (float)this.travelledDistance);
        if (this.travelledDistance >= config.shardRange)
        {
            this.shatter();
        }
    }

    private EntityHit findEntityHit(class_1309 owner, class_243 start, class_243 end)
    {
        // A coarse box around the step, padded by 0.28, collects candidates; each candidate's box,
        // padded by 0.18, is then tested exactly against the segment.
        class_238 sweep = new class_238(start, end).method_1014(0.28);
        EntityHit closest = null;
        for (class_1309 target : this.method_37908().method_8390(class_1309.class, sweep, candidate
                -> candidate.method_5805() && !candidate.method_7325() && candidate != owner))
        {
            Optional<class_243> hit = target.method_5829().method_1014(0.18).method_992(start, end);
            // A segment that starts inside a padded box yields no intersection, so containment of
            // the start counts as a hit at distance zero.
            if (hit.isEmpty() && !target.method_5829().method_1014(0.18).method_1006(start))
            {
                continue;
            }
            class_243 point = hit.orElse(start);
            double distance = start.method_1025(point);
            // The nearest hit by squared distance from the step start is kept; on a tie, the first
            // candidate found stays.
            if (closest == null || distance < closest.distanceSquared())
            {
                closest = new EntityHit(target, point, distance);
            }
        }
        return closest;
    }

    private class_1309 acquireHomingTarget(class_1309 owner, class_243 direction, double radius)
    {
        // A radius of zero or less turns target acquisition off entirely.
        if (radius <= 0.0)
        {
            return null;
        }
        class_238 area = this.method_5829().method_1014(radius);
        // Only targets in front of the shard are considered; the nearest one is chosen.
        class_1309 target = this.method_37908().method_8390(class_1309.class, area, candidate
                -> candidate.method_5805() && !candidate.method_7325() && candidate != owner
                && candidate.method_5829().method_1005().method_1020(this.method_19538()).method_1026(direction) > 0.0)
                .stream().min(Comparator.comparingDouble(this::method_5858)).orElse(null);
        if (target != null)
        {
            this.homingTargetUuid = target.method_5667();
            this.field_6011.method_12778(TARGET_ID, target.method_5628());
        }
        return target;
    }

    private class_1309 resolveHomingTarget()
    {
        if (this.homingTargetUuid == null || !(this.method_37908() instanceof class_3218 world))
        {
            return null;
        }
        class_1297 entity = world.method_14190(this.homingTargetUuid);
        // A target that has vanished, died or become a spectator is forgotten, and its tracked id
        // is reset to -1, so tickFlying searches again at once.
        if (!(entity instanceof class_1309 living) || !living.method_5805() || living.method_7325())
        {
            this.homingTargetUuid = null;
            this.field_6011.method_12778(TARGET_ID, -1);
            return null;
        }
        return living;
    }

    private void embedInEntity(class_1309 owner, class_1309 target, class_243 impact)
    {
        // Bypass the damage cooldown and cancel knockback by restoring the previous velocity.
        class_243 previousVelocity = target.method_18798();
        // The invulnerability timer is zeroed again after the hit, so this shard does not shield
        // the target from the next one.
        target.field_6008 = 0;
        // The cast holds because this runs only from the server-side tick.
        target.method_5643(ModDamageTypes.source((class_3218)owner.method_37908(), ModDamageTypes.BLOOD_SHARD, owner),
                (float)BloodManipulationConfig.current().shardDamage);
        target.field_6008 = 0;
        target.method_18799(previousVelocity);
        // The restored velocity is marked as changed so the cancelled knockback also reaches
        // clients.
        target.field_6037 = true;

        this.embeddedTargetUuid = target.method_5667();
        // The offset is taken from the target's position, not its box centre, to match how
        // tickEmbedded re-applies it.
        this.embeddedOffset = impact.method_1020(target.method_19538());
        this.field_6011.method_12778(EMBED_X, (float)this.embeddedOffset.field_1352);
        this.field_6011.method_12778(EMBED_Y, (float)this.embeddedOffset.field_1351);
        this.field_6011.method_12778(EMBED_Z, (float)this.embeddedOffset.field_1350);
        this.field_6011.method_12778(TARGET_ID, target.method_5628());
        this.method_33574(impact);
        this.method_18799(class_243.field_1353);
        this.setLifecycle(BloodShardLifecycle.EMBEDDED);
        this.playImpactSound(impact);
    }

    private void embedInBlock(class_243 impact)
    {
        this.method_33574(impact);
        this.method_18799(class_243.field_1353);
        this.setLifecycle(BloodShardLifecycle.EMBEDDED);
        this.playImpactSound(impact);
    }

    private void tickEmbedded()
    {
        this.embeddedTicks++;
        // Entity embeds follow their target and shatter early if it is gone or dead; block embeds
        // skip this and only wait out the timer.
        if (this.embeddedTargetUuid != null && this.method_37908() instanceof class_3218 world)
        {
            class_1297 target = world.method_14190(this.embeddedTargetUuid);
            if (!(target instanceof class_1309 living) || !living.method_5805())
            {
                this.shatter();
                return;
            }
            this.method_33574(target.method_19538().method_1019(this.embeddedOffset));
        }
        // embeddedTicks starts counting at embedding, so shardEmbeddingTicks is the longest time a
        // shard stays lodged.
        if (this.embeddedTicks >= BloodManipulationConfig.current().shardEmbeddingTicks)
        {
            this.shatter();
        }
    }

    public void updateFormationPosition(class_243 position, class_243 facing)
    {
        // Launched or embedded shards ignore formation updates, so late calls cannot pull them
        // back beside the owner.
        if (this.getLifecycle() == BloodShardLifecycle.FLYING || this.getLifecycle() == BloodShardLifecycle.EMBEDDED)
        {
            return;
        }
        this.method_33574(position);
        this.setFacing(facing);
        this.method_18799(class_243.field_1353);
    }

    public void launch(class_243 direction)
    {
        // A near-zero direction falls back to +Z, matching setFacing and getFacing.
        class_243 normalized = direction.method_1027() < 1.0e-6 ? new class_243(0.0, 0.0, 1.0) : direction.method_1029();
        this.setFacing(normalized);
        this.setLifecycle(BloodShardLifecycle.FLYING);
        this.method_18799(normalized.method_1021(BloodManipulationConfig.current().shardSpeed));
        if (this.method_37908() instanceof class_3218 world)
        {
            world.method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                    class_3417.field_14706, class_3419.field_15248, 0.45f, 1.35f + this.field_5974.method_43057() * 0.2f);
        }
    }

    public void shatter()
    {
        // A removed shard returns early, so repeated calls neither replay effects nor discard it
        // twice.
        if (this.method_31481())
        {
            return;
        }
        if (this.method_37908() instanceof class_3218 world)
        {
            PhysicalBloodEffects.shardShatter(world, this.method_19538());
            world.method_14199(class_2398.field_11209, this.method_23317(), this.method_23318(), this.method_23321(),
                    2, 0.08, 0.08, 0.08, 0.02);
            world.method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                    class_3417.field_15081, class_3419.field_15248, 0.35f, 0.75f + this.field_5974.method_43057() * 0.2f);
        }
        // Discarding happens on either side, while particles and sound come only from the server.
        this.method_31472();
    }

    private void playImpactSound(class_243 position)
    {
        if (this.method_37908() instanceof class_3218 world)
        {
            world.method_43128(null, position.field_1352, position.field_1351, position.field_1350,
                    class_3417.field_28033, class_3419.field_15248, 0.7f, 0.8f);
        }
    }

    /**
     * The 0.999 threshold tolerates float rounding in the progress value.
     */
    public boolean isMaterialized() { return this.field_6011.method_12789(FORMATION) >= 0.999f; }
    public float getFormationProgress() { return this.field_6011.method_12789(FORMATION); }
    public BloodShardLifecycle getLifecycle()
    {
        // Out-of-range values clamp to the nearest end, so 7 becomes EMBEDDED and -1 becomes
        // FORMING_TAP.
        int index = class_3532.method_15340(this.field_6011.method_12789(LIFECYCLE), 0, BloodShardLifecycle.values().length - 1);
        return BloodShardLifecycle.values()[index];
    }
    private void setLifecycle(BloodShardLifecycle lifecycle) { this.field_6011.method_12778(LIFECYCLE, lifecycle.ordinal()); }

    public class_243 getFormationOffset()
    {
        // Clients read the float tracked copy, while the server keeps the exact double.
        if (this.method_37908().method_8608())
        {
            return new class_243(this.field_6011.method_12789(OFFSET_X), this.field_6011.method_12789(OFFSET_Y), this.field_6011.method_12789(OFFSET_Z));
        }
        return this.formationOffset;
    }

    public void setFormationOffset(class_243 offset)
    {
        this.formationOffset = offset;
        this.field_6011.method_12778(OFFSET_X, (float)offset.field_1352);
        this.field_6011.method_12778(OFFSET_Y, (float)offset.field_1351);
        this.field_6011.method_12778(OFFSET_Z, (float)offset.field_1350);
    }

    public class_243 getEmbeddedOffset()
    {
        // This always reads the tracked floats, so it gives the same value on both sides.
        return new class_243(this.field_6011.method_12789(EMBED_X), this.field_6011.method_12789(EMBED_Y), this.field_6011.method_12789(EMBED_Z));
    }

    public float getTravelledDistance() { return this.field_6011.method_12789(TRAVELLED); }

    public class_243 getFacing()
    {
        class_243 facing = new class_243(this.field_6011.method_12789(DIRECTION_X), this.field_6011.method_12789(DIRECTION_Y), this.field_6011.method_12789(DIRECTION_Z));
        // The result is renormalized to absorb float rounding, with a zero vector falling back to
        // +Z.
        return facing.method_1027() < 1.0e-6 ? new class_243(0.0, 0.0, 1.0) : facing.method_1029();
    }

    private void setFacing(class_243 direction)
    {
        class_243 facing = direction.method_1027() < 1.0e-6 ? new class_243(0.0, 0.0, 1.0) : direction.method_1029();
        this.field_6011.method_12778(DIRECTION_X, (float)facing.field_1352);
        this.field_6011.method_12778(DIRECTION_Y, (float)facing.field_1351);
        this.field_6011.method_12778(DIRECTION_Z, (float)facing.field_1350);
    }

    public class_1309 getOwner()
    {
        // This always returns null on clients, and also when the owner is not loaded or is not a
        // living entity.
        if (this.ownerUuid == null || !(this.method_37908() instanceof class_3218 world))
        {
            return null;
        }
        class_1297 entity = world.method_14190(this.ownerUuid);
        return entity instanceof class_1309 living ? living : null;
    }

    public int getOwnerEntityId() { return this.field_6011.method_12789(OWNER_ID); }
    public int getTrackedTargetId() { return this.field_6011.method_12789(TARGET_ID); }

    // Turns by at most maximumAngle radians towards the desired direction.
    private static class_243 turnTowards(class_243 current, class_243 desired, double maximumAngle)
    {
        double angle = Math.acos(class_3532.method_15350(current.method_1029().method_1026(desired.method_1029()), -1.0, 1.0));
        if (angle <= maximumAngle || angle < 1.0e-5)
        {
            return desired.method_1029();
        }
        // The vectors are blended linearly with weight maximumAngle / angle and then renormalized,
        // so the actual turn falls a little short of the cap. Example: a 90° gap with a 30° cap
        // gives weights 2/3 and 1/3, which turns about 26.6°.
        return current.method_1029().method_1021(1.0 - maximumAngle / angle)
                .method_1019(desired.method_1029().method_1021(maximumAngle / angle))
                .method_1029();
    }

    @Override
    protected void method_5749(class_2487 nbt)
    {
        // Absent numeric keys read as zero. The lifecycle and formation are clamped, the facing
        // passes through setFacing, and every tracked mirror is rewritten from the loaded fields.
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.homingTargetUuid = nbt.method_25928("HomingTarget") ? nbt.method_25926("HomingTarget") : null;
        this.embeddedTargetUuid = nbt.method_25928("EmbeddedTarget") ? nbt.method_25926("EmbeddedTarget") : null;
        this.formationOffset = new class_243(nbt.method_10574("FormationX"), nbt.method_10574("FormationY"), nbt.method_10574("FormationZ"));
        this.embeddedOffset = new class_243(nbt.method_10574("EmbedX"), nbt.method_10574("EmbedY"), nbt.method_10574("EmbedZ"));
        this.travelledDistance = nbt.method_10574("Travelled");
        this.embeddedTicks = nbt.method_10550("EmbeddedTicks");
        this.formationTicks = nbt.method_10550("FormationTicks");
        int lifecycle = class_3532.method_15340(nbt.method_10550("Lifecycle"), 0, BloodShardLifecycle.values().length - 1);
        this.setLifecycle(BloodShardLifecycle.values()[lifecycle]);
        this.field_6011.method_12778(FORMATION, class_3532.method_15363(nbt.method_10583("Formation"), 0.05f, 1.0f));
        this.setFacing(new class_243(nbt.method_10574("DirectionX"), nbt.method_10574("DirectionY"), nbt.method_10574("DirectionZ")));
        this.setFormationOffset(this.formationOffset);
        this.field_6011.method_12778(EMBED_X, (float)this.embeddedOffset.field_1352);
        this.field_6011.method_12778(EMBED_Y, (float)this.embeddedOffset.field_1351);
        this.field_6011.method_12778(EMBED_Z, (float)this.embeddedOffset.field_1350);
        this.field_6011.method_12778(TRAVELLED, (float)this.travelledDistance);
    }

    @Override
    protected void method_5652(class_2487 nbt)
    {
        // UUIDs are written only when set, which matches the existence checks in the read method.
        if (this.ownerUuid != null) nbt.method_25927("Owner", this.ownerUuid);
        if (this.homingTargetUuid != null) nbt.method_25927("HomingTarget", this.homingTargetUuid);
        if (this.embeddedTargetUuid != null) nbt.method_25927("EmbeddedTarget", this.embeddedTargetUuid);
        nbt.method_10549("FormationX", this.formationOffset.field_1352);
        nbt.method_10549("FormationY", this.formationOffset.field_1351);
        nbt.method_10549("FormationZ", this.formationOffset.field_1350);
        nbt.method_10549("EmbedX", this.embeddedOffset.field_1352);
        nbt.method_10549("EmbedY", this.embeddedOffset.field_1351);
        nbt.method_10549("EmbedZ", this.embeddedOffset.field_1350);
        nbt.method_10549("Travelled", this.travelledDistance);
        nbt.method_10569("EmbeddedTicks", this.embeddedTicks);
        nbt.method_10569("FormationTicks", this.formationTicks);
        nbt.method_10569("Lifecycle", this.getLifecycle().ordinal());
        nbt.method_10548("Formation", this.getFormationProgress());
        // Facing is saved already normalized, as read back from tracked data.
        class_243 facing = this.getFacing();
        nbt.method_10549("DirectionX", facing.field_1352);
        nbt.method_10549("DirectionY", facing.field_1351);
        nbt.method_10549("DirectionZ", facing.field_1350);
    }

    /**
     * distanceSquared is measured from the start of the step, so it compares directly against the
     * block hit distance.
     */
    private record EntityHit(class_1309 entity, class_243 position, double distanceSquared) {}
}
