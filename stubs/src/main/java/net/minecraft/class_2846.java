// Stand-in for the game's PlayerActionC2SPacket (Minecraft 1.20.1, intermediary name class_2846).
package net.minecraft;

/**
 * Unlike the game's packet, this one has no buffer constructor or write method, so it is never
 * encoded or decoded.
 */
public class class_2846 implements class_2596<class_2792> {
    private final class_2846.class_2847 action;
    private final class_2338 pos;
    private final class_2350 direction;
    private final int sequence;

    public class_2846(class_2846.class_2847 action, class_2338 pos, class_2350 direction, int sequence) {
        this.action = action; this.pos = pos; this.direction = direction; this.sequence = sequence;
    }
    public class_2846(class_2846.class_2847 action, class_2338 pos, class_2350 direction) { this(action, pos, direction, 0); }

    public class_2846.class_2847 action() { return action; }
    public class_2338 pos() { return pos; }
    public class_2350 direction() { return direction; }
    public int sequence() { return sequence; }
    @Override public void method_11054(class_2792 listener) { listener.method_12066(this); }

    public static enum class_2847 {
        field_12968, // START_DESTROY_BLOCK
        field_12971, // ABORT_DESTROY_BLOCK
        field_12973, // STOP_DESTROY_BLOCK
        field_12970, // DROP_ALL_ITEMS
        field_12975, // DROP_ITEM
        field_12974, // RELEASE_USE_ITEM
        field_12969; // SWAP_ITEM_WITH_OFFHAND
    }
}
