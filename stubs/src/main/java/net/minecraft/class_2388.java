// Stand-in for the game's BlockStateParticleEffect (Minecraft 1.20.1, intermediary name class_2388).
package net.minecraft;

public class class_2388 implements class_2394 {
    protected class_2388() {}
    public class_2388(class_2396 arg0, class_2680 arg1) {}
}
