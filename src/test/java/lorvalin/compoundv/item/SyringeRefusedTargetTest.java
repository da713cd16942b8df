/*
 * Checks that sneak-using a syringe on an entity it can't inject stops there rather than injecting
 * the holder. sneakUseAt spawns the target two blocks ahead, aims the sneaking player at it, uses
 * the held syringe and waits 120 ticks. Its finally block releases sneak, removes the target and
 * resets the view. One test sends the tiki syringe and anti-V at a pig and expects the Homelander
 * holder's active power to stay unchanged. The other sends a power syringe and a military
 * immunoblocker at an armor stand and expects powers, V, toxicity and the held item unchanged.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A syringe sneak-used on a target it can't inject ends the use there: its holder isn't injected instead. */
class SyringeRefusedTargetTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        PowerManager.revokeAll(host.player());
        host.tick(2);
    }

    /** Sneak-uses the syringe at a new entity of this type on the floor two blocks ahead, and lets the use run its course. */
    private void sneakUseAt(class_1299<?> type, class_1799 syringe) {
        class_1297 target = type.method_5883(host.player().method_51469());
        // Two blocks south of the player at z 0.5, facing back toward the player.
        target.method_5808(0.5, 1.0, 2.5, 180.0F, 0.0F);
        host.player().method_51469().method_8649(target);
        // The player looks down at it.
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 26.0F);
        class_304.press("key.sneak");
        try {
            host.player().method_6122(class_1268.field_5808, syringe);
            host.tick(2);
            host.run("key key.use");
            host.tick(120);
        } finally {
            class_304.release("key.sneak");
            target.method_31472();
            host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
            host.tick(2);
        }
    }

    @Test
    void tikiAndAntiVOnAPigLeaveTheHoldersPowerAsItWas() {
        for (class_1792 syringe : new class_1792[] {ModItems.TIKI_TIKI_COMPOSTO_V1, ModItems.ANTI_V_SYRINGE}) {
            // The power is granted on each pass, so both syringes start from the same state.
            host.command("grantpower homelander Dev");
            sneakUseAt(class_1299.field_6093, new class_1799(syringe));
            // The item's name labels which syringe failed.
            assertSame(ModPowers.LASER_EYES, PowerManager.getActivePower(host.player()), syringe.toString());
        }
    }

    @Test
    void powerSyringeAndImmunoblockerOnAnArmorStandLeaveTheHolderAndTheItemAsTheyWere() {
        for (class_1799 syringe : new class_1799[] {PowerSyringeItem.create(ModPowers.STARLIGHT, 100.0D, false),
                new class_1799(ModItems.MILITARY_GRADE_IMMUNOBLOCKER)}) {
            PlayerPowerData data = PowerManager.getData(host.player());
            double v = data.getVAmount();
            double toxicity = data.getVToxicity();
            // A copy is used, so the loop's own stack stays untouched and its item can be compared
            // afterwards.
            sneakUseAt(class_1299.field_6131, syringe.method_7972());
            // No power is expected, because cleanup revoked all powers and nothing is granted in
            // this test.
            assertEquals(0, data.getPowers().size(), syringe.toString());
            assertEquals(v, data.getVAmount(), 1.0E-6);
            assertEquals(toxicity, data.getVToxicity(), 1.0E-6);
            // The same item still in the hand shows the syringe was neither consumed nor swapped
            // for an empty one.
            assertSame(syringe.method_7909(), host.player().method_6047().method_7909());
        }
    }
}
