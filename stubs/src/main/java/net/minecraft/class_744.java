// Stand-in for the game's Input (Minecraft 1.20.1, intermediary name class_744): the player's movement input, whose pressed directions the host sets.
package net.minecraft;

public class class_744 {
    public float field_3907;
    public float field_3905;
    public boolean field_3910;
    public boolean field_3909;
    public boolean field_3908;
    public boolean field_3906;
    public boolean field_3904;
    public boolean field_3903;

    public class_744() {}

    /** Turns the pressed directions into movement on each axis, as keyboard input does, slowed while sneaking. */
    public void method_3129(boolean slowDown, float slowDownFactor) {
        field_3905 = field_3910 == field_3909 ? 0.0F : field_3910 ? 1.0F : -1.0F;
        field_3907 = field_3908 == field_3906 ? 0.0F : field_3908 ? 1.0F : -1.0F;
        if (slowDown) {
            field_3907 *= slowDownFactor;
            field_3905 *= slowDownFactor;
        }
    }

    public boolean method_20622() {
        return field_3905 > 1.0E-5F;
    }
}
