// Stand-in for the game's EntityVelocityUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2743).
package net.minecraft;

public class class_2743 implements class_2596<class_2602> {
    private final int id;
    private final class_243 velocity;

    public class_2743(class_1297 entity) { this(entity.method_5628(), entity.method_18798()); }
    public class_2743(int id, class_243 velocity) {
        this.id = id;
        // The game sends each axis as a short of 1/8000 blocks per tick, clamped to 3.9.
        this.velocity = new class_243(clamp(velocity.field_1352), clamp(velocity.field_1351), clamp(velocity.field_1350));
    }
    private static double clamp(double v) { return Math.round(class_3532.method_15350(v, -3.9, 3.9) * 8000.0) / 8000.0; }

    public int method_11818() { return id; }
    public class_243 velocity() { return velocity; }
    @Override public void method_11054(class_2602 listener) { listener.method_11132(this); }
}
