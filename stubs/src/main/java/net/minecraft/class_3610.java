// Stand-in for the game's FluidState (Minecraft 1.20.1, intermediary name class_3610).
package net.minecraft;

public class class_3610 {
    private final class_3611 fluid;
    private final boolean still;

    public class_3610(class_3611 fluid, boolean still) { this.fluid = fluid; this.still = still; }

    public boolean method_15769() { return fluid == class_3612.field_15906; }
    public boolean method_15771() { return still && !method_15769(); }
    public boolean method_15767(class_6862<class_3611> tag) { return class_2370.isIn(class_7923.field_41173, fluid, tag); }
}
