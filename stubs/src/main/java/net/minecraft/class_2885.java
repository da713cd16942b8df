// Stand-in for the game's PlayerInteractBlockC2SPacket (Minecraft 1.20.1, intermediary name class_2885).
package net.minecraft;

/**
 * Block-use packet; unlike the game's, its getters have plain names.
 */
public class class_2885 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final class_3965 hitResult;
    private final int sequence;

    public class_2885(class_1268 hand, class_3965 hitResult, int sequence) { this.hand = hand; this.hitResult = hitResult; this.sequence = sequence; }

    public class_1268 hand() { return hand; }
    public class_3965 hitResult() { return hitResult; }
    public int sequence() { return sequence; }
    @Override public void method_11054(class_2792 listener) { listener.method_12046(this); }
}
