// Stand-in for the game's SpriteBillboardParticle (Minecraft 1.20.1, intermediary name class_4003).
package net.minecraft;

public abstract class class_4003 extends class_3940 {
    protected class_1058 sprite;

    protected class_4003(class_638 world, double x, double y, double z) {
        super(world, x, y, z);
    }

    protected class_4003(class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        super(world, x, y, z, velocityX, velocityY, velocityZ);
    }

    protected void method_18141(class_1058 sprite) {
        this.sprite = sprite;
    }

    public void method_18140(class_4002 spriteProvider) {
        method_18141(spriteProvider.method_18139(random));
    }
}
