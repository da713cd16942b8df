// Stand-in for the game's ProjectileEntity (Minecraft 1.20.1, intermediary name class_1676).
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 implements class_8046 {
    private UUID ownerUuid;
    private class_1297 owner;
    private boolean leftOwner;
    private boolean shot;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 entity) {
        if (entity != null) {
            this.ownerUuid = entity.method_5667();
            this.owner = entity;
        }
    }

    @Override
    public class_1297 method_24921() {
        if (owner != null && !owner.method_31481()) return owner;
        if (ownerUuid != null && this.method_37908() instanceof class_3218 world) {
            this.owner = world.method_14190(ownerUuid);
            return owner;
        }
        return null;
    }

    /** Its first tick lets the world hear it was shot, by its owner. */
    @Override
    public void method_5773() {
        if (!shot) {
            shot = true;
            this.method_37908().method_32888(class_5712.PROJECTILE_SHOOT, this.method_19538(), new class_5712.class_7397(this.method_24921(), null));
        }
        super.method_5773();
    }

    /** Aims along (x, y, z) at the speed, spread by the divergence, and faces that way. */
    public void method_7485(double x, double y, double z, float speed, float divergence) {
        class_243 direction = new class_243(x, y, z).method_1029();
        class_243 velocity = direction.method_1031(
                this.field_5974.method_43059() * 0.0075 * divergence,
                this.field_5974.method_43059() * 0.0075 * divergence,
                this.field_5974.method_43059() * 0.0075 * divergence).method_1021(speed);
        this.method_18799(velocity);
        double horizontal = velocity.method_37267();
        this.method_36456((float) (Math.atan2(velocity.field_1352, velocity.field_1350) * 180.0 / Math.PI));
        this.method_36457((float) (Math.atan2(velocity.field_1351, horizontal) * 180.0 / Math.PI));
        this.field_5982 = this.method_36454();
        this.field_6004 = this.method_36455();
    }

    public void method_24919(class_1297 shooter, float pitch, float yaw, float roll, float speed, float divergence) {
        float x = -(float) Math.sin(yaw * 0.017453292F) * (float) Math.cos(pitch * 0.017453292F);
        float y = -(float) Math.sin((pitch + roll) * 0.017453292F);
        float z = (float) Math.cos(yaw * 0.017453292F) * (float) Math.cos(pitch * 0.017453292F);
        this.method_7485(x, y, z, speed, divergence);
        class_243 shooterVelocity = shooter.method_18798();
        this.method_18799(this.method_18798().method_1031(shooterVelocity.field_1352, shooter.method_24828() ? 0.0 : shooterVelocity.field_1351, shooterVelocity.field_1350));
    }

    /**
     * The game also emits a projectile-land game event after an entity or block hit; this stub
     * emits none.
     */
    protected void method_7488(class_239 hitResult) {
        if (hitResult instanceof class_3966 entityHit) this.method_7454(entityHit);
        else if (hitResult instanceof class_3965 blockHit && hitResult.method_17783() != class_239.class_240.field_1333) this.method_24920(blockHit);
    }

    protected void method_7454(class_3966 entityHitResult) { }
    /**
     * Empty here; the game passes the hit to the struck block's state so that the block can react
     * to the projectile.
     */
    protected void method_24920(class_3965 blockHitResult) { }

    protected boolean method_26958(class_1297 entity) {
        if (!entity.method_7325() && entity.method_5805() && entity.method_5863()) {
            class_1297 shooter = this.method_24921();
            return shooter == null || leftOwner || !shooter.method_5794(entity);
        }
        return false;
    }

    /** Moves one tick along the velocity and hands the first block or entity hit to onCollision. */
    protected void moveAndCollide() {
        // The game counts the owner as left only when no entity near the path shares the owner's
        // root vehicle; this stub checks only the owner's own box.
        if (!leftOwner) {
            class_1297 shooter = this.method_24921();
            leftOwner = shooter == null || !this.method_5829().method_18804(this.method_18798()).method_1014(1.0).method_994(shooter.method_5829());
        }
        class_243 start = this.method_19538();
        class_243 velocity = this.method_18798();
        class_243 end = start.method_1019(velocity);
        class_239 hit = this.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (hit != null && hit.method_17783() != class_239.class_240.field_1333) end = hit.method_17784();
        class_3966 entityHit = class_1675.method_18077(this.method_37908(), this, start, end,
                this.method_5829().method_18804(velocity).method_1014(1.0), this::method_26958);
        if (entityHit != null) hit = entityHit;
        if (hit != null && hit.method_17783() != class_239.class_240.field_1333 && !this.method_31481()) this.method_7488(hit);
        this.method_5814(this.method_23317() + velocity.field_1352, this.method_23318() + velocity.field_1351, this.method_23321() + velocity.field_1350);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
        if (leftOwner) nbt.method_10556("LeftOwner", true);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_25928("Owner")) {
            this.ownerUuid = nbt.method_25926("Owner");
            this.owner = null;
        }
        this.leftOwner = nbt.method_10577("LeftOwner");
    }
}
