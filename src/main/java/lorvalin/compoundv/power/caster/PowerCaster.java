/*
 * Lets power code treat players and mobs alike through one living entity on the server side. The
 * entity and its world are fixed at construction. The only mutable state is the locked target,
 * held as a UUID and resolved through the world on every lockedTarget call. Aiming and tracking
 * are handed to MobAimController for mobs and worked out directly from the eye positions for other
 * entities. Subclasses supply power, resources and toxicity, and may override the notification,
 * animation and position hooks, which default to no-ops or the base checks.
 */
package lorvalin.compoundv.power.caster;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.mob.MobAimController;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/** Shared identity, lock/aim, power ownership, and action resource facade for players and mobs. */
public abstract class PowerCaster {
    private final class_1309 entity;
    private UUID lockedTargetUuid;

    protected PowerCaster(class_1309 entity) {
        // Null or client-side entities are rejected here, so world() can cast without checking
        // again.
        if (!(entity != null && entity.method_37908() instanceof class_3218)) throw new IllegalArgumentException("PowerCaster requires a server-side living entity");
        this.entity = entity;
    }

    public final class_1309 entity() { return entity; }
    public final class_3218 world() { return (class_3218) entity.method_37908(); }
    public final UUID uuid() { return entity.method_5667(); }
    public final int entityId() { return entity.method_5628(); }
    public final boolean alive() { return entity.method_5805() && !entity.method_31481(); }
    /**
     * Mobs and players go to separate SafeModeManager overloads; any other living entity reports
     * false.
     */
    public final boolean safeMode() { if(entity instanceof class_1308 mob)return SafeModeManager.isEnabled(mob);if(entity instanceof class_1657 player)return SafeModeManager.isEnabled(player);return false; }
    public final boolean canModifyBlocks() { return SafeModeManager.canModifyBlocks(entity); }
    public final boolean has(Power power) { return PowerAbilityAccess.has(entity, power); }
    public abstract Power effectivePower();
    public final class_243 eyePos() { return entity.method_33571(); }
    public final class_243 rotationVector() { return entity.method_5828(1.0f).method_1029(); }
    /**
     * Only the UUID is kept, not the entity; null clears the lock.
     */
    public final void lockTarget(class_1309 target) { lockedTargetUuid=target==null?null:target.method_5667(); }
    public final UUID lockedTargetUuid() { return lockedTargetUuid; }
    /**
     * Returns null when the UUID finds nothing, or finds something that is not living, not alive
     * or in another world. The UUID stays stored, so a target that turns up again resolves once
     * more.
     */
    public final class_1309 lockedTarget() { if(lockedTargetUuid==null)return null; class_1297 e=world().method_14190(lockedTargetUuid); return e instanceof class_1309 living&&living.method_5805()&&living.method_37908()==world()?living:null; }
    /**
     * For non-mobs, the aim runs from eye position to the target's eye position. It falls back to
     * rotationVector when there is no target or the offset is under the 1.0E-8 threshold, so a
     * near-zero vector is never normalized.
     */
    public final class_243 aimDirection() {
        if(entity instanceof class_1308 mob)return MobAimController.currentDirection(mob);
        class_1309 target=lockedTarget(); if(target==null)return rotationVector(); class_243 d=target.method_33571().method_1020(eyePos()); return d.method_1027()<1.0E-8?rotationVector():d.method_1029();
    }
    /**
     * Turns the caster toward the locked target by at most maxDegrees per call on each axis; mobs
     * go through MobAimController.track instead.
     */
    public final void trackLockedTarget(double maxDegrees) {
        class_1309 target=lockedTarget(); if(target==null)return;
        if(entity instanceof class_1308 mob){MobAimController.track(mob,target,maxDegrees);return;}
        class_243 d=target.method_33571().method_1020(eyePos()); if(d.method_1027()<1.0E-8)return;
        // Yaw is taken from the horizontal offset (z, x) converted to degrees by 180/π, minus 90.
        // Pitch is taken from the vertical offset against the horizontal distance, and negated.
        float desiredYaw=(float)(class_3532.method_15349(d.field_1350,d.field_1352)*180.0/Math.PI)-90.0f; float desiredPitch=(float)-(class_3532.method_15349(d.field_1351,Math.sqrt(d.field_1352*d.field_1352+d.field_1350*d.field_1350))*180.0/Math.PI);
        // For example, maxDegrees 120 gives yawLimit 120 and pitchLimit 90. A negative value gives
        // 0 on both axes, so the caster does not turn.
        float yawLimit=class_3532.method_15363((float)maxDegrees,0.0f,180.0f); float pitchLimit=class_3532.method_15363((float)maxDegrees,0.0f,90.0f);
        // The yaw error is wrapped before clamping so the turn goes the short way. For example,
        // current 170 and desired -170 give an error of 20 rather than -340, which a limit of 10
        // cuts to 10.
        entity.method_36456(entity.method_36454()+class_3532.method_15363(class_3532.method_15393(desiredYaw-entity.method_36454()),-yawLimit,yawLimit));
        if(entity instanceof class_1308){entity.method_5636(entity.method_36454());}
        entity.method_5847(entity.method_36454());
        entity.method_36457(entity.method_36455()+class_3532.method_15363(class_3532.method_15393(desiredPitch-entity.method_36455()),-pitchLimit,pitchLimit));
    }
    /**
     * The default requires block-modification permission plus the world's own position check;
     * PlayerPowerCaster replaces the second half.
     */
    public boolean canModifyAt(class_2338 pos) { return canModifyBlocks()&&world().method_8621().method_11952(pos); }
    public abstract PowerResourceStore resources();
    public abstract double toxicity();
    public boolean isPlayer() { return false; }
    /**
     * For non-players, notifications and animation requests are dropped silently.
     */
    public void notify(class_2561 message,boolean actionBar) {}
    public void startAnimation(String id) {}
    public void stopAnimation(String id) {}
}
