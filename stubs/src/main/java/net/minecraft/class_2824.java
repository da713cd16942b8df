// Stand-in for the game's PlayerInteractEntityC2SPacket (Minecraft 1.20.1, intermediary name class_2824).
package net.minecraft;

public class class_2824 implements class_2596<class_2792> {
    private final int field_12870;
    private final boolean playerSneaking;
    private final class_2824.class_5906 type;

    public class_2824(int entityId, boolean playerSneaking, class_2824.class_5906 type) { this.field_12870 = entityId; this.playerSneaking = playerSneaking; this.type = type; }

    public class_1297 method_12248(class_3218 world) { return world.method_8469(field_12870); }
    public boolean playerSneaking() { return playerSneaking; }
    public class_2824.class_5906 type() { return type; }
    @Override public void method_11054(class_2792 listener) { listener.method_12062(this); }

    public void method_34209(class_2824.class_5908 handler) { type.method_34211(handler); }

    /** What the interaction does: attack, or interact with a hand (at a point). */
    public static interface class_5906 {
        void method_34211(class_2824.class_5908 handler);
    }

    /** What the server does for each kind of interaction. */
    public static interface class_5908 {
        void method_34219(class_1268 hand);
        void method_34220(class_1268 hand, class_243 pos);
        void method_34218();
    }
}
