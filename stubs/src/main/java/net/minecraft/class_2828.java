// Stand-in for the game's PlayerMoveC2SPacket (Minecraft 1.20.1, intermediary name class_2828).
package net.minecraft;

public abstract class class_2828 implements class_2596<class_2792> {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final float yaw;
    protected final float pitch;
    protected final boolean onGround;
    protected final boolean changePosition;
    protected final boolean changeLook;

    protected class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean changePosition, boolean changeLook) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.onGround = onGround;
        this.changePosition = changePosition; this.changeLook = changeLook;
    }

    public boolean changesPosition() { return changePosition; }
    public boolean changesLook() { return changeLook; }
    /**
     * Returns the stored coordinates even when the packet carries no position (zeros for
     * class_2831), where the game's getters take a fallback that they return in that case.
     */
    public class_243 pos() { return new class_243(x, y, z); }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public boolean onGround() { return onGround; }
    @Override public void method_11054(class_2792 listener) { listener.method_12063(this); }

    /** Position, rotation and footing: what the client sends each tick. */
    public static class class_2830 extends class_2828 {
        public class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround) { super(x, y, z, yaw, pitch, onGround, true, true); }
    }

    public static class class_2831 extends class_2828 {
        public class_2831(float yaw, float pitch, boolean onGround) { super(0.0, 0.0, 0.0, yaw, pitch, onGround, false, true); }
    }
}
