package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1452;
import net.minecraft.class_1531;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import org.junit.jupiter.api.Test;

/** A syringe sneak-used on a target it can't inject ends the use there: its holder isn't injected instead. */
class SyringeRefusedTargetTest {
    @Test
    void tikiAndAntiVOnAPigLeaveTheHoldersPowerAsItWas() {
        Host host = TestHost.get();
        host.command("grantpower homelander Dev");
        class_1452 pig = class_1299.field_6093.method_5883(host.player().method_51469());
        // The pig stands on the floor two blocks ahead; the player looks down at it.
        pig.method_5808(0.5, 1.0, 2.5, 180.0F, 0.0F);
        host.player().method_51469().method_8649(pig);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 26.0F);
        class_304.press("key.sneak");
        try {
            for (class_1792 syringe : new class_1792[] {ModItems.TIKI_TIKI_COMPOSTO_V1, ModItems.ANTI_V_SYRINGE}) {
                host.player().method_6122(class_1268.field_5808, new class_1799(syringe));
                host.tick(2);
                host.run("key key.use");
                host.tick(120);
                assertSame(ModPowers.LASER_EYES, PowerManager.getActivePower(host.player()), syringe.toString());
            }
        } finally {
            class_304.release("key.sneak");
            pig.method_31472();
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            PowerManager.revokeAll(host.player());
            host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
            host.tick(2);
        }
    }

    @Test
    void powerSyringeAndImmunoblockerOnAnArmorStandLeaveTheHolderAndTheItemAsTheyWere() {
        Host host = TestHost.get();
        class_1531 stand = class_1299.field_6131.method_5883(host.player().method_51469());
        stand.method_5808(0.5, 1.0, 2.5, 180.0F, 0.0F);
        host.player().method_51469().method_8649(stand);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 26.0F);
        class_304.press("key.sneak");
        try {
            for (class_1799 syringe : new class_1799[] {PowerSyringeItem.create(ModPowers.STARLIGHT, 100.0D, false),
                    new class_1799(ModItems.MILITARY_GRADE_IMMUNOBLOCKER)}) {
                PlayerPowerData data = PowerManager.getData(host.player());
                double v = data.getVAmount();
                double toxicity = data.getVToxicity();
                host.player().method_6122(class_1268.field_5808, syringe.method_7972());
                host.tick(2);
                host.run("key key.use");
                host.tick(120);
                assertEquals(0, data.getPowers().size(), syringe.toString());
                assertEquals(v, data.getVAmount(), 1.0E-6);
                assertEquals(toxicity, data.getVToxicity(), 1.0E-6);
                assertSame(syringe.method_7909(), host.player().method_6047().method_7909());
            }
        } finally {
            class_304.release("key.sneak");
            stand.method_31472();
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            PowerManager.revokeAll(host.player());
            host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
            host.tick(2);
        }
    }
}
