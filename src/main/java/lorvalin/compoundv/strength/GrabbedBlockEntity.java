/*
 * Represents a block that a living holder has picked up and that can later be thrown or dropped.
 * The block state, holder id, tier, heat, thrown and tumbling flags and spin axis live in tracked
 * data. The holder and thrower UUIDs, launch riders, reentry intensity, cooking progress and a
 * free-tick counter are kept only in fields and NBT. While a holder is alive in the same world,
 * each server tick hands control to GrabbedBlockManager.tickHeld; otherwise the block releases
 * itself and runs its own motion. launch and release both end the held correction before clearing
 * the holder, and impacts, landings and damage go back to GrabbedBlockManager.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.flight.FlightAerodynamicsNetworking;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

public final class GrabbedBlockEntity extends class_1297 {
    /**
     * The block state travels as the integer from class_2248.method_9507, and getBlockState turns
     * it back with method_9531.
     */
    private static final class_2940<Integer> BLOCK_STATE = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HOLDER_ID = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TIER = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HEAT = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> THROWN = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> TUMBLING = class_2945.method_12791(GrabbedBlockEntity.class, class_2943.field_13323);
    /**
     * Horizontal spin axis components, set from GrabThrowMechanics.spinFor at launch; they default
     * to X 1 and Z 0.
     */
    private static final class_2940<Float> SPIN_AXIS_X = class_2945.method_12791(GrabbedBlockEntity.class,
            class_2943.field_13320);
    private static final class_2940<Float> SPIN_AXIS_Z = class_2945.method_12791(GrabbedBlockEntity.class,
            class_2943.field_13320);

    /**
     * Holder identity by UUID, paired with HOLDER_ID's numeric id; isHeldBy accepts a match on
     * either.
     */
    private UUID holderUuid;
    /**
     * Block-entity data carried with the block, or null when there is none.
     */
    private class_2487 blockEntityNbt;
    private UUID throwerUuid;
    private float reentryIntensity;
    private float cookingProgress;
    /**
     * Server ticks spent without a live holder; launch and release reset it to 0. It gates
     * launch-rider protection, the thrown lifetime and the 600-tick fallback to placeOrDrop.
     */
    private int freeTicks;
    /**
     * UUIDs of the riders passed to launch, checked by isProtectedLaunchRider during the first
     * free ticks.
     */
    private final Set<UUID> launchRiders = new HashSet<>();

    public GrabbedBlockEntity(class_1299<? extends GrabbedBlockEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Constructor for a freshly grabbed block. setHolder also resets any throw state, and the
     * final call sets the method_5875 flag to true even when holder is null.
     */
    public GrabbedBlockEntity(class_3218 world, class_2680 state, class_1309 holder, GrabTier tier, class_2487 blockEntityNbt) {
        this(ModEntities.GRABBED_BLOCK, world);
        setBlockState(state);
        setHolder(holder);
        setTier(tier);
        this.blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.method_10553();
        method_5875(true);
    }

    @Override
    protected void method_5693() {
        // Defaults: the default state of class_2246.field_10340, no holder (-1), the first tier,
        // no heat, not thrown, and a spin axis along X.
        field_6011.method_12784(
                BLOCK_STATE,
                class_2248.method_9507(class_2246.field_10340.method_9564())
        );
        field_6011.method_12784(HOLDER_ID, -1);
        field_6011.method_12784(TIER, GrabTier.LEVEL_1.ordinal());
        field_6011.method_12784(HEAT, 0.0f);
        field_6011.method_12784(THROWN, false);
        field_6011.method_12784(TUMBLING, false);
        field_6011.method_12784(SPIN_AXIS_X, 1.0f);
        field_6011.method_12784(SPIN_AXIS_Z, 0.0f);
    }

    public class_2680 getBlockState() {
        return class_2248.method_9531(field_6011.method_12789(BLOCK_STATE));
    }

    public void setBlockState(class_2680 state) {
        field_6011.method_12778(
                BLOCK_STATE,
                class_2248.method_9507(state)
        );
    }

    public int getHolderId() {
        return field_6011.method_12789(HOLDER_ID);
    }

    public GrabTier getTier() {
        // Clamps the stored ordinal into 0..length-1, so a value of 9 read from NBT yields the
        // last tier instead of an index error.
        return GrabTier.values()[class_3532.method_15340(field_6011.method_12789(TIER), 0, GrabTier.values().length - 1)];
    }

    public float getHeat() {
        return field_6011.method_12789(HEAT);
    }

    public void setHeat(float heat) {
        // Heat stays in 0..1; launch seeds it from reentry intensity, and the tick lowers it when
        // the block is slow.
        field_6011.method_12778(HEAT, class_3532.method_15363(heat, 0.0f, 1.0f));
    }

    public UUID getHolderUuid() {
        return holderUuid;
    }

    public class_2487 getBlockEntityNbt() {
        return blockEntityNbt == null ? null : blockEntityNbt.method_10553();
    }

    public boolean isThrown() {
        return field_6011.method_12789(THROWN);
    }

    public boolean isTumbling() {
        return field_6011.method_12789(TUMBLING);
    }

    public float getSpinAxisX() {
        return field_6011.method_12789(SPIN_AXIS_X);
    }

    public float getSpinAxisZ() {
        return field_6011.method_12789(SPIN_AXIS_Z);
    }

    public float getReentryIntensity() {
        return reentryIntensity;
    }

    /**
     * Returns the thrower only if its UUID resolves, on a server world, to a living entity still
     * in this world; otherwise null is passed on to impact search.
     */
    public class_1309 getThrower() {
        return throwerUuid != null && method_37908() instanceof class_3218 world && world.method_14190(throwerUuid) instanceof class_1309 living
                && living.method_37908() == world
                ? living
                : null;
    }

    public float getCookingProgress() {
        return cookingProgress;
    }

    public void setCookingProgress(float value) {
        cookingProgress = Math.max(0.0f, value);
    }

    /**
     * Taking a holder cancels any throw: flags, riders, thrower and reentry intensity reset, and a
     * null holder sets HOLDER_ID to -1. Unlike release, it leaves velocity, heat and freeTicks
     * untouched.
     */
    public void setHolder(class_1309 holder) {
        holderUuid = holder == null ? null : holder.method_5667();
        field_6011.method_12778(HOLDER_ID, holder == null ? -1 : holder.method_5628());
        field_6011.method_12778(THROWN, false);
        field_6011.method_12778(TUMBLING, false);
        launchRiders.clear();
        throwerUuid = null;
        reentryIntensity = 0.0f;
        method_5875(holder != null);
    }

    public void setTier(GrabTier tier) {
        field_6011.method_12778(TIER, tier.ordinal());
    }

    public void launch(class_1309 thrower, GrabThrowMechanics.Launch launch, Iterable<? extends class_1309> riders) {
        // Must run before the holder is cleared, because endHeldCorrection only sends when a
        // holder is still recorded.
        endHeldCorrection();
        holderUuid = null;
        field_6011.method_12778(HOLDER_ID, -1);
        field_6011.method_12778(THROWN, true);
        GrabThrowMechanics.Spin spin = GrabThrowMechanics.spinFor(launch.direction());
        field_6011.method_12778(TUMBLING, spin.enabled());
        field_6011.method_12778(SPIN_AXIS_X, spin.axisX());
        field_6011.method_12778(SPIN_AXIS_Z, spin.axisZ());
        launchRiders.clear();
        for (class_1309 rider : riders) {
            launchRiders.add(rider.method_5667());
        }
        throwerUuid = thrower.method_5667();
        // reentryIntensity keeps the raw value while setHeat clamps it: 1.4 gives heat 1.0 but
        // reentryIntensity 1.4.
        reentryIntensity = launch.reentryIntensity();
        setHeat(reentryIntensity);
        freeTicks = 0;
        method_5875(false);
        method_18799(launch.velocity());
        field_6007 = true;
        field_6037 = true;
        FlightAerodynamicsNetworking.broadcast(this, getHeat(), launch.velocity());
        // The trail lasts as long as the thrown lifetime, and at least 1 tick even if the config
        // is 0 or negative.
        GrabThrowTrailNetworking.broadcast(this, Math.max(1, GeneralConfig.current().thrownEntityLifetimeTicks));
    }

    /**
     * True only while freeTicks is at most 4 after a launch, and only for listed riders; it is
     * passed to findFirstImpact as its filter.
     */
    public boolean isProtectedLaunchRider(class_1309 entity) {
        return isThrown() && freeTicks <= 4 && launchRiders.contains(entity.method_5667());
    }

    /**
     * Drops the block where it is: it clears held and thrown state, zeroes velocity and heat, and
     * restarts freeTicks. The aerodynamics broadcast is sent only off the client.
     */
    public void release() {
        endHeldCorrection();
        holderUuid = null;
        field_6011.method_12778(HOLDER_ID, -1);
        field_6011.method_12778(THROWN, false);
        field_6011.method_12778(TUMBLING, false);
        launchRiders.clear();
        throwerUuid = null;
        reentryIntensity = 0.0f;
        freeTicks = 0;
        method_5875(false);
        method_18799(class_243.field_1353);
        setHeat(0.0f);
        if (!method_37908().method_8608()) {
            FlightAerodynamicsNetworking.broadcast(this, 0.0f, class_243.field_1353);
        }
    }

    /**
     * Server-only; sends the released notice only while a holder is recorded by UUID or id, so a
     * block that is already free sends nothing.
     */
    private void endHeldCorrection() {
        if (!method_37908().method_8608() && (holderUuid != null || getHolderId() >= 0)) {
            GrabPositionNetworking.broadcastReleased(this);
        }
    }

    /**
     * Both entities must share a world; then a match on either UUID or numeric id counts, so a
     * side with only HOLDER_ID can still match.
     */
    public boolean isHeldBy(class_1297 entity) {
        return entity != null
                && entity.method_37908() == method_37908()
                && (holderUuid != null && holderUuid.equals(entity.method_5667()) || getHolderId() >= 0 && getHolderId() == entity.method_5628());
    }

    /**
     * Symmetric: true when either argument is a grabbed block held by the other.
     */
    public static boolean isHolderPair(class_1297 first, class_1297 second) {
        return first instanceof GrabbedBlockEntity block && block.isHeldBy(second)
                || second instanceof GrabbedBlockEntity secondBlock && secondBlock.isHeldBy(first);
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // On the server, while not removed, damage handling goes to GrabbedBlockManager.damage;
        // otherwise the method just reports true.
        if (!method_37908().method_8608() && !method_31481()) {
            return GrabbedBlockManager.damage(this, source, amount);
        }
        return true;
    }

    /**
     * Only the server runs the logic below; the client does the base tick alone.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().method_8608()) return;

        if (!(method_37908() instanceof class_3218 world)) return;
        // The holder counts only if its UUID resolves to a living entity.
        class_1309 holder = holderUuid == null || !(world.method_14190(holderUuid) instanceof class_1309 living) ? null : living;
        if (holder != null && holder.method_5805() && holder.method_37908() == world) {
            GrabbedBlockManager.tickHeld(holder, this);
            return;
        }
        // A holder that is gone, dead or in another world unlinks once here; release zeroes
        // freeTicks, so the increment below makes it 1.
        if (holderUuid != null) release();

        freeTicks++;
        // With a lifetime of 40, the 41st free tick ends the throw. Velocity is saved and restored
        // because release zeroes it.
        if (isThrown() && freeTicks > Math.max(1, GeneralConfig.current().thrownEntityLifetimeTicks)) {
            class_243 remainingMotion = method_18798();
            release();
            method_18799(remainingMotion);
        }
        // before is the velocity ahead of drag and is handed to impact handling; the old box and
        // position feed carryStandingEntities.
        class_243 before = method_18798();
        class_238 previousBox = method_5829();
        class_243 previousPosition = method_19538();
        // Air drag plus a light gravity pull each tick
        method_18799(before.method_18805(0.98, 0.98, 0.98).method_1031(0.0, -0.04, 0.0));
        // A thrown block sweeps from its box center along this tick's velocity. On a hit, the
        // impact point lowered by half of method_17682 becomes its position, and the tick ends
        // before normal movement.
        if (isThrown()) {
            class_243 center = method_5829().method_1005();
            CopiedStrengthAbilityMechanics.LaunchImpact impact = CopiedStrengthAbilityMechanics.findFirstImpact(
                    world, this, getThrower(), center, center.method_1019(method_18798()), center, this::isProtectedLaunchRider);
            if (impact != null) {
                method_33574(impact.position().method_1023(0.0, method_17682() * 0.5, 0.0));
                GrabbedBlockManager.impact(this, before);
                return;
            }
        }
        method_5784(class_1313.field_6308, method_18798());
        // Free blocks carry riders by the actual displacement after collisions, not by the
        // requested velocity.
        if (!isThrown()) carryStandingEntities(previousBox, method_19538().method_1020(previousPosition));
        // A thrown block impacts when field_5976 or field_5992 is set; a free block is placed or
        // dropped on ground or after 600 free ticks.
        if (isThrown() && (field_5976 || field_5992)) GrabbedBlockManager.impact(this, before);
        else if (!isThrown() && (method_24828() || freeTicks > 600)) GrabbedBlockManager.placeOrDrop(this);
        // Heat drops by 0.01 per tick only while squared speed is below 0.65²; from 1.0 it takes
        // 100 slow ticks to reach 0.
        if (getHeat() > 0.0f && method_18798().method_1027() < 0.65 * 0.65) setHeat(getHeat() - 0.01f);
        // Aerodynamics state goes out on even ticks only, and not once the block is removed.
        if (!method_31481() && field_6012 % 2 == 0) {
            FlightAerodynamicsNetworking.broadcast(this, getHeat(), method_18798());
        }
    }

    /**
     * Snaps the block to the target with zero velocity and moves standing entities by the same
     * offset.
     */
    public void moveHeldTo(class_243 desired) {
        class_243 old = method_19538();
        class_238 previousBox = method_5829();
        method_33574(desired);
        method_18799(class_243.field_1353);
        carryStandingEntities(previousBox, desired.method_1020(old));
    }

    private void carryStandingEntities(class_238 previousBox, class_243 delta) {
        // Moves whose squared length is below 1e-8 carry nothing.
        if (delta.method_1027() < 1.0e-8) return;
        // The search box is the old box moved by delta, grown 0.05 sideways and 0.12 vertically,
        // then lifted 0.08; dead entities, entities with field_5960 set, and the holder are
        // skipped.
        class_238 top = previousBox.method_18804(delta).method_1009(0.05, 0.12, 0.05).method_989(0.0, 0.08, 0.0);
        for (class_1297 entity : method_37908().method_8333(this, top, candidate -> candidate.method_5805()
                && !candidate.field_5960 && !isHeldBy(candidate))) {
            class_238 other = entity.method_5829();
            // An entity was standing if its bottom lay within 0.15 of the old top and it
            // overlapped the old footprint in X and Z. Standing entities move by delta; others now
            // overlapping the block get method_5697 from it instead.
            boolean wasStanding = other.field_1322 >= previousBox.field_1325 - 0.15
                    && other.field_1322 <= previousBox.field_1325 + 0.15
                    && other.field_1320 > previousBox.field_1323 && other.field_1323 < previousBox.field_1320
                    && other.field_1324 > previousBox.field_1321 && other.field_1321 < previousBox.field_1324;
            if (wasStanding) entity.method_5784(class_1313.field_6309, delta);
            else if (other.method_994(method_5829())) entity.method_5697(this);
        }
    }

    @Override
    public boolean method_30948() {
        return true;
    }

    @Override
    public boolean method_5810() {
        return true;
    }

    /**
     * The holder is excluded here and in method_5697 so the block does not collide with or push
     * the entity carrying it.
     */
    @Override
    public boolean method_30949(class_1297 other) {
        return !isHeldBy(other) && super.method_30949(other);
    }

    @Override
    public void method_5697(class_1297 other) {
        if (!isHeldBy(other)) super.method_5697(other);
    }

    @Override
    public boolean method_5863() {
        return true;
    }

    /**
     * Missing keys read as 0 or false, except SpinAxisX, which falls back to 1. Reentry intensity
     * is clamped to 0..1 here, and method_5875 follows whether a holder UUID was stored.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
        field_6011.method_12778(BLOCK_STATE, nbt.method_10550("BlockState"));
        field_6011.method_12778(TIER, nbt.method_10550("GrabTier"));
        setHeat(nbt.method_10583("Heat"));
        cookingProgress = nbt.method_10583("Cooking");
        field_6011.method_12778(THROWN, nbt.method_10577("Thrown"));
        field_6011.method_12778(TUMBLING, nbt.method_10577("Tumbling"));
        field_6011.method_12778(SPIN_AXIS_X, nbt.method_10545("SpinAxisX") ? nbt.method_10583("SpinAxisX") : 1.0f);
        field_6011.method_12778(SPIN_AXIS_Z, nbt.method_10583("SpinAxisZ"));
        reentryIntensity = class_3532.method_15363(nbt.method_10583("ReentryIntensity"), 0.0f, 1.0f);
        throwerUuid = nbt.method_25928("Thrower") ? nbt.method_25926("Thrower") : null;
        freeTicks = nbt.method_10550("FreeTicks");
        holderUuid = nbt.method_25928("Holder") ? nbt.method_25926("Holder") : null;
        blockEntityNbt = nbt.method_10545("BlockEntity") ? nbt.method_10562("BlockEntity") : null;
        method_5875(holderUuid != null);
    }

    /**
     * Thrower, Holder and BlockEntity are written only when non-null, and the reader maps their
     * absence back to null.
     */
    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10569("BlockState", field_6011.method_12789(BLOCK_STATE));
        nbt.method_10569("GrabTier", field_6011.method_12789(TIER));
        nbt.method_10548("Heat", getHeat());
        nbt.method_10548("Cooking", cookingProgress);
        nbt.method_10556("Thrown", isThrown());
        nbt.method_10556("Tumbling", isTumbling());
        nbt.method_10548("SpinAxisX", getSpinAxisX());
        nbt.method_10548("SpinAxisZ", getSpinAxisZ());
        nbt.method_10548("ReentryIntensity", reentryIntensity);
        if (throwerUuid != null) nbt.method_25927("Thrower", throwerUuid);
        nbt.method_10569("FreeTicks", freeTicks);
        if (holderUuid != null) nbt.method_25927("Holder", holderUuid);
        if (blockEntityNbt != null) {
            nbt.method_10566("BlockEntity", blockEntityNbt.method_10553());
        }
    }
}
