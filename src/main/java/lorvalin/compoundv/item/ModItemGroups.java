/*
 * Registers two creative tabs in the item group registry while the class initializes. The main tab
 * lists mod items in a fixed hand-written order, followed by the Godolkin virus potion on four
 * vanilla items and two display rockets. The power syringes tab lists one syringe for each
 * obtainable power, sorted by rank and then by id. register only logs a message; calling it forces
 * this class to load, and loading is what performs both registrations.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.godolkin.GodolkinPayload;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.potion.ModPotions;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.suppression.PowerSuppressionPylon;

import java.util.Comparator;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

public final class ModItemGroups {
    /**
     * The static initializer registers this tab under the id "main", with a Compound V stack as
     * its icon.
     */
    public static final class_1761 MAIN = class_2378.method_10230(
            class_7923.field_44687,
            TheBoysMod.id("main"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.compoundv.main"))
                    .method_47320(() -> new class_1799(ModItems.COMPOUND_V))
                    .method_47317((context, entries) -> {
                        entries.method_45421(ModItems.CROWBAR);
                        entries.method_45421(ModMixer.ITEM);
                        entries.method_45421(PowerSuppressionPylon.ITEM);
                        entries.method_45421(ModItems.COMPOUND_V);
                        entries.method_45421(ModItems.COMPOUND_V24);
                        entries.method_45421(ModItems.V_ONE);
                        entries.method_45421(ModItems.ANTI_V);
                        entries.method_45421(ModItems.COMPOUND_CATALYST);
                        entries.method_45421(ModItems.V_BASE);
                        entries.method_45421(ModItems.PRIME_GENETIC_FORMULA);
                        entries.method_45421(ModItems.RUINED_V_SAMPLE);
                        entries.method_45421(ModItems.COMPOUND_V_SYRINGE);
                        entries.method_45421(ModItems.COMPOUND_V24_SYRINGE);
                        entries.method_45421(ModItems.V_ONE_SYRINGE);
                        entries.method_45421(ModItems.RUINED_V_SYRINGE);
                        entries.method_45421(ModItems.ANTI_V_SYRINGE);
                        entries.method_45421(ModItems.EMPTY_SYRINGE);
                        entries.method_45421(ModItems.STANDARD_GRADE_IMMUNOBLOCKER);
                        entries.method_45421(ModItems.MILITARY_GRADE_IMMUNOBLOCKER);
                        entries.method_45421(ModItems.HORRIBLE_LOOKING_MIXTURE);
                        entries.method_45421(ModItems.SHAKE_SHACK);
                        entries.method_45421(ModItems.SOUL_ORB);
                        entries.method_45421(ModItems.SONIC_WHISTLE);
                        // Four different vanilla base items each receive the Godolkin virus
                        // potion, so the potion shows once per item type.
                        entries.method_45420(class_1844.method_8061(new class_1799(class_1802.field_8574), ModPotions.GODOLKIN_VIRUS));
                        entries.method_45420(class_1844.method_8061(new class_1799(class_1802.field_8436), ModPotions.GODOLKIN_VIRUS));
                        entries.method_45420(class_1844.method_8061(new class_1799(class_1802.field_8150), ModPotions.GODOLKIN_VIRUS));
                        entries.method_45420(class_1844.method_8061(new class_1799(class_1802.field_8087), ModPotions.GODOLKIN_VIRUS));
                        // The display rockets come from GodolkinPayload rather than the item's
                        // default stack, which is why a LINGERING variant can appear alongside
                        // NORMAL.
                        entries.method_45420(GodolkinPayload.displayRocket(GodolkinPayload.Mode.NORMAL));
                        entries.method_45420(GodolkinPayload.displayRocket(GodolkinPayload.Mode.LINGERING));
                        entries.method_45421(ModItems.TESTING_CLOCK);
                        entries.method_45421(ModItems.SIZE_MANIPULATOR);
                        entries.method_45421(ModItems.COMPOUND_ADMIN_PANEL);
                    })
                    .method_47324()
    );

    public static final class_1761 POWER_SYRINGES = class_2378.method_10230(
            class_7923.field_44687,
            TheBoysMod.id("power_syringes"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.compoundv.power_syringes"))
                    .method_47320(() -> PowerSyringeItem.create(ModPowers.LASER_EYES, 100.0D, false))
                    .method_47317((context, entries) -> PowerRegistry.obtainableValues().stream()
                            .sorted(
                                    Comparator.comparingInt((Power power) -> power.getRank().ordinal())
                                            .thenComparing(power -> power.getId().toString())
                            )
                            .forEach(power -> entries.method_45420(PowerSyringeItem.create(power, 100.0D, false))))
                    .method_47324()
    );

    /**
     * The class is never instantiated; it only holds the two tabs.
     */
    private ModItemGroups() {
    }

    /**
     * Calling this static method first runs the class initializer, which registers both tabs
     * before the log line prints.
     */
    public static void register() {
        TheBoysMod.LOGGER.info("Registering item groups for {}.", "compoundv");
    }
}
