// Stand-in for the game's BlockSoundGroup (Minecraft 1.20.1, intermediary name class_2498).
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(1.0F, 1.0F, sound("block.stone.break"), sound("block.stone.step"),
            sound("block.stone.place"), sound("block.stone.hit"), sound("block.stone.fall")); // STONE
    private final float volume;
    private final float pitch;
    private final class_3414 breakSound;
    private final class_3414 stepSound;

    /**
     * Place, hit and fall sounds are dropped here, while the game keeps all five with getters.
     */
    public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound, class_3414 placeSound, class_3414 hitSound, class_3414 fallSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound;
    }

    private static class_3414 sound(String path) {
        class_2960 id = new class_2960(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    public float method_10597() { return volume; }
    public float method_10599() { return pitch; }
    public class_3414 method_10595() { return breakSound; }
    public class_3414 method_10594() { return stepSound; }
}
