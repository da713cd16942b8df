// Stand-in for the game's Properties (Minecraft 1.20.1, intermediary name class_2741).
package net.minecraft;

/**
 * Holds seven properties; the game's class defines many more.
 */
public class class_2741 {
    public static final class_2746 field_12484 = class_2746.method_11825("powered");
    public static final class_2758 field_12494 = class_2758.method_11867("delay", 1, 4);
    public static final class_2758 field_12511 = class_2758.method_11867("power", 0, 15);
    public static final class_2758 field_12524 = class_2758.method_11867("note", 0, 24);
    public static final class_2754<class_2747> field_12534 = class_2754.method_11849("mode", class_2747.class, class_2747.values());
    public static final class_2746 field_12537 = class_2746.method_11825("open");
    public static final class_2746 field_12548 = class_2746.method_11825("lit");
    protected class_2741() {}
}
