// Stand-in for the game's FluidTags (Minecraft 1.20.1, intermediary name class_3486).
package net.minecraft;

public class class_3486 {
    public static class_6862<class_3611> field_15517;
    public static class_6862<class_3611> field_15518;
    protected class_3486() {}
}
