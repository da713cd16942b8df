/*
 * Keeps an invulnerable mob with gravity, AI and collision switched off attached to its owner's
 * hand, and moves it each server tick according to a mode held in synced tracker data. The begin*
 * calls and returnToIdle switch the mode. The per-tick method then dispatches to one tick*
 * routine, which computes a goal point, steps toward it with stepTowards, and changes mode or
 * reports to BloodManipulationManager on arrival, hit or target loss. Owner and target are held as
 * UUIDs and resolved through the server world each tick. Their numeric ids, the hand side,
 * extension and wrap progress are mirrored into tracker data for clients. Every mode change goes
 * through setMode, which also restarts actionTicks.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/** Physical blood connector driven by a server-side lash state machine. */
public final class BloodTendrilEntity extends class_1314 {
    /**
     * Synced tracker entries: OWNER_ID and TARGET_ID hold numeric entity ids, with -1 meaning
     * none, and MODE holds a BloodTendrilMode ordinal.
     */
    private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TARGET_ID = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MODE = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> LEFT_HAND = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13323);
    /**
     * EXTENSION rises from 0 to 1 during SPAWNING; WRAP_PROGRESS rises from 0 to 1 only while
     * LATCHED and is cleared on any other mode.
     */
    private static final class_2940<Float> EXTENSION = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13320);
    private static final class_2940<Float> WRAP_PROGRESS = class_2945.method_12791(BloodTendrilEntity.class, class_2943.field_13320);

    /**
     * The Extension and WrapProgress keys are written as inline literals in both save and load, so
     * both places must change together.
     */
    private static final String OWNER_UUID_KEY = "OwnerUuid";
    private static final String TARGET_UUID_KEY = "TargetUuid";
    private static final String LEFT_HAND_KEY = "LeftHand";
    private static final String MODE_KEY = "Mode";
    private static final String TARGET_X_KEY = "TargetX";
    private static final String TARGET_Y_KEY = "TargetY";
    private static final String TARGET_Z_KEY = "TargetZ";

    /**
     * The UUIDs are the saved identities; the tracker ids are derived from them and are not saved.
     */
    private UUID ownerUuid;
    private UUID targetUuid;
    /**
     * Lash destination in world coordinates, set by beginLash and saved, so a reloaded POINTING or
     * LASHING tendril keeps its aim.
     */
    private class_243 targetPoint = class_243.field_1353;
    /**
     * Ticks since the last mode change; it is incremented before dispatch, so the first tick in a
     * new mode sees 1.
     */
    private int actionTicks;
    /**
     * Prevents a second onLashHit within one lash; only beginLash clears it.
     */
    private boolean lashHasHit;

    public BloodTendrilEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        // Gravity, AI and collision are turned off so that the position set each tick is not
        // disturbed; the tick reapplies these settings.
        this.method_5875(true);
        this.method_5977(true);
        this.field_5960 = true;
        this.field_6194 = 0;
    }

    /**
     * Max health 20, movement speed 0 and knockback resistance 1.
     */
    public static class_5132.class_5133 createAttributes() { return class_1308.method_26828().method_26868(class_5134.field_23716, 20.0).method_26868(class_5134.field_23719, 0.0).method_26868(class_5134.field_23718, 1.0); }
    /**
     * Must run before the first server tick, because without an owner UUID the tick breaks the
     * tendril at once. It starts in SPAWNING at zero extension, placed at the chosen hand and
     * facing the owner's yaw and pitch.
     */
    public void initialize(class_1309 owner, boolean leftHand) { ownerUuid = owner.method_5667(); field_6011.method_12778(OWNER_ID, owner.method_5628()); field_6011.method_12778(LEFT_HAND, leftHand); field_6011.method_12778(EXTENSION, 0F); field_6011.method_12778(WRAP_PROGRESS, 0F); setMode(BloodTendrilMode.SPAWNING); class_243 origin = BloodManipulationManager.handPosition(owner, leftHand); method_5808(origin.field_1352, origin.field_1351, origin.field_1350, owner.method_36454(), owner.method_36455()); }
    /**
     * False for a null owner or an uninitialised tendril.
     */
    public boolean isOwnedBy(class_1309 owner) { return owner != null && ownerUuid != null && ownerUuid.equals(owner.method_5667()); }
    /**
     * No AI goals are registered; all movement comes from the tick routines.
     */
    @Override protected void method_5959() {}
    /**
     * Defaults before initialize are no owner, no target, RETRACTING mode and zero extension.
     */
    @Override protected void method_5693() { super.method_5693(); field_6011.method_12784(OWNER_ID, -1); field_6011.method_12784(TARGET_ID, -1); field_6011.method_12784(MODE, BloodTendrilMode.RETRACTING.ordinal()); field_6011.method_12784(LEFT_HAND, false); field_6011.method_12784(EXTENSION, 0F); field_6011.method_12784(WRAP_PROGRESS, 0F); }

    /**
     * aimedTarget may be null, and then only firstLivingHit can find a hit along the sweep.
     */
    public void beginLash(class_243 targetPoint, class_1309 aimedTarget) {
        this.targetPoint = targetPoint;
        targetUuid = aimedTarget == null ? null : aimedTarget.method_5667();
        field_6011.method_12778(TARGET_ID, aimedTarget == null ? -1 : aimedTarget.method_5628());
        actionTicks = 0;
        lashHasHit = false;
        setMode(BloodTendrilMode.POINTING);
    }
    /**
     * target must be non-null; lashHasHit is left unchanged here.
     */
    public void beginSeeking(class_1309 target) { targetUuid = target.method_5667(); field_6011.method_12778(TARGET_ID, target.method_5628()); actionTicks = 0; setMode(BloodTendrilMode.SEEKING); }
    /**
     * RETRACTING pulls the tendril into the hand and removes it on arrival, whereas returnToIdle
     * sends it to the idle tip and keeps it.
     */
    public void beginRetracting() { targetUuid = null; field_6011.method_12778(TARGET_ID, -1); setMode(BloodTendrilMode.RETRACTING); }
    public void returnToIdle() { targetUuid = null; field_6011.method_12778(TARGET_ID, -1); setMode(BloodTendrilMode.RETURNING); }

    /**
     * Physics state is reapplied on both sides before the client returns; all mode logic runs only
     * on the server.
     */
    @Override public void method_5773() {
        super.method_5773();
        method_5875(true);
        method_18799(class_243.field_1353);
        field_5960 = true;
        field_6017 = 0F;
        if (method_37908().method_8608()) return;
        class_1309 owner = getOwner();
        // Losing the owner, the owner's life or the BLOOD_MANIPULATION power shatters the tendril
        // instead of retracting it.
        if (owner == null || !owner.method_5805() || !PowerAbilityAccess.has(owner, ModPowers.BLOOD_MANIPULATION)) { forceBreak(); return; }
        // Refreshes the synced owner id, which stays -1 after loading from NBT until this line
        // runs.
        field_6011.method_12778(OWNER_ID, owner.method_5628());
        actionTicks += 1;
        switch (getTendrilMode()) {
            case SPAWNING -> tickSpawning(owner);
            // The idle tip is computed from age times 0.08, so the idle pose drifts continuously
            // over time.
            case IDLE -> method_33574(BloodManipulationManager.idleTip(owner, isLeftHand(), this.field_6012 * 0.08));
            case POINTING -> tickPointing(owner);
            case LASHING -> tickLashing(owner);
            case SEEKING -> tickSeeking(owner);
            case LATCHED -> tickLatched(owner);
            case RETURNING -> tickReturning(owner);
            case RETRACTING -> tickRetracting(owner);
        }
    }

    private void tickSpawning(class_1309 owner) {
        // Extension grows by 1/spawnTicks per tick, for example about 0.1 per tick when spawnTicks
        // is 10.
        float extension = Math.min(1F, getExtension() + 1F / BloodManipulationConfig.current().spawnTicks);
        field_6011.method_12778(EXTENSION, extension);
        // Smoothstep e*e*(3-2e) maps 0.25 to 0.15625 and 0.5 to 0.5, so the tip eases out of the
        // hand toward the moving idle pose.
        double eased = extension * extension * (3D - 2D * extension);
        class_243 origin = BloodManipulationManager.handPosition(owner, isLeftHand());
        class_243 idle = BloodManipulationManager.idleTip(owner, isLeftHand(), this.field_6012 * 0.08);
        method_33574(origin.method_35590(idle, eased));
        if (extension >= 1F) setMode(BloodTendrilMode.IDLE);
    }

    /**
     * The tip draws back along the target direction, at most 1.25 blocks from the hand, moving at
     * most 0.7 per tick. A target 5 blocks away puts the tip 1.25 blocks along that line; a target
     * 0.5 away puts it on the target itself.
     */
    private void tickPointing(class_1309 owner) {
        class_243 origin = BloodManipulationManager.handPosition(owner, isLeftHand());
        class_243 delta = targetPoint.method_1020(origin);
        // A target on the hand gives no direction to normalise, so the lash is abandoned.
        if (delta.method_1027() < 1.0E-6D) { returnToIdle(); return; }
        class_243 pointingTip = origin.method_1019(delta.method_1029().method_1021(Math.min(1.25D, delta.method_1033())));
        method_33574(stepTowards(method_19538(), pointingTip, 0.7D));
        // Once pointTicks ticks have passed the lash fires, and setMode restarts actionTicks for
        // the LASHING timeout.
        if (actionTicks >= BloodManipulationConfig.current().pointTicks) setMode(BloodTendrilMode.LASHING);
    }

    private void tickLashing(class_1309 owner) {
        // The swept segment from the old to the new position is tested, so a step longer than a
        // target cannot skip over it.
        class_243 from = method_19538();
        class_243 next = stepTowards(from, targetPoint, BloodManipulationConfig.current().lashSpeed);
        class_1309 intended = getTargetEntity();
        // The aimed target wins if its box, grown by 0.38, is crossed by the segment; otherwise
        // the entity nearest the segment is used.
        class_1309 hit = intersectsSweep(intended, from, next) ? intended : firstLivingHit(owner, from, next);
        method_33574(next);
        // A hit, arriving within 0.2 blocks (0.04 squared) or lashing for more than 30 ticks each
        // end the lash by returning to idle.
        if (hit != null && !lashHasHit) {
            lashHasHit = true;
            BloodManipulationManager.onLashHit(owner, hit);
            returnToIdle();
        } else if (next.method_1025(targetPoint) <= 0.04D || actionTicks > 30) {
            returnToIdle();
        }
    }

    private void tickSeeking(class_1309 owner) {
        class_1309 target = getTargetEntity();
        if (target == null || !target.method_5805() || ButcherManager.cannotLatch(owner, target) || beyondMaximumRange(owner, target)) {
            // The UUID is copied first because returnToIdle clears targetUuid before onTargetLost
            // is told which target was lost.
            UUID lostUuid = targetUuid;
            returnToIdle();
            BloodManipulationManager.onTargetLost(owner, lostUuid);
            return;
        }
        class_243 anchor = BloodManipulationManager.targetAnchor(target, isLeftHand());
        class_243 next = stepTowards(method_19538(), anchor, BloodManipulationConfig.current().travelSpeed);
        method_33574(next);
        // Latches within 0.3 blocks of the anchor (0.09 squared). The mode changes before
        // onLatched runs, so isLatchedTo is already true inside it.
        if (next.method_1025(anchor) <= 0.09D) { setMode(BloodTendrilMode.LATCHED); BloodManipulationManager.onLatched(owner, target); }
    }

    private void tickLatched(class_1309 owner) {
        class_1309 target = getTargetEntity();
        if (target == null || !target.method_5805() || ButcherManager.cannotLatch(owner, target) || beyondMaximumRange(owner, target)) {
            UUID lostUuid = targetUuid;
            returnToIdle();
            BloodManipulationManager.onTargetLost(owner, lostUuid);
            return;
        }
        // Wrap progress rises 0.12 per tick and reaches 1 on the ninth tick, going from 0.96 to
        // 1.08, which is clamped to 1. The tip is pinned to the anchor rather than stepped.
        field_6011.method_12778(WRAP_PROGRESS, Math.min(1F, getWrapProgress() + 0.12F));
        method_33574(BloodManipulationManager.targetAnchor(target, isLeftHand()));
    }

    /**
     * Compares the squared distance between bounding-box centres with the squared range; a range
     * of 16 allows up to 256.
     */
    private static boolean beyondMaximumRange(class_1309 owner, class_1309 target) {
        double range = BloodManipulationConfig.current().tendrilRange;
        return owner.method_5829().method_1005().method_1025(target.method_5829().method_1005()) > range * range;
    }
    /**
     * Settles into IDLE within about 0.158 blocks of the idle tip (0.025 squared).
     */
    private void tickReturning(class_1309 owner) { class_243 idle = BloodManipulationManager.idleTip(owner, isLeftHand(), this.field_6012 * 0.08); class_243 next = stepTowards(method_19538(), idle, BloodManipulationConfig.current().retractSpeed); method_33574(next); if (next.method_1025(idle) <= 0.025D) setMode(BloodTendrilMode.IDLE); }
    /**
     * Discards the tendril once it is within the same distance of the hand, without the shatter
     * effect that forceBreak plays.
     */
    private void tickRetracting(class_1309 owner) { class_243 origin = BloodManipulationManager.handPosition(owner, isLeftHand()); class_243 next = stepTowards(method_19538(), origin, BloodManipulationConfig.current().retractSpeed); method_33574(next); if (next.method_1025(origin) <= 0.025D) method_31472(); }

    /**
     * Candidates are living non-spectators, other than the owner and other tendrils, inside the
     * segment box grown by 0.45. Only the one whose centre lies nearest the segment is tested,
     * against max(0.45, width/2 + 0.28): 0.58 for width 0.6 and 0.45 for width 0.2.
     */
    private class_1309 firstLivingHit(class_1309 owner, class_243 from, class_243 to) {
        class_238 area = new class_238(from, to).method_1014(0.45D);
        return method_37908().<class_1309>method_8390(class_1309.class, area, entity -> entity.method_5805() && entity != owner && !(entity instanceof BloodTendrilEntity) && !entity.method_7325()).stream().min(Comparator.comparingDouble(entity -> distanceToSegmentSquared(entity.method_5829().method_1005(), from, to))).filter(entity -> distanceToSegmentSquared(entity.method_5829().method_1005(), from, to) <= Math.pow(Math.max(0.45D, entity.method_17681() * 0.5D + 0.28D), 2D)).orElse(null);
    }

    /**
     * Projects the point onto the segment, clamps the fraction to 0..1 and returns the squared
     * distance. For the segment (0,0,0)-(4,0,0), the point (2,1,0) gives 1, and (-1,0,0) clamps to
     * the start and also gives 1.
     */
    private static double distanceToSegmentSquared(class_243 point, class_243 start, class_243 end) { class_243 segment = end.method_1020(start); double length = segment.method_1027(); if (length < 1.0E-8D) return point.method_1025(start); double t = Math.max(0D, Math.min(1D, point.method_1020(start).method_1026(segment) / length)); return point.method_1025(start.method_1019(segment.method_1021(t))); }
    /**
     * Moves at most speed along the line and snaps to the goal once within one step, so arrival
     * checks can be met exactly; from 2 blocks away at speed 0.5 it moves 0.5.
     */
    private static class_243 stepTowards(class_243 from, class_243 to, double speed) { class_243 delta = to.method_1020(from); double distance = delta.method_1033(); return distance <= speed || distance < 1.0E-8D ? to : from.method_1019(delta.method_1021(speed / distance)); }
    /**
     * Returns null on clients, when the UUID is unset, or when the entity is not loaded or not
     * living.
     */
    private class_1309 getOwner() { if (ownerUuid == null || !(method_37908() instanceof class_3218 world)) return null; class_1297 entity = world.method_14190(ownerUuid); return entity instanceof class_1309 living ? living : null; }
    private class_1309 getTargetEntity() { if (targetUuid == null || !(method_37908() instanceof class_3218 world)) return null; class_1297 entity = world.method_14190(targetUuid); return entity instanceof class_1309 living ? living : null; }

    public int getOwnerEntityId() { return field_6011.method_12789(OWNER_ID); }
    public boolean isLeftHand() { return field_6011.method_12789(LEFT_HAND); }
    public BloodTendrilMode getTendrilMode() { return BloodTendrilMode.fromOrdinal(field_6011.method_12789(MODE)); }
    public float getExtension() { return field_6011.method_12789(EXTENSION); }
    public float getWrapProgress() { return field_6011.method_12789(WRAP_PROGRESS); }
    public int getTargetEntityId() { return field_6011.method_12789(TARGET_ID); }
    /**
     * target must be non-null.
     */
    public boolean isLatchedTo(class_1309 target) { return getTendrilMode() == BloodTendrilMode.LATCHED && targetUuid != null && targetUuid.equals(target.method_5667()); }
    public boolean method_30948() { return false; }
    public boolean method_5732() { return false; }
    /**
     * Returns false for every damage source, so attacks do not hurt the tendril.
     */
    @Override public boolean method_5643(class_1282 source, float amount) { return false; }
    /**
     * An already removed tendril is left alone, so the shatter plays once. The shatter spans from
     * the owner's hand, or from the tendril itself when the owner cannot be resolved.
     */
    public void forceBreak() {
        if (method_31481()) return;
        if (method_37908() instanceof class_3218 world) {
            class_1309 owner = getOwner();
            class_243 origin = owner == null ? method_19538() : BloodManipulationManager.handPosition(owner, isLeftHand());
            PhysicalBloodEffects.tendrilShatter(world, origin, method_19538());
        }
        method_31472();
    }
    /**
     * Entering any mode other than LATCHED clears wrap progress.
     */
    private void setMode(BloodTendrilMode mode) { field_6011.method_12778(MODE, mode.ordinal()); if (mode != BloodTendrilMode.LATCHED) field_6011.method_12778(WRAP_PROGRESS, 0F); actionTicks = 0; }
    /**
     * Hits if the segment crosses the target box grown by 0.38, or ends inside it.
     */
    private static boolean intersectsSweep(class_1309 target, class_243 from, class_243 to) { return target != null && target.method_5805() && (target.method_5829().method_1014(0.38D).method_992(from, to).isPresent() || target.method_5829().method_1014(0.38D).method_1006(to)); }
    /**
     * Tracker ids are not saved; they are rebuilt from the UUIDs on the next server tick.
     */
    @Override public void method_5652(class_2487 nbt) { super.method_5652(nbt); if (ownerUuid != null) nbt.method_25927(OWNER_UUID_KEY, ownerUuid); if (targetUuid != null) nbt.method_25927(TARGET_UUID_KEY, targetUuid); nbt.method_10556(LEFT_HAND_KEY, isLeftHand()); nbt.method_10569(MODE_KEY, getTendrilMode().ordinal()); nbt.method_10548("Extension", getExtension()); nbt.method_10548("WrapProgress", getWrapProgress()); nbt.method_10549(TARGET_X_KEY, targetPoint.field_1352); nbt.method_10549(TARGET_Y_KEY, targetPoint.field_1351); nbt.method_10549(TARGET_Z_KEY, targetPoint.field_1350); }
    /**
     * setMode runs before extension and wrap are restored because it clears wrap progress. A
     * missing Extension loads as 1, and an out-of-range Mode loads as IDLE.
     */
    @Override public void method_5749(class_2487 nbt) { super.method_5749(nbt); ownerUuid = nbt.method_25928(OWNER_UUID_KEY) ? nbt.method_25926(OWNER_UUID_KEY) : null; targetUuid = nbt.method_25928(TARGET_UUID_KEY) ? nbt.method_25926(TARGET_UUID_KEY) : null; field_6011.method_12778(LEFT_HAND, nbt.method_10577(LEFT_HAND_KEY)); setMode(BloodTendrilMode.fromOrdinal(nbt.method_10550(MODE_KEY))); field_6011.method_12778(EXTENSION, nbt.method_10545("Extension") ? nbt.method_10583("Extension") : 1F); field_6011.method_12778(WRAP_PROGRESS, nbt.method_10545("WrapProgress") ? nbt.method_10583("WrapProgress") : 0F); targetPoint = new class_243(nbt.method_10574(TARGET_X_KEY), nbt.method_10574(TARGET_Y_KEY), nbt.method_10574(TARGET_Z_KEY)); }
}
