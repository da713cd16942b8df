// Stand-in for the game's BlockTags (Minecraft 1.20.1, intermediary name class_3481).
package net.minecraft;

public class class_3481 {
    public static class_6862<class_2248> field_15475;
    public static class_6862<class_2248> field_15490;
    public static class_6862<class_2248> field_15503;
    public static class_6862<class_2248> field_17754;
    public static class_6862<class_2248> field_21780;
    public static class_6862<class_2248> field_33713;
    public static class_6862<class_2248> field_33714;
    public static class_6862<class_2248> field_33715;
    public static class_6862<class_2248> field_33716;
    public static class_6862<class_2248> field_33717;
    public static class_6862<class_2248> field_33718;
    public static class_6862<class_2248> field_33719;
    protected class_3481() {}
}
