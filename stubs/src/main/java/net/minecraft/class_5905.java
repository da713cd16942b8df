// Stand-in for the game's TitleFadeS2CPacket (Minecraft 1.20.1, intermediary name class_5905).
package net.minecraft;

/**
 * This has no byte-buffer read or write; the game's packet has both.
 */
public class class_5905 implements class_2596<class_2602> {
    private final int fadeInTicks;
    private final int stayTicks;
    private final int fadeOutTicks;

    public class_5905(int fadeInTicks, int stayTicks, int fadeOutTicks) { this.fadeInTicks = fadeInTicks; this.stayTicks = stayTicks; this.fadeOutTicks = fadeOutTicks; }

    public int fadeInTicks() { return fadeInTicks; }
    public int stayTicks() { return stayTicks; }
    public int fadeOutTicks() { return fadeOutTicks; }
    @Override public void method_11054(class_2602 listener) { listener.onTitleFade(this); }
}
