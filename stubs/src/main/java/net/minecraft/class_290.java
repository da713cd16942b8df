// Stand-in for the game's VertexFormats (Minecraft 1.20.1, intermediary name class_290).
package net.minecraft;

public class class_290 {
    /**
     * Each format here holds just a name, not the game's vertex elements.
     */
    public static final class_293 field_1580 = new class_293("POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL");
    public static final class_293 field_1585 = new class_293("POSITION_TEXTURE");
    public static final class_293 field_1576 = new class_293("POSITION_COLOR");
    public static final class_293 field_20887 = new class_293("POSITION_COLOR_TEXTURE");
    public static final class_293 field_1575 = new class_293("POSITION_TEXTURE_COLOR");
    public static final class_293 field_20888 = new class_293("POSITION_COLOR_TEXTURE_LIGHT");
    public static final class_293 field_1584 = new class_293("POSITION_TEXTURE_COLOR_LIGHT");

    private class_290() {}
}
