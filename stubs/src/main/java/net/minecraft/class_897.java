// Stand-in for the game's EntityRenderer (Minecraft 1.20.1, intermediary name class_897).
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected final class_898 dispatcher;
    protected float field_4673;
    protected float field_4672 = 1.0F;

    protected class_897(class_5617.class_5618 context) {
        this.dispatcher = context.getRenderDispatcher();
    }

    /** Full light: the stand-in's worlds have no lighting engine. */
    public final int getLight(T entity, float tickDelta) {
        return class_761.method_23794(entity.method_37908(), entity.method_24515());
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return frustum.method_23093(entity.method_5829());
    }

    public class_243 getPositionOffset(T entity, float tickDelta) {
        return class_243.field_1353;
    }

    /**
     * Empty here, unlike the game's base render, which draws the entity's name tag when it has
     * one.
     */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {}

    public abstract class_2960 method_3931(T entity);
}
