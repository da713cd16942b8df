// Stand-in for the game's ClientCommandC2SPacket (Minecraft 1.20.1, intermediary name class_2848).
package net.minecraft;

/** A change of the client player's input flags; the server applies it to the sender's player. */
public class class_2848 implements class_2596<class_2792> {
    private final class_2848.class_2849 mode;

    public class_2848(class_1297 entity, class_2848.class_2849 mode) { this.mode = mode; }

    public class_2848.class_2849 method_12365() { return mode; }
    @Override public void method_11054(class_2792 listener) { listener.onClientCommand(this); }

    /** The modes the stand-in's client sends. */
    public static enum class_2849 {
        field_12979, // PRESS_SHIFT_KEY
        field_12984, // RELEASE_SHIFT_KEY
        field_12981, // START_SPRINTING
        field_12985; // STOP_SPRINTING
    }
}
