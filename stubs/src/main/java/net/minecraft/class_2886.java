// Stand-in for the game's PlayerInteractItemC2SPacket (Minecraft 1.20.1, intermediary name class_2886).
package net.minecraft;

/**
 * Item-use packet; unlike the game's, getters have plain names.
 */
public class class_2886 implements class_2596<class_2792> {
    private final class_1268 hand;
    private final int sequence;

    public class_2886(class_1268 hand, int sequence) { this.hand = hand; this.sequence = sequence; }

    public class_1268 hand() { return hand; }
    public int sequence() { return sequence; }
    @Override public void method_11054(class_2792 listener) { listener.method_12065(this); }
}
