/*
 * Drinks each V bottle through the real use path. drink puts the bottle in the hand, holds the use
 * key for 40 ticks, checks that the bottle is used up, and returns only the messages printed
 * during the drink. Before each test, rollHigh swaps the player's random source for a proxy.
 * cleanUp restores the saved source, revokes powers, clears the acquisition history and toxicity,
 * empties the hand and restores full health, so no result carries into the next test.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;

import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drinking each V bottle as the player does: held in the hand, the use key held through the drink. */
class VBottleDrinkTest {
    private final Host host = TestHost.get();
    /**
     * Saved before rollHigh replaces it, so cleanUp can put the real source back.
     */
    private final class_5819 random = host.player().field_5974;

    @BeforeEach
    void rollHigh() {
        // Every roll comes up 0.99 (and every pick the first), so the fatal chances of V-One and the ruined sample pass by.
        host.player().field_5974 = (class_5819) Proxy.newProxyInstance(class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class},
                (proxy, method, args) -> switch (method.getReturnType().getName()) {
                    case "float" -> 0.99F;
                    case "double" -> 0.99D;
                    case "boolean" -> false;
                    case "long" -> 0L;
                    default -> 0;
                });
    }

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        // The real source goes back before revoking, so later tests roll normally.
        player.field_5974 = random;
        PowerManager.revokeAll(player);
        // The last random result is left out of the next roll; forgotten, the next test rolls the same power.
        PowerManager.getData(player).getPowerAcquisitionHistory().copyFrom(null);
        // Removes 1000 toxicity, so toxicity built up by the Compound V and V24 drinks does not
        // reach the next test.
        VSystemManager.removeToxicity(player, 1000.0D);
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        player.method_6033(player.method_6063());
        host.tick(1);
    }

    /** Drinks the bottle and returns what was printed meanwhile. */
    private List<String> drink(class_1792 bottle) {
        // Counts the printed lines first, so only this drink's messages are returned: with 5 lines
        // before and 6 after, the sublist holds just the sixth.
        int before = host.printed().size();
        host.player().method_6122(class_1268.field_5808, new class_1799(bottle));
        class_304.press("key.use");
        try {
            host.tick(40);
        } finally {
            // Releasing in finally keeps the use key from staying pressed for later tests when a
            // tick throws.
            class_304.release("key.use");
        }
        // Two more ticks let the finished drink settle before the empty-hand check.
        host.tick(2);
        assertTrue(host.player().method_6047().method_7960(), "the bottle is drunk");
        return host.printed().subList(before, host.printed().size());
    }

    @Test
    void compoundVGivesAFirstPowerAtHalfV() {
        List<String> printed = drink(ModItems.COMPOUND_V);
        assertNotNull(PowerManager.getActivePower(host.player()));
        // Compound V must set the V amount to exactly 50, within 1e-6.
        assertEquals(50.0D, PowerManager.getData(host.player()).getVAmount(), 1.0E-6);
        assertTrue(PowerManager.getData(host.player()).getVToxicity() > 0.0D);
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("message.compoundv.power_manifested")), printed.toString());
    }

    @Test
    void compoundV24GivesATemporaryPower() {
        drink(ModItems.COMPOUND_V24);
        assertNotNull(PowerManager.getActivePower(host.player()));
        assertTrue(PowerManager.getData(host.player()).hasTemporaryPowerTimer());
        assertTrue(PowerManager.getData(host.player()).getTemporaryToxicity() > 0.0D);
    }

    @Test
    void antiVTakesThePowersAway() {
        // The termite grant gives anti-V a power to take; exactly one message, the removal, may be
        // printed.
        host.command("grantpower termite Dev");
        assertEquals(List.of("message.compoundv.power_removed"), drink(ModItems.ANTI_V));
        assertTrue(PowerManager.getData(host.player()).getPowers().isEmpty());
    }

    @Test
    void antiVWithoutVHasNothingToRemove() {
        // With no power granted, the only line printed is the nothing-to-remove message.
        assertEquals(List.of("message.compoundv.no_power_to_remove"), drink(ModItems.ANTI_V));
    }

    @Test
    void vOneEvolvesThePowerItHasAPathFor() {
        // Firecracker is the starting power; after V-One, the asserts expect Lamplighter in its
        // place.
        host.command("grantpower firecracker Dev");
        drink(ModItems.V_ONE);
        assertTrue(PowerManager.has(host.player(), ModPowers.LAMPLIGHTER));
        assertFalse(PowerManager.has(host.player(), ModPowers.FIRECRACKER));
    }

    @Test
    void ruinedSampleThatSparesTheDrinkerGivesAPower() {
        // With every roll at 0.99 from rollHigh, the sample's fatal chance passes, and the drinker
        // must be alive and hold a power.
        drink(ModItems.RUINED_V_SAMPLE);
        assertTrue(host.player().method_5805());
        assertNotNull(PowerManager.getActivePower(host.player()));
    }
}
