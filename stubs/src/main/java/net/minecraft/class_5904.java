// Stand-in for the game's TitleS2CPacket (Minecraft 1.20.1, intermediary name class_5904).
package net.minecraft;

public class class_5904 implements class_2596<class_2602> {
    private final class_2561 title;

    public class_5904(class_2561 title) { this.title = title; }

    public class_2561 title() { return title; }
    @Override public void method_11054(class_2602 listener) { listener.onTitle(this); }
}
