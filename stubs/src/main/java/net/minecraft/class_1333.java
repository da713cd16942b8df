// Stand-in for the game's LookControl (Minecraft 1.20.1, intermediary name class_1333).
package net.minecraft;

public class class_1333 {
    protected final class_1308 field_6359;
    protected float field_6358;
    protected float field_6357;
    protected int field_6361;
    protected double field_6360;
    protected double field_6356;
    protected double field_6362;

    public class_1333(class_1308 entity) {
        this.field_6359 = entity;
    }

    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        this.method_6230(entity.method_23317(), entity.method_23320(), entity.method_23321(), maxYawChange, maxPitchChange);
    }

    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        this.field_6360 = x;
        this.field_6356 = y;
        this.field_6362 = z;
        this.field_6358 = maxYawChange;
        this.field_6357 = maxPitchChange;
        this.field_6361 = 2;
    }

    /** Turns the head toward the point looked at, for two ticks after each call to look. */
    public void method_6231() {
        // With no look pending this stub does nothing; the game's LookControl instead eases the
        // head yaw back toward the body yaw by up to 10 degrees each tick.
        if (field_6361 <= 0) return;
        field_6361--;
        double dx = field_6360 - field_6359.method_23317();
        double dy = field_6356 - field_6359.method_23320();
        double dz = field_6362 - field_6359.method_23321();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
        field_6359.field_6241 = step(field_6359.field_6241, yaw, field_6358);
        field_6359.method_36457(step(field_6359.method_36455(), pitch, field_6357));
    }

    private static float step(float from, float to, float max) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, delta));
    }
}
