// Stand-in for the game's TrackedDataHandlerRegistry (Minecraft 1.20.1, intermediary name class_2943).
package net.minecraft;

public class class_2943 {
    /**
     * Unlike the game's handlers, these cannot write or read values on the network.
     */
    public static final class_2941<Byte> field_13319 = new class_2941<>() { };
    public static final class_2941<Integer> field_13327 = new class_2941<>() { };
    public static final class_2941<Long> field_39965 = new class_2941<>() { };
    public static final class_2941<Float> field_13320 = new class_2941<>() { };
    public static final class_2941<Boolean> field_13323 = new class_2941<>() { };

    protected class_2943() {}
}
