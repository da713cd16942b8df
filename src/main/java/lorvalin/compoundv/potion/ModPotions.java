/*
 * Registers two class_1842 entries, godolkin_virus and long_godolkin_virus, each built from the
 * same ModStatusEffects.GODOLKIN_VIRUS effect and GODOLKIN_DURATION_TICKS, then hides the long one
 * from two creative tabs. Both entries are registered in static initializers, so by the time
 * register() runs, the class has loaded and both entries exist before any tab listener is added.
 */
package lorvalin.compoundv.potion;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.effect.ModStatusEffects;

import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class ModPotions {

    /**
     * 30 * 20 gives 600 ticks, and both registered entries use this same value, so they differ
     * only in their ids.
     */
    public static final int GODOLKIN_DURATION_TICKS = 30 * 20;

    public static final class_1842 GODOLKIN_VIRUS = class_2378.method_10230(
            class_7923.field_41179,
            TheBoysMod.id("godolkin_virus"),
            new class_1842(
                    new class_1293(ModStatusEffects.GODOLKIN_VIRUS, GODOLKIN_DURATION_TICKS)
            )
    );
    // Backward-compatible registry shim. Long potion is intentionally not exposed.
    public static final class_1842 LONG_GODOLKIN_VIRUS = class_2378.method_10230(
            class_7923.field_41179,
            TheBoysMod.id("long_godolkin_virus"),
            new class_1842(
                    new class_1293(ModStatusEffects.GODOLKIN_VIRUS, GODOLKIN_DURATION_TICKS)
            )
    );

    private ModPotions() {}

    public static void register() {

        // The food and drink tab lists the potions, the combat tab the tipped arrows.
        for (class_5321<class_1761> tab : List.of(class_7706.field_41061, class_7706.field_40202)) {
            // Both the display list and the search list are filtered, so the long entry stays
            // registered but is not offered in either view of these two tabs.
            ItemGroupEvents
                    .modifyEntriesEvent(tab)
                    .register(entries -> {
                        entries.getDisplayStacks().removeIf(ModPotions::isLegacyLongStack);
                        entries.getSearchTabStacks().removeIf(ModPotions::isLegacyLongStack);
                    });
        }

        TheBoysMod.LOGGER.info("Registering potions for {}.", "compoundv");
    }

    /**
     * True only when the stack is one of the four listed class_1802 items and
     * class_1844.method_8063 returns the LONG_GODOLKIN_VIRUS instance itself, compared by
     * reference. A stack carrying the plain GODOLKIN_VIRUS, or another item carrying the long
     * entry, is kept.
     */
    private static boolean isLegacyLongStack(class_1799 stack) {
        return (stack.method_31574(class_1802.field_8574)
                || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150)
                || stack.method_31574(class_1802.field_8087))
                && class_1844.method_8063(stack) == LONG_GODOLKIN_VIRUS;
    }
}
