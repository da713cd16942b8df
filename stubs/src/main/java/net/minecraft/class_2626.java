// Stand-in for the game's BlockUpdateS2CPacket (Minecraft 1.20.1, intermediary name class_2626).
package net.minecraft;

/** The block state now at a position of the player's world. */
public class class_2626 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2680 state;

    public class_2626(class_1922 world, class_2338 pos) {
        this.pos = pos.method_10062();
        this.state = world.method_8320(pos);
    }

    public class_2338 pos() { return pos; }
    public class_2680 state() { return state; }
    @Override public void method_11054(class_2602 listener) { listener.onBlockUpdate(this); }
}
