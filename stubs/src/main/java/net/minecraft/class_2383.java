// Stand-in for the game's HorizontalFacingBlock (Minecraft 1.20.1, intermediary name class_2383).
package net.minecraft;

public abstract class class_2383 extends class_2248 {
    public static final class_2753 field_11177 = class_2753.method_11845("facing", class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);

    protected class_2383(class_4970.class_2251 settings) { super(settings); }
}
