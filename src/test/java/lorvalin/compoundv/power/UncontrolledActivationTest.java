/*
 * The test puts a Translucent power syringe in the main hand of a player who has no powers, uses
 * it, and waits for the power to become active. It then checks three things: the client locks
 * input, the first ability key prints the uncontrollable message, and after 120 more ticks the
 * lock is gone. Cleanup empties the hand, revokes the power and zeroes toxicity.
 */
package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;
import lorvalin.compoundv.item.PowerSyringeItem;
import lorvalin.compoundv.power.VSystemManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import org.junit.jupiter.api.Test;

/** A power syringe that gives a first power sets it off out of control: input is locked until the burst ends. */
class UncontrolledActivationTest {
    @Test
    void aFirstPowerFromASyringeLocksTheAbilitiesUntilTheBurstEnds() {
        Host host = TestHost.get();
        PowerManager.revokeAll(host.player());
        host.player().method_6122(class_1268.field_5808, PowerSyringeItem.create(ModPowers.TRANSLUCENT, 1.0, false));
        try {
            host.run("key key.use");
            // This polls one tick at a time and stops as soon as the power appears. The 200-tick
            // cap keeps a grant that never lands from looping forever, and the next assertion then
            // reports it.
            for (int i = 0; i < 200 && PowerManager.getActivePower(host.player()) == null; i++) host.tick(1);
            assertSame(ModPowers.TRANSLUCENT, PowerManager.getActivePower(host.player()));
            host.tick(2);
            assertTrue(UncontrolledActivationClient.isInputLocked());
            int before = host.printed().size();
            host.run("key key.compoundv.ability_1");
            assertTrue(host.printed().subList(before, host.printed().size()).contains("message.compoundv.temporarily_uncontrollable"));

            host.tick(120);
            assertFalse(UncontrolledActivationClient.isInputLocked());
        } finally {
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            PowerManager.revokeAll(host.player());
            VSystemManager.setToxicity(host.player(), 0.0);
            host.tick(2);
        }
    }
}
