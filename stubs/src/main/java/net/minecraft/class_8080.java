// Stand-in for the game's LimbAnimator (Minecraft 1.20.1, intermediary name class_8080).
package net.minecraft;

public class class_8080 {
    protected class_8080() {}
    public float method_48570(float arg0) { return 0; }
    public float method_48572(float arg0) { return 0; }
}
