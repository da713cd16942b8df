// Stand-in for the game's EntityPositionS2CPacket (Minecraft 1.20.1, intermediary name class_2777).
package net.minecraft;

public class class_2777 implements class_2596<class_2602> {
    private final int field_12705;
    private final double field_12703;
    private final double field_12702;
    private final double field_12701;
    private final byte field_12707;
    private final byte field_12706;
    private final boolean onGround;

    public class_2777(class_1297 entity) {
        this.field_12705 = entity.method_5628();
        this.field_12703 = entity.method_23317();
        this.field_12702 = entity.method_23318();
        this.field_12701 = entity.method_23321();
        this.field_12707 = (byte) (int) (entity.method_36454() * 256.0F / 360.0F);
        this.field_12706 = (byte) (int) (entity.method_36455() * 256.0F / 360.0F);
        this.onGround = entity.method_24828();
    }

    public int method_11916() { return field_12705; }
    public double x() { return field_12703; }
    public double y() { return field_12702; }
    public double z() { return field_12701; }
    public byte yaw() { return field_12707; }
    public byte pitch() { return field_12706; }
    public boolean onGround() { return onGround; }
    @Override public void method_11054(class_2602 listener) { listener.method_11086(this); }
}
