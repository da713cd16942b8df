// Stand-in for the game's FluidTags (Minecraft 1.20.1, intermediary name class_3486).
package net.minecraft;

public class class_3486 {
    public static final class_6862<class_3611> field_15517 = of("water");
    public static final class_6862<class_3611> field_15518 = of("lava");
    protected class_3486() {}

    private static class_6862<class_3611> of(String path) {
        return class_6862.method_40092(class_7923.field_41173.method_30517(), new class_2960(path));
    }
}
