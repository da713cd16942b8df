// Stand-in for the game's HandSwingC2SPacket (Minecraft 1.20.1, intermediary name class_2879).
package net.minecraft;

public class class_2879 implements class_2596<class_2792> {
    private final class_1268 hand;

    public class_2879(class_1268 hand) { this.hand = hand; }

    public class_1268 hand() { return hand; }
    @Override public void method_11054(class_2792 listener) { listener.method_12052(this); }
}
