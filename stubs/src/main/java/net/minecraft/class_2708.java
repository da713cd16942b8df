// Stand-in for the game's PlayerPositionLookS2CPacket (Minecraft 1.20.1, intermediary name class_2708): the server moves the player, with its exact angles.
package net.minecraft;

public class class_2708 implements class_2596<class_2602> {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public class_2708(double x, double y, double z, float yaw, float pitch) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    @Override public void method_11054(class_2602 listener) { listener.onPlayerPositionLook(this); }
}
