// Stand-in for the game's SoundManager (Minecraft 1.20.1, intermediary name class_1144).
package net.minecraft;

public class class_1144 {
    private final class_1140 soundSystem = new class_1140();

    public class_1144() {}

    public void method_4873(class_1113 sound) {
        soundSystem.play(sound);
    }

    public void method_4870(class_1113 sound) {
        soundSystem.stop(sound);
    }

    /** Advances the playing sounds by one tick. */
    public void tick() {
        soundSystem.tick();
    }
}
