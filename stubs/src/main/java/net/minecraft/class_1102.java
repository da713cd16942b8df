// Stand-in for the game's AbstractSoundInstance (Minecraft 1.20.1, intermediary name class_1102).
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_3414 sound;
    protected final class_3419 field_5447;
    protected final class_5819 random;
    protected float field_5442 = 1.0F;
    protected float field_5441 = 1.0F;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    protected boolean field_18936;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
        this.field_5447 = category;
        this.random = random;
    }

    @Override public double method_4784() { return field_5439; }
    @Override public double method_4778() { return field_5449; }
    @Override public boolean method_4787() { return field_18936; }

    /**
     * Returns the field alone, whereas the game multiplies it by the sound's own pitch, sampled
     * with this random.
     */
    float pitch() {
        return field_5441;
    }
}
