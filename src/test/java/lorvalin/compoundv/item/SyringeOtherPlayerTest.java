package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A second player, as the user's client sees him, stands where the server has him, so a syringe aimed at him injects him. */
class SyringeOtherPlayerTest {
    private final Host host = TestHost.get();
    private class_3222 bob;

    @AfterEach
    void cleanUp() {
        class_304.release("key.sneak");
        if (bob != null) {
            PowerManager.revokeAll(bob);
            UncontrolledActivationManager.stop(bob);
            host.server().method_3760().method_14611(bob);
        }
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
        // Bob's new power, going off uncontrolled, hurts the user: his health and combat window are restored.
        while (SyringeInjectionManager.isRecentlyDamaged(host.player())) host.tick(10);
        host.player().method_6033(host.player().method_6063());
    }

    @Test
    void aSyringeUsedWhileSneakingAtAJoinedPlayerInjectsHim() {
        class_3222 player = host.player();
        // Hurt in the last 100 ticks (as by an earlier test), the user may inject no one else: that runs out first.
        while (SyringeInjectionManager.isRecentlyDamaged(player)) host.tick(10);
        host.run("join Bob");
        bob = host.server().method_3760().method_14571().stream().filter(p -> p != player).findFirst().orElseThrow();
        // A seeded random: the dose gives Bob the same power each run.
        bob.field_5974 = class_5819.method_43049(1L);
        // Bob joins two blocks east; a block east of the spawn, looking east, the user stands right before him.
        player.field_13987.method_14363(1.5, 1.0, 0.5, -90.0F, 0.0F);
        host.tick(40);
        player.method_6122(class_1268.field_5808, new class_1799(ModItems.COMPOUND_V_SYRINGE));
        host.run("hold key.sneak");
        host.run("key key.use");
        host.tick(65);

        assertEquals(100.0D, PowerManager.getData(bob).getVAmount(), 1.0E-6, "Bob is injected");
        assertEquals(0.0D, PowerManager.getData(player).getVAmount(), 1.0E-6, "the user is not");
    }
}
