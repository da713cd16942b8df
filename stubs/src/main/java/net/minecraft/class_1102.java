// Stand-in for the game's AbstractSoundInstance (Minecraft 1.20.1, intermediary name class_1102).
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    public boolean field_18936;
    public double field_5439;
    public class_1113.class_1114 field_5440;
    public float field_5441;
    public float field_5442;
    public boolean field_5446;
    public class_3419 field_5447;
    public double field_5449;
    public double field_5450;
    public int field_5451;
    protected class_1102() {}
    public class_1102(class_2960 arg0, class_3419 arg1, class_5819 arg2) {}
    public class_1102(class_3414 arg0, class_3419 arg1, class_5819 arg2) {}
}
