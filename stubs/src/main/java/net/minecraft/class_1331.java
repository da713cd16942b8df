// Stand-in for the game's FlightMoveControl (Minecraft 1.20.1, intermediary name class_1331).
package net.minecraft;

public class class_1331 extends class_1335 {
    private final int maxPitchChange;
    private final boolean noGravity;

    public class_1331(class_1308 entity, int maxPitchChange, boolean noGravity) {
        super(entity);
        this.maxPitchChange = maxPitchChange;
        this.noGravity = noGravity;
    }

    /** Flies straight toward the target: turns, then sets the forward and upward speeds. */
    @Override
    public void method_6240() {
        if (!moving) {
            if (!noGravity) field_6371.method_5875(false);
            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
            return;
        }
        moving = false;
        field_6371.method_5875(true);
        double dx = field_6370 - field_6371.method_23317();
        double dy = field_6369 - field_6371.method_23318();
        double dz = field_6367 - field_6371.method_23321();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        field_6371.method_36456(this.method_6238(field_6371.method_36454(), yaw, 90.0F));
        float speed = (float) (field_6372 * field_6371.method_26825(field_6371.method_24828() ? class_5134.field_23719 : class_5134.field_23720));
        field_6371.method_6125(speed);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float pitch = (float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI);
        field_6371.method_36457(this.method_6238(field_6371.method_36455(), pitch, maxPitchChange));
        field_6371.method_5976(dy > 0.0 ? speed : -speed);
    }
}
