// Stand-in for the game's BlockSoundGroup (Minecraft 1.20.1, intermediary name class_2498).
package net.minecraft;

public class class_2498 {
    protected class_2498() {}
    public class_2498(float arg0, float arg1, class_3414 arg2, class_3414 arg3, class_3414 arg4, class_3414 arg5, class_3414 arg6) {}
    public class_3414 method_10594() { return null; }
    public class_3414 method_10595() { return null; }
    public float method_10597() { return 0; }
    public float method_10599() { return 0; }
}
