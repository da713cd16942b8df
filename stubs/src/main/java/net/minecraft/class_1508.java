// Stand-in for the game's EnderDragonPart (Minecraft 1.20.1, intermediary name class_1508).
package net.minecraft;

public class class_1508 extends class_1297 {
    public final class_1510 field_7007;
    public final String field_7006;
    private final class_4048 partDimensions;

    public class_1508(class_1510 owner, String name, float width, float height) {
        super(owner.method_5864(), owner.method_37908());
        this.partDimensions = class_4048.method_18384(width, height);
        this.field_7007 = owner;
        this.field_7006 = name;
        this.method_18382();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        return !this.method_5679(source) && this.field_7007.method_6816(this, source, amount);
    }

    @Override
    public boolean method_5863() { return true; }

    @Override
    public class_4048 method_18377(class_4050 pose) { return partDimensions == null ? super.method_18377(pose) : partDimensions; }
}
