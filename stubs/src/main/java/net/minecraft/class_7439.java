// Stand-in for the game's GameMessageS2CPacket (Minecraft 1.20.1, intermediary name class_7439).
package net.minecraft;

/** A chat or action bar message for the client. */
public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_2602> {
    @Override
    public void method_11054(class_2602 listener) { listener.onGameMessage(this); }
}
