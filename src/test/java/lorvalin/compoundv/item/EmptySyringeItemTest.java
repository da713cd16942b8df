/*
 * Checks drawing V out with the empty syringe. A player holding termite gets back a filled power
 * syringe carrying that power and the player's whole V amount, and is left with zero V and no
 * powers. A player without powers keeps the empty syringe unchanged. The before-and-after hook
 * revokes all powers and empties the main hand, so each test starts powerless with nothing held
 * whatever ran before.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2886;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmptySyringeItemTest {
    private final Host host = TestHost.get();

    @BeforeEach
    @AfterEach
    void revokeAndEmptyTheHand() {
        PowerManager.revokeAll(host.player());
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
    }

    @Test
    void extractingVWithTheEmptySyringeGivesAPowerSyringe() {
        host.command("grantpower termite");
        class_3222 player = host.player();
        // V is read before the draw because the draw empties it; the filled syringe must carry
        // exactly this amount.
        double v = PowerManager.getData(player).getVAmount();
        useEmptySyringe();

        // read returns null for a syringe with no contents, which the second test relies on.
        PowerSyringeItem.Contents contents = PowerSyringeItem.read(player.method_6047());
        assertNotNull(contents, "the syringe in the hand is filled");
        assertEquals(ModPowers.TERMITE, contents.power());
        assertEquals(v, contents.amount());
        assertEquals(0.0D, PowerManager.getData(player).getVAmount());
        // Drawing all of the V also removes the power itself, not just the amount.
        assertTrue(PowerManager.getData(player).getPowers().isEmpty(), "all V drawn leaves no power");
    }

    @Test
    void withoutAPowerNothingIsDrawn() {
        useEmptySyringe();
        assertTrue(host.player().method_6047().method_31574(ModItems.EMPTY_SYRINGE));
        assertNull(PowerSyringeItem.read(host.player().method_6047()));
    }

    /** The client's use packet for the main hand, then the whole self-injection animation. */
    private void useEmptySyringe() {
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.EMPTY_SYRINGE));
        class_310.method_1551().method_1562().method_2883(new class_2886(class_1268.field_5808, 0));
        // A hundred ticks are waited so the use has fully finished before anything is checked.
        host.tick(100);
    }
}
