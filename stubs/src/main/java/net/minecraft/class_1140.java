// Stand-in for the game's SoundSystem (Minecraft 1.20.1, intermediary name class_1140): tracks what plays and ticks moving sounds; no audio device.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1140 {
    private final List<class_1117> tickingSounds = new ArrayList<>();

    public class_1140() {}

    /** Starts a sound at its adjusted pitch; only sounds that tick are kept until they finish. */
    public void play(class_1113 sound) {
        method_4849(sound);
        if (sound instanceof class_1117 tickable && !tickingSounds.contains(tickable)) tickingSounds.add(tickable);
    }

    public void stop(class_1113 sound) {
        tickingSounds.remove(sound);
    }

    public void tick() {
        for (class_1117 sound : List.copyOf(tickingSounds)) {
            sound.method_16896();
            if (sound.method_4793()) tickingSounds.remove(sound);
        }
    }

    private float method_4849(class_1113 sound) {
        float pitch = sound instanceof class_1102 instance ? instance.pitch() : 1.0F;
        return Math.max(0.5F, Math.min(2.0F, pitch));
    }
}
