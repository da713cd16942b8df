// Stand-in for the game's SpellcastingIllagerEntity (Minecraft 1.20.1, intermediary name class_1617).
package net.minecraft;

/**
 * Minecraft's version extends IllagerEntity rather than HostileEntity directly.
 */
public abstract class class_1617 extends class_1588 {
    protected static final class_2940<Byte> field_7373 = class_2945.method_12791(class_1617.class, class_2943.field_13319);

    protected class_1617(class_1299<? extends class_1617> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(field_7373, (byte) 0);
    }
}
