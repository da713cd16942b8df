// Stand-in for the game's EndCrystalEntity (Minecraft 1.20.1, intermediary name class_1511).
package net.minecraft;

public class class_1511 extends class_1297 {
    private class_2338 beamTarget;
    private boolean showBottom = true;
    public int field_7034;

    public class_1511(class_1299<? extends class_1511> type, class_1937 world) {
        super(type, world);
    }

    public class_1511(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6110, world);
        this.method_5814(x, y, z);
    }

    public void method_6837(class_2338 beamTarget) { this.beamTarget = beamTarget; }
    public class_2338 method_6838() { return beamTarget; }
    public void method_6839(boolean showBottom) { this.showBottom = showBottom; }
    public boolean method_6836() { return showBottom; }

    @Override
    public void method_5773() {
        super.method_5773();
        this.field_7034++;
    }

    @Override
    public boolean method_5863() { return true; }

    /** Any hit breaks the crystal with an explosion, as the game does. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // The game ignores hits whose attacker is the dragon; this stub breaks for those too.
        if (this.method_5679(source)) return false;
        if (!this.method_31481() && !this.method_37908().field_9236) {
            this.method_5650(class_1297.class_5529.field_26998);
            // The game's blast names the crystal and attacker as its source, and then tells the
            // dragon fight; here neither happens.
            if (!isExplosion(source)) {
                this.method_37908().method_8537(null, this.method_23317(), this.method_23318(), this.method_23321(), 6.0F, false, class_1937.class_7867.field_40888);
            }
        }
        return true;
    }

    private static boolean isExplosion(class_1282 source) {
        return source.method_48793().method_40230().map(key -> key.method_29177().method_12832().contains("explosion")).orElse(false);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (beamTarget != null) nbt.method_10544("BeamTarget", beamTarget.method_10063());
        nbt.method_10556("ShowBottom", showBottom);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("BeamTarget")) beamTarget = class_2338.method_10092(nbt.method_10537("BeamTarget"));
        if (nbt.method_10545("ShowBottom")) showBottom = nbt.method_10577("ShowBottom");
    }
}
