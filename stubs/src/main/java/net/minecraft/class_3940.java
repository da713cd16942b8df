// Stand-in for the game's BillboardParticle (Minecraft 1.20.1, intermediary name class_3940).
package net.minecraft;

public abstract class class_3940 extends class_703 {
    public float field_17867;
    protected class_3940() {}
}
