// Stand-in for the game's DragonFireballEntity (Minecraft 1.20.1, intermediary name class_1670).
package net.minecraft;

public class class_1670 extends class_1676 {
    public class_1670(class_1299<? extends class_1670> type, class_1937 world) {
        super(type, world);
    }

    public class_1670(class_1937 world, class_1309 owner, double directionX, double directionY, double directionZ) {
        this(class_1299.field_6129, world);
        this.method_7432(owner);
        this.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), owner.method_36454(), owner.method_36455());
        this.method_18799(new class_243(directionX, directionY, directionZ).method_1029().method_1021(0.1));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.moveAndCollide();
    }

    /** The stand-in leaves no breath cloud: the fireball is simply gone. */
    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (!this.method_37908().field_9236) this.method_31472();
    }
}
