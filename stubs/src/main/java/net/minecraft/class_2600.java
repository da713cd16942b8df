// Stand-in for the game's NetworkThreadUtils (Minecraft 1.20.1, intermediary name class_2600): the host hands each packet over on the server thread already, so nothing is rescheduled.
package net.minecraft;

public final class class_2600 {
    private class_2600() {}

    public static <T extends class_2547> void method_11073(class_2596<T> packet, T listener, class_3218 world) {}
}
