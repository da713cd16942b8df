/*
 * Reads the mod's two item groups straight from the game's item group registry and checks what
 * they hold. The main tab must hold the listed items but not the tiki syringe. The syringe tab
 * must hold one stack per obtainable power, each filled to 100 V.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.suppression.PowerSuppressionPylon;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** The mod's two creative tabs, registered in the game's item group registry. */
class ModItemGroupsTest {
    @Test
    void theTabsListTheModsItemsAndAFullSyringePerPower() {
        // Called only so the game and its registries are started; the returned host is not needed.
        TestHost.get();
        // The group's stacks are mapped to their items so the checks compare items rather than
        // stack instances.
        List<class_1792> main = class_7923.field_44687.method_10223(TheBoysMod.id("main")).method_47313().stream()
                .map(class_1799::method_7909).toList();
        assertTrue(main.containsAll(List.of(ModMixer.ITEM, PowerSuppressionPylon.ITEM, ModItems.COMPOUND_V, ModItems.ANTI_V_SYRINGE,
                ModItems.SHAKE_SHACK, ModItems.SOUL_ORB, ModItems.TESTING_CLOCK)), main.toString());
        assertFalse(main.contains(ModItems.TIKI_TIKI_COMPOSTO_V1));

        List<class_1799> syringes = class_7923.field_44687.method_10223(TheBoysMod.id("power_syringes")).method_47313();
        assertEquals(PowerRegistry.obtainableValues().size(), syringes.size());
        // A stack that read cannot parse would throw here, which also fails the test.
        assertTrue(syringes.stream().allMatch(stack -> PowerSyringeItem.read(stack).amount() == 100.0D));
    }
}
