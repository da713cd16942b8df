// Stand-in for the game's PiglinEntity (Minecraft 1.20.1, intermediary name class_4836).
package net.minecraft;

public class class_4836 extends class_1588 implements class_3745 {
    private static final class_2940<Boolean> CHARGING = class_2945.method_12791(class_4836.class, class_2943.field_13323);
    private static final class_2940<Boolean> DANCING = class_2945.method_12791(class_4836.class, class_2943.field_13323);

    public class_4836(class_1299<? extends class_4836> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Only charging and dancing are tracked in this stub, while the game's piglin also tracks
     * whether it is a baby.
     */
    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(CHARGING, false);
        this.field_6011.method_12784(DANCING, false);
    }

    private boolean method_24703() { return this.field_6011.method_12789(CHARGING); }

    @Override
    public void method_7110(boolean charging) { this.field_6011.method_12778(CHARGING, charging); }

    public boolean method_29272() { return this.field_6011.method_12789(DANCING); }
    public void method_29274(boolean dancing) { this.field_6011.method_12778(DANCING, dancing); }
}
