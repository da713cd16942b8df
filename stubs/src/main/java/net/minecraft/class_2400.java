// Stand-in for the game's DefaultParticleType (Minecraft 1.20.1, intermediary name class_2400).
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    protected class_2400() {}
    public class_2400(boolean arg0) {}
}
