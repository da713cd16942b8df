// Stand-in for the game's PlayerSpawnS2CPacket (Minecraft 1.20.1, intermediary name class_2613).
package net.minecraft;

import java.util.UUID;

public class class_2613 implements class_2596<class_2602> {
    private final int field_12017;
    private final UUID field_12015;
    private final double field_12014;
    private final double field_12013;
    private final double field_12021;
    private final byte field_12020;
    private final byte field_12019;

    public class_2613(class_1657 player) {
        this.field_12017 = player.method_5628();
        this.field_12015 = player.method_5667();
        this.field_12014 = player.method_23317();
        this.field_12013 = player.method_23318();
        this.field_12021 = player.method_23321();
        // The cast truncates toward zero where the game floors, so -2 degrees gives -1 rather than
        // -2.
        this.field_12020 = (byte) (int) (player.method_36454() * 256.0F / 360.0F);
        this.field_12019 = (byte) (int) (player.method_36455() * 256.0F / 360.0F);
    }

    public int id() { return field_12017; }
    public UUID uuid() { return field_12015; }
    public double x() { return field_12014; }
    public double y() { return field_12013; }
    public double z() { return field_12021; }
    public byte yaw() { return field_12020; }
    public byte pitch() { return field_12019; }
    @Override public void method_11054(class_2602 listener) { listener.onPlayerSpawn(this); }
}
