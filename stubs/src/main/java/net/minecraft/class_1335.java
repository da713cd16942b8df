// Stand-in for the game's MoveControl (Minecraft 1.20.1, intermediary name class_1335).
package net.minecraft;

public class class_1335 {
    protected final class_1308 field_6371;
    protected double field_6370;
    protected double field_6369;
    protected double field_6367;
    protected double field_6372;
    protected boolean moving;

    public class_1335(class_1308 entity) {
        this.field_6371 = entity;
    }

    public boolean method_6241() { return moving; }
    public double method_6242() { return field_6372; }

    public void method_6239(double x, double y, double z, double speed) {
        this.field_6370 = x;
        this.field_6369 = y;
        this.field_6367 = z;
        this.field_6372 = speed;
        this.moving = true;
    }

    /** Turns toward the target and walks at the set speed; jumps when the target is a step up. */
    public void method_6240() {
        if (!moving) {
            field_6371.method_5930(0.0F);
            return;
        }
        moving = false;
        double dx = field_6370 - field_6371.method_23317();
        double dz = field_6367 - field_6371.method_23321();
        double dy = field_6369 - field_6371.method_23318();
        double horizontal = dx * dx + dz * dz;
        if (horizontal + dy * dy < 2.5E-7) {
            field_6371.method_5930(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        field_6371.method_36456(this.method_6238(field_6371.method_36454(), yaw, 90.0F));
        field_6371.method_6125((float) (field_6372 * field_6371.method_26825(class_5134.field_23719)));
        // The game jumps once the rise exceeds the step height alone, or when the block ahead
        // stands above the feet; here the rise must exceed at least one block.
        if (dy > Math.max(1.0F, field_6371.method_49476()) && horizontal < Math.max(1.0F, field_6371.method_17681())) {
            field_6371.method_5993().method_6233();
        }
    }

    protected float method_6238(float from, float to, float max) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        delta = Math.max(-max, Math.min(max, delta));
        float result = from + delta;
        if (result < 0.0F) result += 360.0F;
        else if (result > 360.0F) result -= 360.0F;
        return result;
    }
}
