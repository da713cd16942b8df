// Stand-in for the game's SubtitleS2CPacket (Minecraft 1.20.1, intermediary name class_5903).
package net.minecraft;

public class class_5903 implements class_2596<class_2602> {
    private final class_2561 subtitle;

    public class_5903(class_2561 subtitle) { this.subtitle = subtitle; }

    public class_2561 subtitle() { return subtitle; }
    @Override public void method_11054(class_2602 listener) { listener.onSubtitle(this); }
}
