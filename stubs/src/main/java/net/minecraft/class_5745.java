// Stand-in for the game's VibrationParticleEffect (Minecraft 1.20.1, intermediary name class_5745).
package net.minecraft;

/**
 * This has no byte-buffer write and no string form; the game's effect has both.
 */
public class class_5745 implements class_2394 {
    private final class_5716 destination;
    private final int arrivalInTicks;

    public class_5745(class_5716 destination, int arrivalInTicks) { this.destination = destination; this.arrivalInTicks = arrivalInTicks; }

    @Override public class_2396<class_5745> method_10295() { return class_2398.VIBRATION; }
    public class_5716 destination() { return destination; }
    public int arrivalInTicks() { return arrivalInTicks; }
}
