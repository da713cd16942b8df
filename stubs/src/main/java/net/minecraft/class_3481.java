// Stand-in for the game's BlockTags (Minecraft 1.20.1, intermediary name class_3481).
package net.minecraft;

public class class_3481 {
    /**
     * Only these twelve of the game's block tags exist in this stub.
     */
    public static final class_6862<class_2248> field_15475 = of("logs");
    public static final class_6862<class_2248> field_15490 = of("impervious");
    public static final class_6862<class_2248> field_15503 = of("leaves");
    public static final class_6862<class_2248> field_17754 = of("wither_immune");
    public static final class_6862<class_2248> field_21780 = of("portals");
    public static final class_6862<class_2248> field_33713 = of("mineable/axe");
    public static final class_6862<class_2248> field_33714 = of("mineable/hoe");
    public static final class_6862<class_2248> field_33715 = of("mineable/pickaxe");
    public static final class_6862<class_2248> field_33716 = of("mineable/shovel");
    public static final class_6862<class_2248> field_33717 = of("needs_diamond_tool");
    public static final class_6862<class_2248> field_33718 = of("needs_iron_tool");
    public static final class_6862<class_2248> field_33719 = of("needs_stone_tool");
    protected class_3481() {}

    private static class_6862<class_2248> of(String path) {
        return class_6862.method_40092(class_7923.field_41175.method_30517(), new class_2960(path));
    }
}
