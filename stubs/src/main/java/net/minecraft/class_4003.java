// Stand-in for the game's SpriteBillboardParticle (Minecraft 1.20.1, intermediary name class_4003).
package net.minecraft;

public abstract class class_4003 extends class_3940 {
    protected class_4003() {}
    public void method_18140(class_4002 arg0) {  }
    public void method_18141(class_1058 arg0) {  }
}
