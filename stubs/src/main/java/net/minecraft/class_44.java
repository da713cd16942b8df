// Stand-in for the game's ConstantLootNumberProvider (Minecraft 1.20.1, intermediary name class_44).
package net.minecraft;

public class class_44 implements class_5658 {
    private final float value;

    public class_44(float value) { this.value = value; }
    public static class_44 method_32448(float value) { return new class_44(value); }

    @Override public float roll(class_5819 random) { return value; }
}
