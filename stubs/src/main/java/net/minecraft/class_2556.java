// Stand-in for the game's MessageType (Minecraft 1.20.1, intermediary name class_2556).
package net.minecraft;

public class class_2556 {
    protected class_2556() {}

    /** A message type with the sender's name (and target) it is shown with. */
    public record class_7602(class_2556 comp_919, class_2561 comp_920, class_2561 comp_921) {
        public class_7602(class_2556 type, class_2561 name) { this(type, name, null); }
    }
}
