// Stand-in for the game's EntitySpawnS2CPacket (Minecraft 1.20.1, intermediary name class_2604).
package net.minecraft;

import java.util.UUID;

/** An entity came into a player's view: its type, network id, UUID, place, rotation and velocity. */
public class class_2604 implements class_2596<class_2602> {
    private final int id;
    private final UUID uuid;
    private final class_1299<?> entityType;
    private final double x;
    private final double y;
    private final double z;
    private final byte yaw;
    private final byte pitch;
    private final class_243 velocity;

    public class_2604(class_1297 entity) {
        this.id = entity.method_5628();
        this.uuid = entity.method_5667();
        this.entityType = entity.method_5864();
        this.x = entity.method_23317();
        this.y = entity.method_23318();
        this.z = entity.method_23321();
        // The cast truncates toward zero where the game floors, so -2 degrees gives -1 rather than
        // -2.
        this.yaw = (byte) (int) (entity.method_36454() * 256.0F / 360.0F);
        this.pitch = (byte) (int) (entity.method_36455() * 256.0F / 360.0F);
        // Kept as is, unlike the game, which clamps each component to ±3.9.
        this.velocity = entity.method_18798();
    }

    public int id() { return id; }
    public UUID uuid() { return uuid; }
    public class_1299<?> entityType() { return entityType; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public byte yaw() { return yaw; }
    public byte pitch() { return pitch; }
    public class_243 velocity() { return velocity; }
    @Override public void method_11054(class_2602 listener) { listener.onEntitySpawn(this); }
}
