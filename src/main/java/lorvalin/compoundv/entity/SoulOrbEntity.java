/*
 * An orb that waits in place for an optional number of hover ticks and then steers toward one
 * player, reporting the result to NecromancerManager. Capture completes when the orb is within one
 * block of the player's middle. It is cancelled if the player is gone, removed, spectating or
 * dead, or once 200 ticks pass after the hover. On the client the orb only emits a particle each
 * tick. The target, echo id and hover length are saved to NBT.
 */
package lorvalin.compoundv.entity;

import lorvalin.compoundv.necromancer.NecromancerManager;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public class SoulOrbEntity extends class_1297 {
    /**
     * Null means there is no target; the orb then discards itself on its first tick after the
     * hover without cancelling anything.
     */
    private UUID targetPlayerUuid;
    /**
     * -1 means there is no echo, and cancellation is only reported for ids of 0 or more.
     */
    private int echoId = -1;
    /**
     * Number of ticks the orb is held still; the 200-tick timeout counts from the end of this
     * period.
     */
    private int hoverTicks;

    public SoulOrbEntity(class_1299<? extends SoulOrbEntity> type, class_1937 world) {
        super(type, world);
    }

    public SoulOrbEntity(class_1937 world, double x, double y, double z) {
        this(world, x, y, z, null);
    }

    public SoulOrbEntity(class_1937 world, double x, double y, double z, class_1657 targetPlayer) {
        this(world, x, y, z, targetPlayer, -1, 0);
    }

    public SoulOrbEntity(class_1937 world, double x, double y, double z, class_1657 targetPlayer, int echoId, int hoverTicks) {
        super(ModEntities.SOUL_ORB, world);
        this.method_5814(x, y, z);
        this.method_5834(true);
        this.targetPlayerUuid = targetPlayer == null ? null : targetPlayer.method_5667();
        this.echoId = echoId;
        // A negative hover length becomes 0, so chasing starts at once.
        this.hoverTicks = Math.max(0, hoverTicks);
    }

    @Override
    protected void method_5693() {
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // The client only draws a particle 0.25 above the orb, while all movement and capture
        // logic runs on the server.
        if (this.method_37908().field_9236) {
            this.method_37908().method_8406(class_2398.field_11207, this.method_23317(), this.method_23318() + 0.25, this.method_23321(), 0.0, 0.0, 0.0);
            return;
        }

        // Velocity is zeroed while the orb's age is below the hover length.
        if (this.field_6012 < this.hoverTicks) {
            this.method_18799(class_243.field_1353);
            return;
        }
        // With 20 hover ticks, the orb times out at age 221.
        if (this.field_6012 > this.hoverTicks + 200) {
            if (this.echoId >= 0 && this.targetPlayerUuid != null) {
                NecromancerManager.cancelEchoCapture(this.echoId, this.targetPlayerUuid);
            }
            this.method_31472();
            return;
        }

        class_1657 targetPlayer = targetPlayerUuid == null ? null : this.method_37908().method_18470(this.targetPlayerUuid);
        if (targetPlayer == null || targetPlayer.method_31481() || targetPlayer.method_7325() || !targetPlayer.method_5805()) {
            if (this.echoId >= 0 && this.targetPlayerUuid != null) {
                NecromancerManager.cancelEchoCapture(this.echoId, this.targetPlayerUuid);
            }
            this.method_31472();
            return;
        }

        // Aims at the player's mid-height rather than the feet.
        class_243 targetPos = targetPlayer.method_19538().method_1031(0.0, targetPlayer.method_17682() / 2.0, 0.0);
        class_243 dir = targetPos.method_1020(this.method_19538());
        double dist = dir.method_1033();
        if (dist < 1.0) {
            NecromancerManager.completeEchoCapture(this.echoId, this.targetPlayerUuid);
            this.method_31472();
            return;
        }

        // Here dist is at least 1, so the scale is 1 and dir becomes a unit vector.
        dir = dir.method_1029().method_1021(Math.min(dist, 1.0));
        // Keeps 85% of the old velocity and adds 15% of the unit direction, so steady speed
        // approaches 0.15 / 0.15 = 1 block per tick.
        this.method_18799(this.method_18798().method_1021(0.85).method_1019(dir.method_1021(0.15)));
        this.method_5784(class_1313.field_6308, this.method_18798());
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        this.echoId = nbt.method_10550("EchoId");
        this.hoverTicks = Math.max(0, nbt.method_10550("HoverTicks"));
        // The target is only read when a UUID was stored; otherwise it stays null.
        this.targetPlayerUuid = nbt.method_25928("TargetPlayer") ? nbt.method_25926("TargetPlayer") : null;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10569("EchoId", this.echoId);
        nbt.method_10569("HoverTicks", this.hoverTicks);
        // A null target is not written, so loading leaves it null.
        if (this.targetPlayerUuid != null) {
            nbt.method_25927("TargetPlayer", this.targetPlayerUuid);
        }
    }
}
