// Stand-in for the game's StatusEffects (Minecraft 1.20.1, intermediary name class_1294).
package net.minecraft;

/**
 * Eighteen of the game's effects; nausea, absorption, instant health and others are absent, and
 * the game registers each one with a fixed raw id, which this register call does not pass.
 */
public class class_1294 {
    public static final class_1291 field_5904 = register("speed", class_4081.field_18271, 3402751)
            .method_5566(class_5134.field_23719, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2F, class_1322.class_1323.field_6331);
    public static final class_1291 field_5909 = register("slowness", class_4081.field_18272, 9154528)
            .method_5566(class_5134.field_23719, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15F, class_1322.class_1323.field_6331);
    public static final class_1291 field_5917 = register("haste", class_4081.field_18271, 14270531)
            .method_5566(class_5134.field_23723, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1F, class_1322.class_1323.field_6331);
    public static final class_1291 field_5901 = register("mining_fatigue", class_4081.field_18272, 4866583)
            .method_5566(class_5134.field_23723, "55FCED67-E92A-486E-9800-B47F202C4386", -0.1F, class_1322.class_1323.field_6331);
    public static final class_1291 field_5910 = register("strength", class_4081.field_18271, 16762624)
            .method_5566(class_5134.field_23721, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, class_1322.class_1323.field_6328);
    public static final class_1291 field_5913 = register("jump_boost", class_4081.field_18271, 16646020);
    public static final class_1291 field_5924 = register("regeneration", class_4081.field_18271, 13458603);
    public static final class_1291 field_5907 = register("resistance", class_4081.field_18271, 9520880);
    public static final class_1291 field_5918 = register("fire_resistance", class_4081.field_18271, 16750848);
    public static final class_1291 field_5905 = register("invisibility", class_4081.field_18271, 16185078);
    public static final class_1291 field_5919 = register("blindness", class_4081.field_18272, 2039587);
    public static final class_1291 field_5903 = register("hunger", class_4081.field_18272, 5797459);
    public static final class_1291 field_5911 = register("weakness", class_4081.field_18272, 4738376)
            .method_5566(class_5134.field_23721, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, class_1322.class_1323.field_6328);
    public static final class_1291 field_5899 = register("poison", class_4081.field_18272, 8889187);
    public static final class_1291 field_5920 = register("wither", class_4081.field_18272, 7561558);
    public static final class_1291 field_5902 = register("levitation", class_4081.field_18272, 13565951);
    public static final class_1291 field_5912 = register("glowing", class_4081.field_18273, 9740385);
    public static final class_1291 field_38092 = register("darkness", class_4081.field_18272, 2696993);

    protected class_1294() {}

    private static class_1291 register(String id, class_4081 category, int color) {
        return class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", id), new class_1291(category, color));
    }
}
