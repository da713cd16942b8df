// Stand-in for the game's ParticleS2CPacket (Minecraft 1.20.1, intermediary name class_2675).
package net.minecraft;

public class class_2675 implements class_2596<class_2602> {
    private final class_2394 parameters;
    private final boolean longDistance;
    private final double x;
    private final double y;
    private final double z;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final float speed;
    private final int count;

    public class_2675(class_2394 parameters, boolean longDistance, double x, double y, double z, float offsetX, float offsetY, float offsetZ, float speed, int count) {
        this.parameters = parameters; this.longDistance = longDistance; this.x = x; this.y = y; this.z = z;
        this.offsetX = offsetX; this.offsetY = offsetY; this.offsetZ = offsetZ; this.speed = speed; this.count = count;
    }

    public class_2394 parameters() { return parameters; }
    public boolean longDistance() { return longDistance; }
    public class_243 pos() { return new class_243(x, y, z); }
    public class_243 offset() { return new class_243(offsetX, offsetY, offsetZ); }
    public float speed() { return speed; }
    public int count() { return count; }
    @Override public void method_11054(class_2602 listener) { listener.onParticle(this); }
}
