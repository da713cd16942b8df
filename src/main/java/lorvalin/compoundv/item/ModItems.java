/*
 * Creates and registers every mod item in the item registry as static fields while the class
 * initializes, in declaration order. Item groups and the firework's dispenser behavior read these
 * fields. Settings fix each item's stack size and rarity, and add food to one item and durability
 * to another. register logs a message and installs the firework dispenser behavior; calling it is
 * what triggers the field registrations.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.ImmunoblockerManager;

import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_1829;
import net.minecraft.class_1834;
import net.minecraft.class_2378;
import net.minecraft.class_4174;
import net.minecraft.class_7923;

public final class ModItems {
    /**
     * The crowbar is a plain sword item with 4 attack damage and a -2.4 attack speed modifier.
     */
    public static final class_1792 CROWBAR = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("crowbar"),
            new class_1829(class_1834.field_8930, 4, -2.4F, new class_1792.class_1793()));

    public static final class_1792 COMPOUND_V = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("compound_v"),
            new CompoundVItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    public static final class_1792 COMPOUND_V24 = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("compound_v24"),
            new CompoundV24Item(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));

    public static final class_1792 V_ONE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("v_one"),
            new VOneItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    public static final class_1792 ANTI_V = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("anti_v"),
            new AntiVItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));

    public static final class_1792 COMPOUND_CATALYST = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("compound_catalyst"),
            new DescribedItem(new class_1792.class_1793().method_7894(class_1814.field_8907),
                    "item.compoundv.compound_catalyst.description"));

    public static final class_1792 V_BASE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("v_base"),
            new DescribedItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903),
                    "item.compoundv.v_base.description"));

    public static final class_1792 PRIME_GENETIC_FORMULA = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("prime_genetic_formula"),
            new DescribedItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903),
                    "item.compoundv.prime_genetic_formula.description"));

    public static final class_1792 RUINED_V_SAMPLE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("ruined_v_sample"),
            new RuinedVSampleItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));

    /**
     * Static fields initialize from top to bottom, so COMPOUND_V must be registered above this
     * field. If it is not a PowerBottleItem, the cast throws ClassCastException during class
     * initialization and no item after it registers.
     */
    public static final class_1792 COMPOUND_V_SYRINGE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("compound_v_syringe"),
            new SyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904), (PowerBottleItem) COMPOUND_V, true,
                    "item.compoundv.compound_v_syringe.description"));

    public static final class_1792 TIKI_TIKI_COMPOSTO_V1 = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("tiki_tiki_composto_v1"),
            new SixSevenSyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    /**
     * Each syringe reuses a bottle field declared earlier; moving a syringe above its bottle would
     * hand it a null bottle.
     */
    public static final class_1792 COMPOUND_V24_SYRINGE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("compound_v24_syringe"),
            new SyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907), (PowerBottleItem) COMPOUND_V24, true,
                    "item.compoundv.compound_v24_syringe.description"));

    public static final class_1792 V_ONE_SYRINGE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("v_one_syringe"),
            new SyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904), (PowerBottleItem) V_ONE, true,
                    "item.compoundv.v_one_syringe.description"));

    public static final class_1792 RUINED_V_SYRINGE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("ruined_v_syringe"),
            new SyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907), (PowerBottleItem) RUINED_V_SAMPLE, true,
                    "item.compoundv.ruined_v_syringe.description"));

    /**
     * This is the only syringe here given false for the boolean argument.
     */
    public static final class_1792 ANTI_V_SYRINGE = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("anti_v_syringe"),
            new SyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907), (PowerBottleItem) ANTI_V, false,
                    "item.compoundv.anti_v_syringe.description"));

    /**
     * Empty syringes stack to 16, while filled syringes stack to 1.
     */
    public static final class_1792 EMPTY_SYRINGE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("empty_syringe"),
            new EmptySyringeItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8906)));

    /**
     * There is a single registered power syringe item; the per-power stacks in the tab are built
     * from it by PowerSyringeItem.create.
     */
    public static final class_1792 POWER_SYRINGE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("power_syringe"),
            new PowerSyringeItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    /**
     * Both immunoblockers share ImmunoblockerItem and differ only in grade, description key and
     * rarity.
     */
    public static final class_1792 STANDARD_GRADE_IMMUNOBLOCKER = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("standard_grade_immunoblocker"), new ImmunoblockerItem(new class_1792.class_1793()
                    .method_7889(1).method_7894(class_1814.field_8907), ImmunoblockerManager.Grade.STANDARD,
                    "item.compoundv.standard_grade_immunoblocker.description"));

    public static final class_1792 MILITARY_GRADE_IMMUNOBLOCKER = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("military_grade_immunoblocker"), new ImmunoblockerItem(new class_1792.class_1793()
                    .method_7889(1).method_7894(class_1814.field_8904), ImmunoblockerManager.Grade.MILITARY,
                    "item.compoundv.military_grade_immunoblocker.description"));

    public static final class_1792 HORRIBLE_LOOKING_MIXTURE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("horrible_looking_mixture"),
            new DescribedItem(new class_1792.class_1793().method_7894(class_1814.field_8906),
                    "item.compoundv.horrible_looking_mixture.description"));

    /**
     * The food gives 100 nutrition with a 0.5 saturation modifier, far more than the 20-point
     * hunger bar, so one serving fills it.
     */
    public static final class_1792 SHAKE_SHACK = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("shake_shack"),
            new ShakeShackItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8906)
                    .method_19265(new class_4174.class_4175()
                            .method_19238(100)
                            .method_19237(0.5F)
                            .method_19240()
                            .method_19242())));

    public static final class_1792 SOUL_ORB = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("soul_orb"),
            new SoulOrbItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));

    public static final class_1792 TESTING_CLOCK = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("testing_clock"),
            new TestingClockItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    public static final class_1792 SIZE_MANIPULATOR = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("size_manipulator"),
            new SizeManipulatorItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    /**
     * No max stack size is set here, so this item keeps the default stack size, unlike most items
     * in this class.
     */
    public static final class_1792 GODOLKIN_FIREWORK = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("godolkin_firework"),
            new GodolkinFireworkItem(new class_1792.class_1793().method_7894(class_1814.field_8907)));

    /**
     * Setting a durability of 15 also limits the whistle to one per stack.
     */
    public static final class_1792 SONIC_WHISTLE = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("sonic_whistle"),
            new SonicWhistleItem(new class_1792.class_1793().method_7895(15).method_7894(class_1814.field_8903)));

    public static final class_1792 COMPOUND_ADMIN_PANEL = class_2378.method_10230(class_7923.field_41178, TheBoysMod.id("compound_admin_panel"),
            new CompoundAdminPanelItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904)));

    private ModItems() {
    }

    /**
     * Static fields are initialized before this body runs, so every item is registered before the
     * log line.
     */
    public static void register() {
        TheBoysMod.LOGGER.info("Registering items for {}.", "compoundv");
        // This must follow field initialization, since the behavior is registered against
        // GODOLKIN_FIREWORK; inside this method that already holds.
        GodolkinFireworkItem.registerDispenserBehavior();
    }
}
