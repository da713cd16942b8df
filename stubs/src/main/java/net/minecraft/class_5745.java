// Stand-in for the game's VibrationParticleEffect (Minecraft 1.20.1, intermediary name class_5745).
package net.minecraft;

public class class_5745 implements class_2394 {
    protected class_5745() {}
    public class_5745(class_5716 arg0, int arg1) {}
}
