// Stand-in for the game's Items (Minecraft 1.20.1, intermediary name class_1802).
package net.minecraft;

/** The game's items that the mod names, registered under their ids; block items are tied to their blocks. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1747(class_2246.field_10124, new class_1792.class_1793()));
    public static final class_1792 field_8469 = register("glass_bottle", new GlassBottleItem(new class_1792.class_1793()));
    /**
     * A plain item whose recipe remainder is the glass bottle, so a potion used in crafting leaves
     * a bottle behind; the game's potion is a PotionItem with no recipe remainder.
     */
    public static final class_1792 field_8574 = register("potion", new class_1792(new class_1792.class_1793().method_7889(1).method_7896(field_8469)));
    public static final class_1792 field_8436 = register("splash_potion", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8150 = register("lingering_potion", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8543 = register("snowball", new class_1792(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 field_8087 = register("tipped_arrow", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8613 = register("dragon_breath", new class_1792(new class_1792.class_1793().method_7896(field_8469).method_7894(class_1814.field_8907)));
    public static final class_1792 field_8550 = register("bucket", new class_1792(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 field_8187 = register("lava_bucket", new class_1792(new class_1792.class_1793().method_7889(1).method_7896(field_8550)));
    public static final class_1792 field_8360 = register("written_book", new class_1792(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 field_8639 = register("firework_rocket", new class_1781(new class_1792.class_1793()));
    public static final class_1792 field_8814 = register("fire_charge", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8884 = register("flint_and_steel", new class_1792(new class_1792.class_1793().method_7895(64)));
    public static final class_1792 field_8833 = register("elytra", new class_1792(new class_1792.class_1793().method_7895(432).method_7894(class_1814.field_8907)));
    public static final class_1792 field_8288 = register("totem_of_undying", new class_1792(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));
    public static final class_1792 field_8137 = register("nether_star", new class_1792(new class_1792.class_1793().method_7894(class_1814.field_8907)));
    /**
     * The food carries no status effects here, unlike the game's golden apples, which give
     * regeneration and absorption when eaten.
     */
    public static final class_1792 field_8463 = register("golden_apple", new class_1792(new class_1792.class_1793().method_7894(class_1814.field_8903)
            .method_19265(new class_4174.class_4175().method_19238(4).method_19237(1.2F).method_19240().method_19242())));
    public static final class_1792 field_8367 = register("enchanted_golden_apple", new class_1792(new class_1792.class_1793().method_7894(class_1814.field_8904)
            .method_19265(new class_4174.class_4175().method_19238(4).method_19237(1.2F).method_19240().method_19242())));
    public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8695 = register("gold_ingot", new class_1792(new class_1792.class_1793()));
    /**
     * Not fireproof here, and neither is the scrap below; the game makes both netherite items fire
     * resistant.
     */
    public static final class_1792 field_22020 = register("netherite_ingot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_22021 = register("netherite_scrap", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_41946 = register("netherite_upgrade_smithing_template", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8634 = register("ender_pearl", new class_1792(new class_1792.class_1793().method_7889(16)));
    public static final class_1792 field_8183 = register("blaze_powder", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8894 = register("blaze_rod", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8790 = register("nether_wart", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8794 = register("ink_sac", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_17515 = register("wither_rose", new class_1792(new class_1792.class_1793()));
    /**
     * A plain block item for the standing torch only; the game's torch item also places the wall
     * torch on a side face.
     */
    public static final class_1792 field_8810 = register("torch", new class_1747(class_2246.field_10336, new class_1792.class_1793()));
    public static final class_1792 field_22001 = register("soul_torch", new class_1747(class_2246.field_22092, new class_1792.class_1793()));
    public static final class_1792 field_17346 = register("campfire", new class_1747(class_2246.field_17350, new class_1792.class_1793()));
    public static final class_1792 field_23842 = register("soul_campfire", new class_1747(class_2246.field_23860, new class_1792.class_1793()));
    public static final class_1792 field_8740 = register("brewing_stand", new class_1747(class_2246.field_10333, new class_1792.class_1793()));
    public static final class_1792 field_8840 = register("dragon_egg", new class_1747(class_2246.field_10081, new class_1792.class_1793().method_7894(class_1814.field_8904)));

    protected class_1802() {}

    private static class_1792 register(String id, class_1792 item) { return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item); }
}
