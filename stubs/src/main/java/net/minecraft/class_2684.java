// Stand-in for the game's EntityS2CPacket (Minecraft 1.20.1, intermediary name class_2684).
package net.minecraft;

/** A relative move or rotation of an entity (deltas in 1/4096 blocks). */
public class class_2684 implements class_2596<class_2602> {
    protected final int id;
    protected final short deltaX;
    protected final short deltaY;
    protected final short deltaZ;
    protected final byte yaw;
    protected final byte pitch;
    protected final boolean onGround;
    protected final boolean rotate;
    protected final boolean positionChanged;

    protected class_2684(int id, short deltaX, short deltaY, short deltaZ, byte yaw, byte pitch, boolean onGround, boolean rotate, boolean positionChanged) {
        this.id = id; this.deltaX = deltaX; this.deltaY = deltaY; this.deltaZ = deltaZ; this.yaw = yaw; this.pitch = pitch;
        this.onGround = onGround; this.rotate = rotate; this.positionChanged = positionChanged;
    }

    public class_1297 method_11645(class_1937 world) { return world.method_8469(id); }
    public class_243 delta() { return new class_243(deltaX / 4096.0, deltaY / 4096.0, deltaZ / 4096.0); }
    @Override public void method_11054(class_2602 listener) { listener.method_11155(this); }
}
