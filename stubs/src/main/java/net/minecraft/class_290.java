// Stand-in for the game's VertexFormats (Minecraft 1.20.1, intermediary name class_290).
package net.minecraft;

public class class_290 {
    public static class_293 field_1575;
    public static class_293 field_1576;
    public static class_293 field_1580;
    public static class_293 field_1584;
    public static class_293 field_1585;
    public static class_293 field_20887;
    public static class_293 field_20888;
    protected class_290() {}
}
