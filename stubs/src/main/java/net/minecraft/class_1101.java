// Stand-in for the game's MovingSoundInstance (Minecraft 1.20.1, intermediary name class_1101).
package net.minecraft;

public abstract class class_1101 extends class_1102 implements class_1117 {
    protected class_1101() {}
    public void method_24876() {  }
}
