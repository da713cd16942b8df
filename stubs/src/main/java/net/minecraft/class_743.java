// Stand-in for the game's KeyboardInput (Minecraft 1.20.1, intermediary name class_743): the Input read from the movement key bindings.
package net.minecraft;

public class class_743 extends class_744 {
    private final class_315 settings;

    public class_743(class_315 settings) {
        this.settings = settings;
    }

    /** Reads the pressed movement keys, then turns them into movement as the base input does. */
    @Override
    public void method_3129(boolean slowDown, float slowDownFactor) {
        field_3910 = settings.field_1894.method_1434();
        field_3909 = settings.field_1881.method_1434();
        field_3908 = settings.field_1913.method_1434();
        field_3906 = settings.field_1849.method_1434();
        field_3904 = settings.field_1903.method_1434();
        field_3903 = settings.field_1832.method_1434();
        super.method_3129(slowDown, slowDownFactor);
    }
}
