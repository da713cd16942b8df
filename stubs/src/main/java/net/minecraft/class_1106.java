// Stand-in for the game's EntityTrackingSoundInstance (Minecraft 1.20.1, intermediary name class_1106): a sound that follows an entity until it is removed.
package net.minecraft;

public class class_1106 extends class_1101 {
    private final class_1297 field_5455;

    public class_1106(class_3414 sound, class_3419 category, float volume, float pitch, class_1297 entity, long seed) {
        super(sound, category, class_5819.method_43049(seed));
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5455 = entity;
        follow();
    }

    private void follow() {
        field_5439 = field_5455.method_23317();
        field_5450 = field_5455.method_23318();
        field_5449 = field_5455.method_23321();
    }

    @Override
    public void method_16896() {
        if (field_5455.method_31481()) {
            method_24876();
        } else {
            follow();
        }
    }
}
