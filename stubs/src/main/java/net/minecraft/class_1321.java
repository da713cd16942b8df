// Stand-in for the game's TameableEntity (Minecraft 1.20.1, intermediary name class_1321).
package net.minecraft;

import java.util.UUID;

public abstract class class_1321 extends class_1429 implements class_8046 {
    private UUID ownerUuid;
    private boolean sitting;
    private boolean inSittingPose;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    public UUID method_6139() { return ownerUuid; }
    public void method_6174(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
    /**
     * Here tamed just means an owner UUID is set; the game's TameableEntity reads a separate tamed
     * flag, set by setTamed, whatever the owner.
     */
    public boolean method_6181() { return ownerUuid != null; }

    @Override
    public class_1309 method_24921() {
        if (ownerUuid == null) return null;
        class_1657 player = this.method_37908().method_18470(ownerUuid);
        return player;
    }

    public boolean method_6171(class_1309 entity) { return entity.method_5667().equals(ownerUuid); }
    public boolean method_24345() { return sitting; }
    public void method_24346(boolean sitting) { this.sitting = sitting; }
    public boolean method_6172() { return inSittingPose; }
    public void method_6179(boolean inSittingPose) { this.inSittingPose = inSittingPose; }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (ownerUuid != null) nbt.method_25927("Owner", ownerUuid);
        nbt.method_10556("Sitting", sitting);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_25928("Owner")) ownerUuid = nbt.method_25926("Owner");
        sitting = nbt.method_10577("Sitting");
        inSittingPose = sitting;
    }
}
